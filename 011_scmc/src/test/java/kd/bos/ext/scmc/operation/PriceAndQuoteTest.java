/*
 * Checks the price-fetch and quote operations on their own scenarios, each asserting on prices
 * written per entry row, the service calls made and the exceptions or tips printed. Error
 * scenarios run one failing case per step, so every expected message is tied to its step number.
 */
package kd.bos.ext.scmc.operation;

import static kd.bos.ext.scmc.operation.ScmcRun.has;
import static kd.bos.ext.scmc.operation.ScmcRun.run;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

class PriceAndQuoteTest {
    @Test
    void invPriceWritesPricesConvertingOtherCurrenciesAndNamesRowsWithout() throws Exception {
        List<String> out = run("invprice");
        // getPrice is keyed by row index, with each row's currency. The third row (index 2) keeps
        // 0 and is named in the tip, while index 1 and index 3 carry two-decimal converted prices.
        has(out, "get: price[0] = 10.0", "get: price[1] = 35.50", "get: price[2] = 0",
                "getPrice [{0:{\"currency\":1,\"material\":2001,\"entityobject\":\"im_purinbill\",\"org\":100},1:{\"currency\":2,",
                "get: price[3] = 64.00", "notification: tip 分录第3行获取价格失败。");
    }

    @Test
    void invPriceChecksSelectionMaterialDatePluginAndRateTable() throws Exception {
        // Each step fails on a different check, in order: no selected row, a row without material,
        // no business date, plugin creation, the rate table and the plugin's interface.
        has(run("invprice-errors"), "step 1 form: invoke threw kd.bos.exception.KDBizException: 请至少选择一行分录。",
                "step 2 form: invoke threw kd.bos.exception.KDBizException: 分录第2行未录入物料。",
                "step 3 form: invoke threw kd.bos.exception.KDBizException: 请输入业务日期。",
                "step 4 form: invoke threw kd.bos.exception.KDBizException: 取价插件实例化失败，请检查操作的插件配置后重试。",
                "step 5 form: invoke threw kd.bos.exception.KDBizException: 主业务组织未设置汇率表。",
                "step 6 form: invoke threw kd.bos.exception.KDBizException: 取价插件未实现IInvPriceQueryPlugin接口，请处理后重试。");
    }

    @Test
    void quoteWritesEntryPricesOfRowsWithoutPrice() throws Exception {
        List<String> out = run("quote");
        // Quote requests are grouped by org 100, and only row 1 has its view refreshed.
        has(out, "get: price[0] = 12.5", "get: price[1] = 8.0",
                "quoteByMapIgnoreExpWithParam [{100:[{\"billentry.material\":2001,\"org\":100},{\"billentry.material\":2002,\"org\":100}]}",
                "\"appoint_default_priceposition\":\"billentry\"}]", "form: updateView price row 1");
    }

    @Test
    void quoteRefusesMissingOrDeepOrgAndWritesNothingWhenEveryOrgFails() throws Exception {
        List<String> out = run("quote-errors");
        has(out, "step 1 form: invoke threw kd.bos.exception.KDBizException: 取价失败：获取价格操作未配置“取价组织”字段。",
                "step 2 form: invoke threw kd.bos.exception.KDBizException: 取价失败：未选择取价组织。",
                "step 3 form: invoke threw kd.bos.exception.KDBizException: 取价失败：取价组织层级不能大于2。",
                "step 4 form: get: price[0] = 0");
        // When every org fails, the quote service is never called, and row 0 keeps price 0.
        assertFalse(out.toString().contains("quoteByMapIgnoreExpWithParam"));
    }
}
