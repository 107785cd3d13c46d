/*
 * Checks preview and reverse flows through their scenarios. Preview calls the build service with
 * the page id, opens the previewed voucher, or offers an existing voucher or subledger. Reverse
 * asks for a book date, calls the reverse service, and handles refused licences, validator errors
 * and suspended tasks. One test edits a parsed scenario in memory and runs it directly through the
 * launcher.
 */
package kd.bos.ext.fi.ai;

import static kd.bos.ext.fi.ai.KdRun.has;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.Launcher;

class PreviewAndReverseTest {

    @Test
    void previewBuildsThroughTheServiceAndOpensThePreviewedVoucher() throws Exception {
        // The preview options carry the page id, and the cache entry keyed by that page is removed
        // afterwards.
        has(KdRun.run("previewvoucher"), "service: fi.ai.BuildVoucherService.buildVoucher [\"demo_bill\",[102],\"{\\\"previewpageid\\\":\\\"p1\\\"}\"]",
                "form: show {\"formId\":\"ai_previewvoucher\"", "\"customParams\":{\"voucher\":\"{\\\"billno\\\":\\\"预-1\\\",\\\"entries\\\":2}\"}}",
                "cache: app gl remove accSys_p1_perviewvoucher");
    }

    @Test
    void previewOfABillWithVoucherOffersTheVoucher() throws Exception {
        // The confirm line shows its buttons, the default and the callback key preview.
        has(KdRun.run("previewvoucher"), "confirm: 已生成总账凭证，是否联查？ [OKCancel, Default, preview]",
                "form: show {\"formId\":\"gl_voucher\"", "\"pkId\":9001}", "notification: tip 请先开启参与生成凭证。");
    }

    @Test
    void previewOfAccountingEntriesOpensTheSubledger() throws Exception {
        has(KdRun.run("previewvoucher"), "form: show {\"formId\":\"fah_subledger\"", "notification: tip 请先保存演示单");
    }

    @Test
    void previewReportedAsAlreadyInEveryBookAsksToOpenTheVoucher() throws Exception {
        has(KdRun.run("previewvoucher"), "message=单据在所有委托核算账簿下都已生成凭证。}",
                "confirm: 已生成总账凭证，是否联查？ [OKCancel, Default, contentChange1]");
    }

    @Test
    void reverseAsksTheBookDateThenReversesOnThePage() throws Exception {
        has(KdRun.run("reverse"), "form: show {\"formId\":\"ai_selectbookdate\"",
                "service: fi.ai.IReverseVoucherService.reverseVoucher [\"demo_bill\",[101],\"{\\\"pageId\\\":\\\"p1\\\"",
                "step 1 form: closedCallBack: ai_selectbookdate null",
                "step 4 operation: OperationResult{success=true, successPkIds=[101");
    }

    @Test
    void billRefusedByAValidatorIsNotReversed() throws Exception {
        // Edits the reverse scenario in memory, so the file stays unchanged for the other tests.
        JSONObject s = KdRun.example("reverse");
        // Adds bill 102, which gets no voucher in the tracker below.
        s.getJSONObject("data").getJSONArray("demo_bill").add(JSON.parse("{\"id\": 102, \"billno\": \"B-102\", \"org\": 1}"));
        // Links only bill 101 to voucher 9001; the event tracker table is created but left empty.
        s.getJSONArray("sql").add("CREATE TABLE t_ai_daptracker (fvoucherid BIGINT, fbilltype VARCHAR(50), fsourcebillid BIGINT)");
        s.getJSONArray("sql").add("INSERT INTO t_ai_daptracker VALUES (9001, 'demo_bill', 101)");
        s.getJSONArray("sql").add("CREATE TABLE t_fah_evt_tracker (fsrc_billtype VARCHAR(50), fsrc_billid BIGINT, fstatus CHAR(1))");
        // This validator refuses bills without a voucher, so it should keep 102 away from the
        // service.
        s.getJSONObject("operations").getJSONObject("demo_bill.reversevoucher")
                .put("validators", JSON.parse("[{\"class\": \"kd.bos.ext.fi.ai.operation.DeleteVoucherValidator\"}]"));
        // Replaces all steps with a single reverse of both bills.
        s.put("steps", JSON.parse("[{\"step\": \"operation\", \"key\": \"reversevoucher\", \"entity\": \"demo_bill\", \"ids\": [101, 102]}]"));
        // The expected service arguments end the id list right after 101, which shows that 102 was
        // dropped before the call.
        has(Launcher.run(s), "service: fi.ai.IReverseVoucherService.reverseVoucher [\"demo_bill\",[101],",
                "errors=[DeleteVoucherValidator 102: 尚未生成凭证。]");
    }

    @Test
    void reversalErrorsAndSuspendedTask() throws Exception {
        has(KdRun.run("reverse-errors"), "step 1 operation: OperationResult{success=false, successPkIds=[101], errors=[冲销凭证 101: 期间已结账]}",
                "message=冲销事件及会计分录被挂起，请查看事件创建记录。");
    }

    @Test
    void reverseOfEventsStopsAtTheRefusedLicenceAndTheServiceReverses() throws Exception {
        has(KdRun.run("reverse"), "notification: error 没有“财务+供应链+制造分组”中“会计事件库”应用许可，请联系管理员。",
                "create_mode\\\":\\\"[[43],[42],[41],[44],[19]]", "step 3 operation: OperationResult{success=true");
    }
}
