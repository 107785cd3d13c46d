/*
 * Checks the journal lines printed by the WMS example scenarios for arrival notices, receipt
 * confirmation, package weighing, and stock-out scanning and confirmation. The success and error
 * scenarios each run once before all tests, and their lines are kept in two shared lists. Each
 * test then looks in those lists for the expected step results and service calls of one function.
 * One test instead builds its own run from an edited error scenario.
 */
package kd.bos.ext.occ;

import static kd.bos.ext.occ.OccRun.has;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.Launcher;

class WmsTest {
    private static List<String> out;
    private static List<String> err;

    /**
     * Static and run once, so every test reads the same two journals; no test changes them.
     */
    @BeforeAll
    static void run() throws Exception {
        out = Launcher.run("examples/009_occ-wms.json");
        err = Launcher.run("examples/009_occ-wms-errors.json");
    }

    @Test
    void arriveNotice() {
        has(out, "step 1 call: {\"code\":200,\"data\":{\"qty\":3},\"msg\":\"success\"}",
                "step 2 call: {\"code\":200,\"data\":{\"billno\":\"ASN1\"},\"msg\":\"success\"}",
                "step 3 call: threw KDBizException: 扫描单号不能为空");
        has(err, "step 1 call: threw KDBizException: 单号不存在");
    }

    @Test
    void arriveNoticeWithoutReplyFailsTheScan() throws Exception {
        JSONObject s = OccRun.example("wms-errors");
        // Without a reply for the bill-number query, the scan fails with its own message rather
        // than the step 1 message the unchanged error scenario gives.
        s.getJSONObject("services").remove("occ.oewms.ArriveNoticeService.queryInfoByBillNo");
        has(Launcher.run(s), "step 1 call: threw KDBizException: 扫描单号失败");
    }

    @Test
    void confirmReceiptNeedsScannedQuantity() {
        // The service line checks the argument confirmReceipt gets: one JSON string holding the
        // scanned detail rows and the scanned bill number.
        has(out, "step 4 call: {\"code\":200,\"data\":true,\"msg\":\"确认收货成功\"}",
                "  service: occ.oewms.ArriveNoticeService.confirmReceipt [\"{\\\"detail\\\":[{\\\"skuid\\\":501,\\\"scannedqty\\\":2.0}],\\\"scanbillno\\\":\\\"ASN1\\\"}\"]",
                "step 5 call: threw KDBizException: 请扫描商品后再确认收货");
        has(err, "step 2 call: threw KDBizException: 已收货");
    }

    @Test
    void packageWeighting() {
        has(out, "step 6 call: {\"id\":5}", "step 7 call: threw KDBizException: 请输入出库单号或物流单号",
                "step 8 call: {\"id\":5,\"weight\":1.5}", "step 9 call: threw KDBizException: 请输入包裹重量",
                "step 10 call: {\"weight\":0.2}");
        has(err, "step 3 call: threw KDBizException: off");
    }

    @Test
    void stockOutScanAndReview() {
        has(out, "step 11 call: {\"billno\":\"SO1\"}", "step 12 call: threw KDBizException: 请输入扫描出库单号/物流单号",
                "  service: occ.oewms.WmsStockOutOrderService.scanStockOutBillOrExpressNo [\"SO1\",false]",
                "  service: occ.oewms.WmsStockOutOrderService.scanStockOutBillOrExpressNo [\"SO1\",true]");
    }

    @Test
    void confirmStockOutAndReview() {
        has(out, "step 15 call: {\"code\":200,\"msg\":\"确认出库成功\"}", "step 16 call: threw KDBizException: 确认出库参数不能为空",
                "step 17 call: {\"code\":200,\"data\":\"\",\"msg\":\"确认复核成功\"}",
                "step 18 call: threw KDBizException: 确认复核扫描明细不能为空");
        // In the error scenario these two steps return code 500 replies instead of throwing.
        has(err, "step 4 call: {\"code\":500,\"msg\":\"已出库\"}", "step 5 call: {\"code\":500,\"data\":\"\",\"msg\":\"已复核\"}");
    }
}
