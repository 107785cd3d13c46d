/*
 * Runs the bizrules scenario once for the class and checks three rules: deleting a bill removes
 * only its invoices, force and confirm controls stop bills, and in the errors scenario a failed
 * batch falls back to one call per bill.
 */
package kd.bos.ext.data.idi;

import static kd.bos.ext.data.idi.IdiRun.has;
import static kd.bos.ext.data.idi.IdiRun.run;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BizRulesTest {
    private static List<String> out;

    @BeforeAll
    static void runAll() throws Exception {
        out = run("bizrules");
    }

    @Test
    void deleteRemovesOnlyTheBillsInvoices() {
        // Deleting bill 1001 removes invoice 1 only; bill 1002's invoice INV-2 is left, and a bill
        // with no invoices deletes an empty list.
        has(out, "  delete: idi_invoice [1]", "step 4 call: [{\"billid\":\"1002\",\"invoiceno\":\"INV-2\"}]", "  delete: idi_invoice []");
    }

    @Test
    void forceStopsTheBillAndConfirmWarnsUntilTheUserSaidYes() {
        // In step 1 only 1003 succeeds, with force and confirm errors for 1001 and 1002; once the
        // user says yes, 1002 passes too.
        has(out, "step 1 operation: OperationResult{success=false, successPkIds=[1003], errors=[T 1001: T:", ", C 1002: ab",
                "step 2 operation: OperationResult{success=false, successPkIds=[1002, 1003]");
    }

    @Test
    void failedBatchFallsBackToOneByOneAndAFailedStatusGivesNoMessage() throws Exception {
        List<String> errors = run("bizrules-errors");
        has(errors, "service: data.idi.IDISchemaService.billControl [{\"id\":1001",
                "step 1 operation: OperationResult{success=true, successPkIds=[1001], errors=[]}");
        // No message for the failed status, so no error starting with "T" appears.
        assertFalse(errors.toString().contains("errors=[T"));
    }
}
