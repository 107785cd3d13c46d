package kd.bos.ext.fi.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The voucher validators and the rule that deletes generated vouchers. */
class VoucherRulesTest {
    private static FiRun run;

    @BeforeAll
    static void run() throws Exception {
        run = FiRun.of("voucher-rules");
    }

    @Test
    void archivedBillIsBlockedOnlyByATypeOneRecord() {
        assertTrue(run.step(1).contains("successPkIds=[4], errors=[HasArchivedValidator 3: 单据已经归档，不能提交。]"), run.step(1));
    }

    @Test
    void auditedVoucherBlocksTheBill() {
        assertTrue(run.step(2).contains("successPkIds=[3], errors=[VoucherStateValidator 2: 单据关联的凭证已审核，不能关闭。]"), run.step(2));
    }

    @Test
    void unauditDeletesTheUnauditedVoucherAndKeepsTheAuditedOne() {
        assertTrue(run.step(3).contains("successPkIds=[1], errors=[VoucherStateValidator 2: 单据关联的凭证已审核，不能反审核。]"), run.step(3));
        run.has("delete: gl_voucher [9]");
        assertEquals("step 4 call: [{\"id\":10,\"billstatus\":\"C\"}]", run.step(4));
    }

    @Test
    void trialVoucherRunBlocksTheBillItFailsUnlessAlreadyInATrial() {
        assertTrue(run.step(5).contains("successPkIds=[4], errors=[CanBuildVoucherValidator 1: 单据已预生成凭证，不能预生成凭证。不能审核。]"), run.step(5));
        assertTrue(run.step(6).contains("success=true, successPkIds=[1]"), run.step(6));
        assertEquals(1, run.count("generatevoucher on"));
    }

    @Test
    void billsWithADapOrAFinishedEventVoucherCannotBeDeleted() {
        assertTrue(run.step(7).contains("successPkIds=[3], errors=[HasVoucherValidator 1: 单据已生成凭证，不能删除。, HasVoucherValidator 2: 单据已生成凭证，不能删除。]"), run.step(7));
    }
}
