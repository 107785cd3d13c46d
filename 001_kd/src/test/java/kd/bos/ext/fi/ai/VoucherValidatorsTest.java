/*
 * Checks the printed output of the validators example run through KdRun. It covers three cases:
 * the event-voucher delete refusal, the delete-voucher checks on bills that have no voucher or a
 * reversed one, and that refused previews never reach the voucher build service.
 */
package kd.bos.ext.fi.ai;

import static kd.bos.ext.fi.ai.KdRun.has;

import org.junit.jupiter.api.Test;

class VoucherValidatorsTest {

    @Test
    void eventVoucherIsNotDeletedFromTheGeneralLedger() throws Exception {
        // Step 1 lists 9002 as succeeded yet reports success=false, because DapValidator refused
        // 9001. The expected delete of gl_voucher for 9002 alone shows that the refused id was
        // left alone.
        has(KdRun.run("validators"),
                "step 1 operation: OperationResult{success=false, successPkIds=[9002], errors=[DapValidator 9001: 事件生成的总账凭证，不允许在总账删除，请在单据列表操作。]}",
                "delete: gl_voucher [9002]");
    }

    @Test
    void deleteVoucherNeedsAnUnreversedVoucher() throws Exception {
        has(KdRun.run("validators"),
                "successPkIds=[101], errors=[DeleteVoucherValidator 102: 尚未生成凭证。, DeleteVoucherValidator 103: 禁止删除已冲销凭证。]");
    }

    @Test
    void previewsOfRefusedBillsReturnTheValidatorsResultWithoutBuilding() throws Exception {
        // The output is kept in a local so that both the step texts and the service count are read
        // from the same run.
        java.util.List<String> out = KdRun.run("validators");
        has(out, "step 3 operation: OperationResult{success=false, successPkIds=[], errors=[DeleteVoucherValidator 102: 尚未生成凭证。]}",
                "step 4 operation: OperationResult{success=false, successPkIds=[], errors=[DeleteVoucherValidator 102: 尚未生成凭证。]}");
        // No buildVoucher call in the output shows that steps 3 and 4 stopped at the validator
        // rather than building.
        org.junit.jupiter.api.Assertions.assertEquals(0, KdRun.count(out, "service: fi.ai.BuildVoucherService.buildVoucher"));
    }
}
