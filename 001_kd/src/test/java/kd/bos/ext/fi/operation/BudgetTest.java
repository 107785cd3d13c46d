/*
 * Checks budget control against the budget and budget-errors examples, both run once for the
 * class. The request rule sets warning flags and reports success, and a refused request fails and
 * is rolled back. The workflow return and occupation nodes send the bill's identity and write the
 * reply back onto the bill.
 */
package kd.bos.ext.fi.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Budget control: the request rule and the workflow nodes of the budget component. */
class BudgetTest {
    private static FiRun run;
    private static FiRun errors;

    /**
     * Shared runs: every test reads steps of the same two outputs, for example errors.step(3) for
     * a workflow step of the failing example.
     */
    @BeforeAll
    static void run() throws Exception {
        run = FiRun.of("budget");
        errors = FiRun.of("budget-errors");
    }

    @Test
    void requestSetsTheWarningFlagsAndReportsSuccess() {
        assertTrue(run.step(1).contains("success=true, successPkIds=[1, 2]"), run.step(1));
        // After the request, bills 1 and 2 both carry bgwarning true and bgremind false.
        assertEquals("step 2 call: [{\"id\":1,\"bgwarning\":true,\"bgremind\":false},{\"id\":2,\"bgwarning\":true,\"bgremind\":false}]", run.step(2));
        run.has("requestSuccess [\"er_dailyreimbursebill\",[\"1\",\"2\"]]");
    }

    @Test
    void refusedRequestFailsTheOperationAndRollsTheRequestBack() {
        assertTrue(errors.step(1).contains("success=false") && errors.step(1).contains("预算余额不足"), errors.step(1));
        // The expected text stops after the entity name, so any argument list that starts with
        // er_dailyreimbursebill matches.
        errors.has("epm.eb.BgControlService.budgetRollBack [\"er_dailyreimbursebill\"");
    }

    @Test
    void returnNodeSendsTheBillIdentityAndOccupationWritesBackTheReply() {
        assertEquals("step 3 workflow: validate: true; bill {\"id\":1,\"billno\":\"ER1\",\"amount\":100,\"bgwarning\":true,\"bgremind\":false}", run.step(3));
        run.has("pluginReturn [\"er_dailyreimbursebill\",\"1\"]");
        // The occupation node in step 4 writes bgwarning back to false on the same bill that step
        // 3 showed as true.
        assertEquals("step 4 workflow: validate: true; bill {\"id\":1,\"billno\":\"ER1\",\"amount\":100,\"bgwarning\":false,\"bgremind\":false}", run.step(4));
        // In the error example, the printed bill has no bgremind key.
        assertEquals("step 3 workflow: validate: true; bill {\"id\":1,\"billno\":\"ER1\",\"amount\":100,\"bgwarning\":false}", errors.step(3));
    }

    @Test
    void wrappedRemoteFailureReachesTheWorkflowAsItsOwnMessage() {
        assertEquals("step 2 workflow: threw KDBizException: 预算已关闭", errors.step(2));
    }
}
