/*
 * Runs the workflow scenarios and checks each plan order write-back, with its error text, bill
 * type and target id, that a reply carrying a plan order id sets the workflow variable to it, and
 * that a reply without one leaves the variable as it was.
 */
package kd.bos.ext.mmc;

import static kd.bos.ext.mmc.MmcRun.has;

import org.junit.jupiter.api.Test;

class WorkflowTest {

    @Test
    void planOrderIsWrittenBackAndItsIdKept() throws Exception {
        has(MmcRun.run("workflow"),
                "backWritePlanOrder [\"{\\\"errorInfo\\\":\\\"err\\\",\\\"billtype\\\":\\\"pm_x\\\",\\\"targetid\\\":\\\"1001\\\",\\\"planorderid\\\":\\\"123\\\"}\"]",
                "step 1 workflow: notified; variables {\"enterBdyErrorMessage\":\"err\",\"planorderid\":\"456\"}",
                "backWritePlanOrder [\"{\\\"errorInfo\\\":\\\"err\\\",\\\"billtype\\\":\\\"pm_x\\\",\\\"targetid\\\":\\\"1002\\\"}\"]");
    }

    @Test
    void replyWithoutPlanOrderLeavesTheVariable() throws Exception {
        has(MmcRun.run("workflow-errors"), "step 1 workflow: notified; variables {\"planorderid\":\"123\"}");
    }
}
