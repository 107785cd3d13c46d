/*
 * Checks the nogenvoucher scenario: registering bills as needing no voucher, refusing bills that
 * already have a voucher or are already registered, taking a registration back, and stopping both
 * operations for a bill type without a register table.
 */
package kd.bos.ext.fi.ai;

import static kd.bos.ext.fi.ai.KdRun.has;

import org.junit.jupiter.api.Test;

class NoGenVoucherTest {

    @Test
    void billWithoutVoucherIsRegisteredAsNoVoucher() throws Exception {
        // Bill 102 already has a voucher and is refused, while 101 is registered with its org,
        // creator, number and type. Step 3 then counts no row left pending.
        has(KdRun.run("nogenvoucher"),
                "invoke: nogenvoucher -> OperationResult{success=false, successPkIds=[101], errors=[ 102: 已生成凭证，无需再设置“不生成凭证”。]}",
                "step 2 sql: [{\"fsourcebillid\":101,\"forgid\":1,\"fcreatorid\":1001,\"fsourcebillno\":\"B-101\",\"fbilltype\":\"demo_bill\"}]",
                "step 3 sql: [{\"pending\":0}]", "step 4 call: [{\"billentity\":\"demo_bill\"}]",
                "invoke: backnogenvoucher -> OperationResult{success=true");
    }

    @Test
    void billAlreadyRegisteredIsRefused() throws Exception {
        has(KdRun.run("nogenvoucher"), "step 5 operation: OperationResult{success=false, successPkIds=[], errors=[ 101: 已设置不生成凭证，不需重复设置。]}");
    }

    @Test
    void billTypeWithoutRegisterTableStopsBothOperations() throws Exception {
        // Both operations are stopped, each with its own tip.
        has(KdRun.run("nogenvoucher"), "step 6 form: invoke: nogenvoucher -> stopped", "step 6 form: invoke: backnogenvoucher -> stopped",
                "notification: tip 该单据类型的“参与生成凭证”参数未勾选", "notification: tip 当前单据类型的“参与生成凭证”参数未勾选");
    }
}
