/*
 * Checks the black/white list warning: a confirm before the operation, OK running it, Cancel on a
 * list running only the unwarned bills, and an unlisted payee passing.
 */
package kd.bos.ext.tmc;

import static kd.bos.ext.tmc.TmcRun.has;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** PandaWarningControlPlugin: the black/white list check before an operation and the user's answer. */
class PandaWarningTest {
    private static List<String> out;

    @BeforeAll
    static void run() throws Exception {
        out = TmcRun.run("panda");
    }

    @Test
    void blacklistedPayeeWarnsAndOkRunsTheOperation() {
        // Step 1 stops the submit behind a confirm that names list code PM01 and uses the
        // pandaWarning callback. In the whole log, exactly three submits run on a single entity.
        has(out, "confirm: 当前操作已被黑白名单管控方案预警（黑白名单编码：PM01），确定要继续操作吗？ [OKCancel, Default, pandaWarning]",
                "step 1 form: invoke: submit -> stopped", "step 1 form: invoke: unaudit -> OperationResult{success=true");
        assertEquals(3, out.stream().filter(l -> l.contains("operation: cas_paybill.submit on 1 entities")).count());
    }

    @Test
    void cancelOnAListRunsOnlyTheBillsThatDidNotWarn() {
        // The list confirm reports 2 records with 1 to confirm, and no submit may ever run on both
        // bills together.
        has(out, "confirm: 共2条记录，待确认1条。 (detail: FK-1: 当前操作已被黑白名单管控方案预警");
        TmcRun.hasNot(out, "operation: cas_paybill.submit on 2 entities");
    }

    @Test
    void aPayeeOffTheListPasses() {
        has(out, "step 3 form: invoke: submit -> OperationResult{success=true, successPkIds=[3000000002]");
    }
}
