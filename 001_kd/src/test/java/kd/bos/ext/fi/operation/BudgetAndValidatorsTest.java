/*
 * Checks the voucher, archive and project-budget validators and the project budget update calls
 * through the budget-validators examples. Each test runs its own example with FiRun and reads step
 * lines or journal lines. In each result, the success ids show which bills passed, and the errors
 * name the validator and the bill that was refused.
 */
package kd.bos.ext.fi.operation;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BudgetAndValidatorsTest {

    @Test
    void voucherAndArchiveValidatorsStopTheirBills() throws Exception {
        FiRun run = FiRun.of("budget-validators");
        // Bill 2 is refused by HasVoucherValidator while bill 3 goes through, so one operation can
        // succeed for some ids and fail for others.
        assertTrue(run.step(1).contains("successPkIds=[3], errors=[HasVoucherValidator 2: 单据已生成凭证，不能提交。]"), run.step(1));
        assertTrue(run.step(2).contains("CanBuildVoucherValidator 1: 单据已经归档，不能预生成凭证。不能提交。"), run.step(2));
        // With "preBuild" set there is no trial run.
        assertTrue(run.step(3).contains("success=true, successPkIds=[1]"), run.step(3));
        assertTrue(run.step(4).contains("HasArchivedValidator 1: 单据已经归档，不能删除。"), run.step(4));
    }

    @Test
    void projectBudgetIsCheckedThenUpdated() throws Exception {
        FiRun run = FiRun.of("budget-validators");
        // Both the unaudit update and the audit update for bill 3 appear, each carrying the bill's
        // id, number and amount.
        run.has("ProjectBudgetService.updateBudgetBatch [[{\"id\":3,\"billno\":\"PM-3\",\"amount\":30}],\"unaudit\"]",
                "ProjectBudgetService.updateBudgetBatch [[{\"id\":3,\"billno\":\"PM-3\",\"amount\":30}],\"audit\"]");
        assertTrue(run.step(6).contains("successPkIds=[3], errors=[ProjectBudgetUpdateValidator 3: 项目预算已达预警线]"), run.step(6));
        // Step 7 is refused because more than one bill was chosen: budget-controlled bills allow
        // only one record per operation.
        assertTrue(run.step(7).contains("受项目云预算控制的单据，不支持批量操作业务，请只选择一条记录。"), run.step(7));
        run.has("updateBudgetBatch [[{\"id\":3,\"billno\":\"PM-3\",\"amount\":30}],\"close\"]",
                "updateBudgetBatch [[{\"id\":2,\"billno\":\"PM-2\",\"amount\":20}],\"submitexec\"]");
        assertTrue(run.step(9).contains("ProjectBudgetUpdateValidator 2: 项目预算已达预警线"), run.step(9));
    }

    @Test
    void budgetRefusalsFailTheOperation() throws Exception {
        FiRun run = FiRun.of("budget-validators-errors");
        assertTrue(run.step(1).contains("调用项目云“项目预算接口”报错，报错信息：预算已关闭。"), run.step(1));
        assertTrue(run.step(2).contains("ProjectBudgetUpdateValidator 1: 超出项目预算, ProjectBudgetUpdateValidator 2: 超出项目预算"), run.step(2));
        // The expected prefix ends with a comma, so it matches only a batch in which bill 1 is
        // followed by another bill. No such batch may be sent after the refusals.
        assertTrue(run.count("updateBudgetBatch [[{\"id\":1,\"billno\":\"PM-1\",\"amount\":10},") == 0);
    }
}
