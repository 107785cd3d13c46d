/*
 * Runs the projectbudget example once and checks which budget rules update directly and which
 * check the budget first.
 */
package kd.bos.ext.fi.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The project-budget rules and their validator. */
class ProjectBudgetTest {
    private static FiRun run;

    @BeforeAll
    static void run() throws Exception {
        run = FiRun.of("projectbudget");
    }

    @Test
    void clearReturnAndReturnAndClearUpdateWithoutACheck() {
        // clear, return and returnclear each send an update for HT1; the absence of validateBudget
        // is counted only for clear.
        for (String key : new String[] {"clear", "return", "returnclear"}) {
            run.has("updateBudgetBatch [[{\"id\":1,\"billno\":\"HT1\",\"amount\":100}],\"" + key + "\"]");
        }
        assertEquals(0, run.count("validateBudget [{\"id\":1,\"billno\":\"HT1\",\"amount\":100},\"clear\"]"));
    }

    @Test
    void execRequestAndRequestAndExecCheckThenUpdateWithAWarning() {
        // exec, request and requestexec each print a validateBudget line and an updateBudgetBatch
        // line for HT1; their order is not checked.
        for (String key : new String[] {"exec", "request", "requestexec"}) {
            run.has("validateBudget [{\"id\":1,\"billno\":\"HT1\",\"amount\":100},\"" + key + "\"]",
                    "updateBudgetBatch [[{\"id\":1,\"billno\":\"HT1\",\"amount\":100}],\"" + key + "\"]");
        }
        // The warning in step 4 reaches the result as a ProjectBudgetUpdateValidator error for
        // bill 1.
        assertTrue(run.step(4).contains("ProjectBudgetUpdateValidator 1: 项目预算已超预警线"), run.step(4));
    }
}
