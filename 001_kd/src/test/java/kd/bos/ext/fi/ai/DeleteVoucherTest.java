/*
 * Checks the delete-voucher flow across its scenarios. It covers the task that calls the delete
 * service and caches its progress, the validator and save prompts, the confirm form, the reply
 * texts that become the result message, and the default delete that records a request, deletes the
 * voucher and puts the bill back. Every check is a contained fragment of a printed line.
 */
package kd.bos.ext.fi.ai;

import static kd.bos.ext.fi.ai.KdRun.has;

import java.util.List;

import org.junit.jupiter.api.Test;

class DeleteVoucherTest {

    @Test
    void deleteRunsAsTaskThroughTheServiceAndShowsItsResult() throws Exception {
        List<String> out = KdRun.run("deletevoucher");
        // The service receives the bill type, only id 101, and the options "{}", and the task
        // caches progress 100 under a key ending in deletevoucher-p1.
        has(out, "service: fi.ai.IDeleteVoucherService.deleteVoucher [\"demo_bill\",[101],\"{}\"]",
                "-XLA-deletevoucher-p1={\"currProgress\":100,\"operationResult\"", "notification: success 删除凭证成功。",
                "operation: demo_bill.refresh on 1 entities");
    }

    @Test
    void billWithoutVoucherIsShownTheValidatorError() throws Exception {
        has(KdRun.run("deletevoucher"), "result: 删除凭证 OperationResult{success=false, successPkIds=[], errors=[DeleteVoucherValidator 102: 尚未生成凭证。]}");
    }

    @Test
    void unsavedBillIsAskedToBeSaved() throws Exception {
        has(KdRun.run("deletevoucher"), "notification: tip 请先保存演示单。");
    }

    @Test
    void confirmFormResultIsShownOnThePage() throws Exception {
        List<String> out = KdRun.run("deletevoucher");
        has(out, "step 4 form: closedCallBack: ai_deletevoucher_confirm");
        // subList starting at the tip line requires the success notice to come after the save
        // prompt, which has() over the whole output would not check. indexOf needs the exact line
        // with its two-space indent; without it indexOf gives -1 and subList throws.
        has(out.subList(out.indexOf("  notification: tip 请先保存演示单。"), out.size()), "notification: success 删除凭证成功。");
    }

    @Test
    void serviceReplyThatIsNoErrorListBecomesTheMessage() throws Exception {
        // A reply that is not an error list leaves errors empty and shows up as the message
        // instead.
        has(KdRun.run("deletevoucher-errors"), "step 1 operation: OperationResult{success=false, successPkIds=[101], errors=[], message=凭证已过账}");
    }

    @Test
    void defaultDeleteRecordsTheRequestDeletesTheVoucherAndPutsTheBillBack() throws Exception {
        // Step 2's row records the request as task type "8", with one bill asked and none failed.
        // Step 3 shows bill 101 written back with the operation audit.
        has(KdRun.run("deletevoucher-v1"), "step 1 operation: OperationResult{success=false, successPkIds=[101], errors=[DeleteVoucherValidator 102: 尚未生成凭证。]}",
                "step 2 sql: [{\"ftaskno\":\"fah_request_task-1\",\"ftasktype\":\"8\",\"frequestbillcnt\":1,\"ffailbillcnt\":0}]",
                "delete: gl_voucher [9001]", "step 3 sql: [{\"fsourcebillid\":101,\"fbilltype\":\"demo_bill\",\"freoper\":\"audit\"}]",
                "step 4 call: false");
    }

    @Test
    void failingTaskCachesItsErrorAndShowsIt() throws Exception {
        // The task's error is cached as currProgress_error next to progress 100, and the same text
        // becomes the result message.
        has(KdRun.run("deletevoucher-task-errors"), "-XLA-deletevoucher-p1={\"currProgress\":100,\"currProgress_error\":\"删除服务超时\"}",
                "result: 删除凭证 OperationResult{success=false, successPkIds=[], errors=[], message=删除服务超时}");
    }
}
