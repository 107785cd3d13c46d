/*
 * Runs the "helpers" scenario and checks each call step's printed value by step number; each test
 * reruns it, as nothing is shared.
 */
package kd.bos.ext.scmc.operation;

import static kd.bos.ext.scmc.operation.ScmcRun.has;
import static kd.bos.ext.scmc.operation.ScmcRun.run;

import org.junit.jupiter.api.Test;

class HelpersTest {
    @Test
    void expenseOperationAndAliasesAndDefaultReturnOrder() throws Exception {
        has(run("helpers"), "step 1 form: invoke: expense -> OperationResult{success=true, successPkIds=[], errors=[]}",
                "step 2 call: \"物料\"", "step 4 call: {}", "step 5 call: 90", "step 6 call: 100", "step 7 call: 10", "step 8 call: 0");
    }

    @Test
    void unitRateComesFromTheStoredConversion() throws Exception {
        has(run("helpers"), "step 9 call: 12");
    }
}
