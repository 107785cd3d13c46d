/*
 * Runs the pool-lang-flag scenario and checks its call, task and sql lines for the thread pool,
 * the formatted message texts and the balance-flag row.
 */
package kd.bos.ext.scmc;

import static kd.bos.ext.scmc.ScmcRun.has;
import static kd.bos.ext.scmc.ScmcRun.hasNot;
import static kd.bos.ext.scmc.ScmcRun.run;
import static kd.bos.ext.scmc.ScmcRun.runWith;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The part's public helpers that other apps call: the thread pool, the message texts and the balance flag. */
class HelpersTest {

    @Test
    void scmcThreadRunsTasksOnItsPoolAndAnUnnamedTypeOnTheCommonOne() throws Exception {
        List<String> out = run("pool-lang-flag");
        // A task with a named type and a task with no type both start on threads whose names begin
        // with scmc-threadpool-.
        has(out, "step 1 call: 42", "step 2 call: done", "task: writeoff started on scmc-threadpool-", "task: common started on scmc-threadpool-");
    }

    @Test
    void scmcLangFillsItsArgumentsAndDates() throws Exception {
        has(run("pool-lang-flag"), "step 3 call: \"组织间结算调用异常：x\"", "step 4 call: \"单据“PO-1”存在下游单据，不允许冲销。\"",
                "step 5 call: \"“库存组织”不能为空，请先维护“库存组织”再进行库存查询。\"",
                "step 6 call: \"当前记账日期“2024-03-01”小于源单记账日期“2024-03-05”", "step 7 call: \"第1行分录，对应的第2行序列号。\"");
    }

    @Test
    void balanceFlagWritesAndDeletesItsRow() throws Exception {
        // Step 9 reads back the written row, with fvalue 1 for org 0. Step 11 counts 0 rows after
        // the delete, and step 12 returns true.
        has(run("pool-lang-flag"), "step 9 sql: [{\"fkey\":\"balanceFlag\",\"fvalue\":\"1\",\"forgid\":0}]", "step 11 sql: [{\"n\":0}]", "step 12 call: true");
    }

    @Test
    void scmcThreadRunsARejectedTaskOnTheCallersThread() throws Exception {
        // The test thread's name is read first, because a task run by the caller-runs rejection
        // logs this name.
        String caller = Thread.currentThread().getName();
        // Which task finds the 8 threads and the queue of 100 full depends on timing; 400 tasks come faster than the threads finish them.
        List<String> out = runWith("pool-lang-flag", s -> s.getJSONArray("steps").getJSONObject(12).put("times", 400));
        // Index 12 is zero-based, so the 400 repetitions apply to step 13, which must still end
        // with done.
        has(out, "step 13 call: done");
        // At least one tracklog task must have started on the caller's thread. out::toString
        // builds the failure text only if the assertion fails.
        assertTrue(out.stream().anyMatch(l -> l.contains("task: tracklog#") && l.contains(" started on " + caller + " for user")), out::toString);
    }

    @Test
    void scmcThreadDiscardStillThrowsOnSubmitAndAbortThrowsOnExecute() throws Exception {
        List<String> out = run("pool-lang-flag");
        // The rejection is thrown to the caller both from submit at step 14 and from execute at
        // step 15. Only the text around the task's own name is checked.
        has(out, "step 14 call: threw RejectedExecutionException: Task ", "@scmc_inspection rejected from scmc/scmc-threadpool",
                "step 15 call: threw RejectedExecutionException: Task ", "@scmc_quotation rejected from scmc/scmc-threadpool");
        // A discarded task never starts.
        hasNot(out, "discard#109 started");
    }
}
