/*
 * Runs three track-number scenarios, one per test: generated numbers written into their bill rows,
 * a service error that fails the operation, asks for the numbers to be deleted and clears the row,
 * and a case with no enabled rule where the track-number service is never called.
 */
package kd.bos.ext.mmc;

import static kd.bos.ext.mmc.MmcRun.has;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

class TrackNumberTest {

    @Test
    void generatedNumbersAreWrittenToTheirRows() throws Exception {
        // The rule and the config read when the fields were prepared are used again when the transaction begins.
        has(MmcRun.run("tracknumber"), "service: bd.sbd.TrackNumberService.autoGenerateTrackNumber [{\"requiretypeColName\":\"billentry.requiretype\"",
                "\"billType\":{\"id\":90", "step 2 call: [{\"billno\":\"X1\",\"billentry.tracknumber\":\"TN001\"}]");
    }

    @Test
    void serviceErrorFailsTheOperationAndDeletesTheNumbers() throws Exception {
        has(MmcRun.run("tracknumber-errors"), "errors=[save null: 跟踪号规则未启用]",
                "service: bd.sbd.TrackNumberService.deleteTrackNumber [[\"11\"]]", "step 2 call: [{\"billno\":\"X1\",\"billentry.tracknumber\":\"\"}]");
    }

    @Test
    void withoutAnEnabledRuleNoNumberIsAsked() throws Exception {
        List<String> out = MmcRun.run("tracknumber-empty");
        has(out, "step 1 operation: OperationResult{success=true, successPkIds=[1]");
        // The whole output is searched as one text, so the service name appearing in any line
        // fails the test.
        assertFalse(out.toString().contains("TrackNumberService"), out.toString());
    }
}
