/*
 * Checks period close on the fa_assetbook book through the closeperiod examples. A close moves the
 * book to the next period, logs the move, caches its check results and releases the mutex and the
 * lock. Closes without a next period, past the target period, or while the book or organisation is
 * busy are refused. A failure inside the transaction is logged, and an earlier validator error is
 * recorded for its book.
 */
package kd.bos.ext.fi.operation;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ClosePeriodTest {

    @Test
    void closeMovesTheBookToTheNextPeriodAndLogsIt() throws Exception {
        FiRun run = FiRun.of("closeperiod");
        assertTrue(run.step(1).contains("success=true, successPkIds=[1]"), run.step(1));
        // Step 2 reads the book back and shows curperiod now at 100000002.
        assertTrue(run.step(2).contains("\"curperiod\":{\"id\":100000002"), run.step(2));
        run.has("编号“FA01”，“结账”成功，操作前期间:“2026年第1期” ，操作后期间: “2026年第2期”。",
                "cache fi-closeperiod put K1=[{\"checkItem\":\"期末对账检查\",\"checkState\":\"1\"",
                "mutex: release fa_assetbook/1/fa_closeperiod", "lock: released ClosePeriod-fa-100-5");
    }

    @Test
    void closeRefusesWithoutNextPeriodOrPastTheTargetOrWhileLocked() throws Exception {
        FiRun run = FiRun.of("closeperiod");
        assertTrue(run.step(3).contains("success=false") && run.step(3).contains("“结账期间”的下一“期间”不存在"), run.step(3));
        assertTrue(run.step(4).contains("期间范围不符 1: 当前期间大于或等于待结账期间。"), run.step(4));
        // Steps 6 and 8 are two different busy refusals, one worded for the book and one for the
        // organisation.
        assertTrue(run.step(6).contains("当前“账簿”正在“结账”、“反结账”或操作凭证中，请稍后再试。"), run.step(6));
        assertTrue(run.step(8).contains("当前组织正在结账中"), run.step(8));
        // The failed book keeps its period: nothing is saved after the first close.
        assertTrue(run.count("save: fa_assetbook") == 1);
    }

    @Test
    void aFailureInTheTransactionIsLoggedAndTheBookKeepsItsPeriod() throws Exception {
        FiRun run = FiRun.of("closeperiod-errors");
        assertTrue(run.step(1).contains("success=false") && run.step(1).contains("对账服务不可用"), run.step(1));
        // After the failure, step 2 still shows curperiod 100000001, so the book was not saved.
        assertTrue(run.step(2).contains("\"curperiod\":{\"id\":100000001"), run.step(2));
        // The lock is released even though the close failed.
        run.has("log: fa_assetbook 结账 org 0: 对账服务不可用", "lock: released ClosePeriod-fa-100-5");
    }

    @Test
    void anEarlierValidatorsErrorIsRecordedForItsBook() throws Exception {
        FiRun run = FiRun.of("closeperiod-collector");
        assertTrue(run.step(1).contains("success=false") && run.step(1).contains("单据已经归档，不能结账。"), run.step(1));
        // The validator error is cached under key K with checkState 0, in the same cache that the
        // successful close fills with state 1.
        run.has("cache fi-closeperiod put K=[{\"checkItem\":\"单据已经归档，不能结账。\",\"checkState\":\"0\"");
    }
}
