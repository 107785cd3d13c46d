package kd.bos.ext.fi.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Budget control: the request rule and the workflow nodes of the budget component. */
class BudgetTest {
    private static FiRun run;
    private static FiRun errors;

    @BeforeAll
    static void run() throws Exception {
        run = FiRun.of("budget");
        errors = FiRun.of("budget-errors");
    }

    @Test
    void requestSetsTheWarningFlagsAndReportsSuccess() {
        assertTrue(run.step(1).contains("success=true, successPkIds=[1, 2]"), run.step(1));
        assertEquals("step 2 call: [{\"id\":1,\"bgwarning\":true,\"bgremind\":false},{\"id\":2,\"bgwarning\":true,\"bgremind\":false}]", run.step(2));
        run.has("requestSuccess [\"er_dailyreimbursebill\",[\"1\",\"2\"]]");
    }

    @Test
    void refusedRequestFailsTheOperationAndRollsTheRequestBack() {
        assertTrue(errors.step(1).contains("success=false") && errors.step(1).contains("预算余额不足"), errors.step(1));
        errors.has("epm.eb.BgControlService.budgetRollBack [\"er_dailyreimbursebill\"");
    }

    @Test
    void closeAndReturnNodesSendTheBillIdentity() {
        assertEquals("step 3 call: true", run.step(3));
        run.has("pluginClose [\"er_dailyreimbursebill\",\"1\"]", "pluginReturn [\"er_dailyreimbursebill\",\"1\"]");
        assertEquals("step 7 call: false", run.step(7));
    }

    @Test
    void executeAndOccupationNodesWriteBackOnlyTheBillsFields() {
        assertTrue(run.step(5).endsWith("| args [{\"id\":2,\"billno\":\"ER2\",\"amount\":\"200\",\"bgwarning\":true,\"bgremind\":true}]"), run.step(5));
        assertTrue(run.step(6).endsWith("| args [{\"id\":1,\"billno\":\"ER1\",\"amount\":\"100\"}]"), run.step(6));
        assertTrue(errors.step(3).endsWith("| args [{\"id\":1,\"billno\":\"ER1\",\"amount\":\"100\"}]"), errors.step(3));
    }

    @Test
    void wrappedRemoteFailureReachesTheWorkflowAsItsOwnMessage() {
        assertEquals("step 2 call: threw KDBizException: 预算已关闭", errors.step(2));
    }
}
