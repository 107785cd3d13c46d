/*
 * Runs the anticloseperiod examples through FiRun and checks their printed lines. A successful
 * anti-close disables the period snapshot, logs the result and releases its lock, and the later
 * call steps report the ledger checks. A refused snapshot fails the anti-close, and null arguments
 * are refused.
 */
package kd.bos.ext.fi.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AntiClosePeriodTest {

    @Test
    void antiCloseDisablesTheSnapshotAndTheLedgerCheckFindsClosedPeriods() throws Exception {
        FiRun run = FiRun.of("anticloseperiod");
        assertTrue(run.step(1).contains("success=true, successPkIds=[1]"), run.step(1));
        // The snapshot is disabled for period 100000005, org 100 and app 11. The three lines only
        // have to appear somewhere in the output; their order is not checked.
        run.has("disableSnapShot [{\"periodId\":[100000005],\"bizOrgId\":[100],\"appId\":\"11\"}]",
                "log: ar_book 反结账 org 100: 编号AR01，反结账成功", "lock: released ClosePeriod-ar-100-0");
        assertEquals("step 2 call: true", run.step(2));
        assertEquals("step 3 call: false", run.step(3));
        assertEquals("step 4 call: [9]", run.step(4));
        assertEquals("step 5 call: []", run.step(5));
        assertEquals("step 6 call: {\"ar\":[100]}", run.step(6));
    }

    @Test
    void refusedSnapshotFailsTheAntiCloseAndNullArgumentsAreRefused() throws Exception {
        FiRun run = FiRun.of("anticloseperiod-errors");
        assertTrue(run.step(1).contains("success=false") && run.step(1).contains("对账单已锁定，快照不能失效"), run.step(1));
        assertTrue(run.step(2).contains("IllegalArgumentException: Param cannot be empty."), run.step(2));
    }
}
