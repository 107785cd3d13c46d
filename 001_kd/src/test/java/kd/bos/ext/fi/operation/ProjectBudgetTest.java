package kd.bos.ext.fi.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The project-budget rules and their validator. */
class ProjectBudgetTest {
    private static FiRun run;
    private static FiRun errors;

    @BeforeAll
    static void run() throws Exception {
        run = FiRun.of("projectbudget");
        errors = FiRun.of("projectbudget-errors");
    }

    @Test
    void clearReturnAndReturnAndClearUpdateWithoutACheck() {
        for (String key : new String[] {"clear", "return", "returnclear"}) {
            run.has("updateBudgetBatch [[{\"id\":1,\"billno\":\"HT1\",\"amount\":100}],\"" + key + "\"]");
        }
        assertEquals(0, run.count("validateBudget [{\"id\":1,\"billno\":\"HT1\",\"amount\":100},\"clear\"]"));
    }

    @Test
    void execRequestAndRequestAndExecCheckThenUpdateWithAWarning() {
        for (String key : new String[] {"exec", "request", "requestexec"}) {
            run.has("validateBudget [{\"id\":1,\"billno\":\"HT1\",\"amount\":100},\"" + key + "\"]",
                    "updateBudgetBatch [[{\"id\":1,\"billno\":\"HT1\",\"amount\":100}],\"" + key + "\"]");
        }
        assertTrue(run.step(4).contains("ProjectBudgetUpdateValidator 1: 项目预算已超预警线"), run.step(4));
    }

    @Test
    void severalBillsAreRefusedUnlessBatchModeIsOn() {
        assertEquals("step 7 operation: threw KDBizException: 受项目云预算控制的单据，不支持批量操作业务，请只选择一条记录。", run.step(7));
        assertTrue(errors.step(1).contains("successPkIds=[], errors=[ProjectBudgetUpdateValidator 1: 超出项目预算, ProjectBudgetUpdateValidator 2: 超出项目预算]"), errors.step(1));
        assertEquals(0, errors.count("updateBudgetBatch [[{\"id\":1,\"billno\":\"HT1\",\"amount\":100},{"));
    }

    @Test
    void failingUpdateFailsTheOperationWithTheServiceMessage() {
        assertTrue(errors.step(2).contains("调用项目云“项目预算接口”报错，报错信息：项目已关闭。"), errors.step(2));
    }
}
