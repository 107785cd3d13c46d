/*
 * Checks the dapvoucher scenario: the write-back of voucher state onto the bill's rows, lookups of
 * vouchers through the trackers, the build-exception report, and the bill-type filter that view
 * helpers add. Each test reruns the scenario and matches fragments of the printed lines. The one
 * map-valued result is compared after parsing.
 */
package kd.bos.ext.fi.ai;

import static kd.bos.ext.fi.ai.KdRun.count;
import static kd.bos.ext.fi.ai.KdRun.has;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

class DapVoucherUtilTest {

    @Test
    void writeBackClearsPendingRowsAndThePluginMarksTheBillThroughTheDispatchAndClearsItOnDelete() throws Exception {
        List<String> out = KdRun.run("dapvoucher");
        // In step 5, dapw is 0 and entries 101 and 102 both read "1". Step 25, after the delete,
        // shows dapw 1 and entry 101 back to "0". The two writeBack lines differ only in their
        // second argument, "1" or "2".
        has(out, "step 5 sql: [{\"dapw\":0,\"e101\":\"1\",\"e102\":\"1\"}]",
                "DapWriteBackService.writeBack [\"kd.fi.ifm.writeback.DapVoucherWriteBackTransBill\",\"1\",\"demo_bill\"",
                "DapWriteBackService.writeBack [\"kd.fi.ifm.writeback.DapVoucherWriteBackTransBill\",\"2\",\"demo_bill\"",
                "step 25 sql: [{\"dapw\":1,\"e101\":\"0\"}]");
        // Submit of a voucher no longer in gl_voucher writes nothing back.
        assertEquals(2, count(out, "DapWriteBackService.writeBack"));
    }

    @Test
    void voucherLookupsReadTheTrackers() throws Exception {
        List<String> out = KdRun.run("dapvoucher");
        // The two kinds come in a hash map: compared as a map.
        String kinds = out.stream().filter(l -> l.startsWith("step 16 call: ")).findFirst().orElse("step 16 call: null");
        assertEquals(JSON.parseObject("{\"EVT\":[1],\"DAP\":[101]}"), JSON.parseObject(kinds.substring("step 16 call: ".length())));
        // Step 11 expects an empty list for a voucher that has no other bills.
        has(out, "step 8 call: [9001]", "step 9 call: [9006]", "step 10 call: [101]", "step 11 call: []");
    }

    @Test
    void exceptionReportNamesBillTypeUserAndTemplate() throws Exception {
        has(KdRun.run("dapvoucher"),
                "step 13 call: [{\"sourcebill\":\"演示单\",\"sourcebillno\":\"\",\"errorresult\":\"模板未匹配\",\"username\":\"张三\",\"vchtemplate\":\"销售凭证模板\"",
                "step 15 call: null", "save: ai_buildreport 1000002");
    }

    @Test
    void viewHelpersFilterByTheBillTypeOfAListOrBillViewOnly() throws Exception {
        // This is the filter expected from a list view or bill view: a single condition billType =
        // demo_bill.
        String filter = "done | args [[{\"cP\":\"=\",\"chain\":[],\"property\":\"billType\",\"value\":\"demo_bill\"}]]";
        // A plain form is neither a list nor a bill view: no filter.
        has(KdRun.run("dapvoucher"), "step 19 call: \"demo_bill\"", "step 20 call: " + filter, "step 22 call: " + filter,
                "step 23 call: done | args [[]]");
    }
}
