/*
 * Checks the close check items, the bill invoice and bill parameter services, and a scheme step of
 * the iep example, each with its own FiRun run. The check item result arrives as nested JSON text,
 * which is why the expected pieces carry several levels of escaped quotes.
 */
package kd.bos.ext.fi.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CheckItemsAndServicesTest {

    @Test
    void checkItemsReportBillsWithoutVoucherAndItemsThatCannotRun() throws Exception {
        FiRun run = FiRun.of("checkitems");
        String result = run.step(1);
        // Bill 2 is not yet audited, bill 3 has a voucher: 1 and 5 are reported.
        assertTrue(result.contains("\\\\\\\"value\\\\\\\":[1,5]") && result.contains("\\\"executeStatus\\\":\\\"FAIL\\\""), result);
        assertTrue(result.contains("存在2张未生成凭证的单据。"), result);
        // An item that cannot run reports ERROR with the missing-parameter message instead of
        // FAIL.
        assertTrue(result.contains("\\\"executeStatus\\\":\\\"ERROR\\\"") && result.contains("执行异常：未获取到指定“参数”。"), result);
        assertEquals("step 2 call: null", run.step(2));
        // Step 3 surfaces a failure of the check item service as a KDBizException.
        assertTrue(run.step(3).contains("KDBizException: 结账检查项执行微服务异常："), run.step(3));
    }

    @Test
    void invoicesOfBillsAndBillParameters() throws Exception {
        FiRun run = FiRun.of("services");
        assertTrue(run.step(1).contains("\"billId\":1,\"entityNumber\":\"ap_finapbill\",\"invoices\":[{\"invoiceno\":\"0001\""), run.step(1));
        assertTrue(run.step(2).contains("节点实例standin-1下未找到类kd.fi.ar.invoice.ArInvoiceViewer，请检查插件部署情况。"), run.step(2));
        assertEquals("step 3 call: 3", run.step(3));
        assertEquals("step 4 call: null", run.step(4));
        assertTrue(run.step(5).contains("云ID、应用ID、参数key都不能为空。"), run.step(5));
    }

    @Test
    void schemeStepRunsItsOperationInBatchesLogsAndNotifies() throws Exception {
        FiRun run = FiRun.of("iep");
        // Bill 4 failed before under this scheme: the automatic run leaves it out; batches of 2.
        run.has("operation: ap_finapbill.audit on 2 entities", "operation: ap_finapbill.audit on 1 entities",
                "{\"srcbillid\":2,\"srcbillnumber\":\"AP-2\",\"execstatus\":\"2\",\"opname\":\"审核\",\"sourceorgnumber\":\"O100\"}",
                "{\"srcbillid\":3,\"srcbillnumber\":\"AP-3\",\"execstatus\":\"3\",\"opname\":\"审核\",\"sourceorgnumber\":\"O100\"}",
                "\"execdetail\":\"单据已经归档，不能审核。\"", "目前成功2条，失败1条。",
                "智能方案【应付自动审核】的【审核】任务执行失败，财务应付单【AP-4】因为【余额不足】执行失败，请处理。");
        // Three bills in batches of two give exactly two audit operation lines.
        assertEquals(2, run.count("operation: ap_finapbill.audit"));
        // There is no save line for bill 4, so the run left that bill untouched.
        assertEquals(0, run.count("save: ap_finapbill 4"));
        // Step 4 reports the progress totals: 3 fetched, 2 succeeded and 1 failed.
        assertTrue(run.step(4).contains("正在执行“审核”操作，共获取3条数据，目前成功2条，失败1条。"), run.step(4));
        assertEquals("step 6 call: null", run.step(6));
        // Schema 8 has no receivers: one message only.
        assertEquals(1, run.count("message center:"));
        // No ar_finarbill operation runs in this example.
        assertEquals(0, run.count("operation: ar_finarbill"));
    }
}
