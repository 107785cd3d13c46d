/*
 * Checks the in-process control messages of the bizrules-arap example and the order of the control
 * check relative to the delete. On the ontimevoucher example it checks that a rolled-back
 * operation queues no voucher request and that the configurations come from enabled templates.
 */
package kd.bos.ext.fi.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Business rules on operations: in-process control of entry rows and its moment, vouchers sent after commit only. */
class BizRulesTest {
    private static FiRun arap;
    private static FiRun onTime;

    /**
     * Both examples run once before all tests, and the tests only read the shared output, so the
     * order of the tests does not matter.
     */
    @BeforeAll
    static void run() throws Exception {
        arap = FiRun.of("bizrules-arap");
        onTime = FiRun.of("ontimevoucher");
    }

    @Test
    void entryMessagesOfAllBillsAreReportedTogetherAndDeleteIsCheckedFirst() {
        assertTrue(arap.step(2).contains("【事中监控】\n第1行超额\n第2行超额"), arap.step(2));
        arap.has("getExecControlInfo [\"ap_finapbill\",\"close\",[3]]");
        // Compares line positions in the whole output: the delete control lookup for bill 3 has to
        // be printed before the delete of that bill.
        assertTrue(arap.out().indexOf("  service: fi.ap.ExecControlService.getExecControlInfo [\"ap_finapbill\",\"delete\",[3]]")
                < arap.out().indexOf("  delete: ap_finapbill [3]"), String.join("\n", arap.out()));
    }

    @Test
    void rolledBackOperationSendsNoVoucherRequestAndTheConfigsComeFromEnabledTemplates() {
        assertTrue(onTime.step(2).contains("B002:超额付款"), onTime.step(2));
        // Exactly one line in the output mentions the DapQueue, so the rolled-back step queued
        // nothing more.
        assertEquals(1, onTime.count("kd.fi.ai.DapQueue"));
        assertEquals("step 3 call: {\"ap_finapbill\":\"audit\"}", onTime.step(3));
        onTime.has("cache: app ai remove fi-ai-dapconfigs-dapcontrol");
    }
}
