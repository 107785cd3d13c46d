/*
 * Checks the approval page's submit from one shared log of the workflow scenario: a disclaimer
 * must be signed once, unconfirmed suspect-repeat records block the submit until confirmed, and a
 * record whose suspect bill is gone is deleted.
 */
package kd.bos.ext.tmc;

import static kd.bos.ext.tmc.TmcRun.has;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The approval page's checks: the disclaimer confirmation and the unconfirmed suspect-repeat records. */
class WorkflowPagesTest {
    private static List<String> out;

    @BeforeAll
    static void run() throws Exception {
        out = TmcRun.run("workflow");
    }

    @Test
    void disclaimerIsSignedOnceThenTheTaskSubmits() {
        // Step 1 cancels the submit and opens the modal disclaimer with the opkey and bill id.
        // Once the record is saved, the task submits and step 2 no longer cancels.
        has(out, "step 1 form: approval: beforeSubmit cancel=true",
                "form: show {\"formId\":\"fcs_susconfrim_disclaimer\",\"pageId\":\"page2\",\"showType\":\"Modal\",\"callBack\":\"DISCLAIMER_CONFIRM_BACK\",\"customParams\":{\"opkey\":\"audit\",\"billid\":\"3000000001\"}}",
                "save: fcs_disclaimer_record", "workflow: task on page1 submitted", "step 2 form: approval: beforeSubmit cancel=false");
    }

    @Test
    void unconfirmedSuspectsStopTheSubmitUntilConfirmed() {
        has(out, "step 3 form: approval: beforeSubmit cancel=true",
                "\"formId\":\"fcs_suspectconfirm_f7\"", "\"customParams\":{\"billid\":[3000000001],\"executeOperate\":\"workflow\",\"billentity\":\"cas_paybill\"}",
                "workflow: task on page4 submitted");
        // The page4 task must submit exactly once, after the confirm form opened with
        // executeOperate workflow.
        assertEquals(1, out.stream().filter(l -> l.contains("workflow: task on page4")).count());
    }

    @Test
    void aRecordWhoseSuspectBillIsGoneIsDeletedAndTheSubmitPasses() {
        // Record 3000000302 is deleted, so step 4 passes, and step 5 still lists record 3000000301
        // as unconfirmed.
        has(out, "delete: fcs_suspectbill [3000000302]", "step 4 form: approval: beforeSubmit cancel=false",
                "step 5 call: [{\"id\":3000000301,\"billid\":3000000001,\"confirm\":false,\"ctrltype\":\"landing\"}]");
    }
}
