package kd.bos.ext.fi.ai;

import static kd.bos.ext.fi.ai.KdRun.has;

import org.junit.jupiter.api.Test;

class VoucherValidatorsTest {

    @Test
    void eventVoucherIsNotDeletedFromTheGeneralLedger() throws Exception {
        has(KdRun.run("validators"),
                "step 1 operation: OperationResult{success=false, successPkIds=[9002], errors=[DapValidator 9001: 事件生成的总账凭证，不允许在总账删除，请在单据列表操作。]}",
                "delete: gl_voucher [9002]");
    }

    @Test
    void deleteVoucherNeedsAnUnreversedVoucher() throws Exception {
        has(KdRun.run("validators"),
                "successPkIds=[101], errors=[DeleteVoucherValidator 102: 尚未生成凭证。, DeleteVoucherValidator 103: 禁止删除已冲销凭证。]");
    }
}
