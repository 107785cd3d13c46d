/*
 * Runs the voucher-rules example once for the class and checks the archive, voucher-state and
 * has-voucher validators. The last test runs voucher-rules-empty, where no bill is stopped.
 */
package kd.bos.ext.fi.operation;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The voucher validators' own branches: archive record types, voucher state, both voucher trackers. */
class VoucherRulesTest {
    private static FiRun run;

    @BeforeAll
    static void run() throws Exception {
        run = FiRun.of("voucher-rules");
    }

    @Test
    void archivedBillIsBlockedOnlyByATypeOneRecordUnderThatUploadWay() {
        // Bill 3 is stopped by its archive record while bill 4 passes.
        assertTrue(run.step(1).contains("successPkIds=[4], errors=[HasArchivedValidator 3: 单据已经归档，不能提交。]"), run.step(1));
    }

    @Test
    void auditedVoucherBlocksTheBillAndNoTrackerPasses() {
        // Bill 2 is refused because its voucher is audited, while bill 3 goes through.
        assertTrue(run.step(2).contains("successPkIds=[3], errors=[VoucherStateValidator 2: 单据关联的凭证已审核，不能关闭。]"), run.step(2));
    }

    @Test
    void billsWithADapOrAFinishedEventVoucherCannotBeDeleted() {
        // Bills 1 and 2 are both refused for having vouchers while bill 3 passes.
        assertTrue(run.step(3).contains("successPkIds=[3], errors=[HasVoucherValidator 1: 单据已生成凭证，不能删除。, HasVoucherValidator 2: 单据已生成凭证，不能删除。]"), run.step(3));
    }

    @Test
    void withoutArchiveSettingsVoucherBillTypesOrABudgetMessageBillsPass() throws Exception {
        FiRun empty = FiRun.of("voucher-rules-empty");
        // With nothing configured, steps 1 to 3 succeed for every id they name.
        assertTrue(empty.step(1).contains("success=true, successPkIds=[3, 4]"), empty.step(1));
        assertTrue(empty.step(2).contains("success=true, successPkIds=[1, 2]"), empty.step(2));
        assertTrue(empty.step(3).contains("success=true, successPkIds=[1]"), empty.step(3));
    }
}
