/*
 * Checks suspect-repeat control from one shared log of the suspect scenario. It covers the tip and
 * blocked submit that open the confirm form, the replay after confirming, and the cleanup of a
 * record whose suspect bill is gone. It also covers the confirm form's current-data and suspect
 * cards, and the write-back of confirm or pause to the parent. The suspect-pay scenario runs
 * inside its own test.
 */
package kd.bos.ext.tmc;

import static kd.bos.ext.tmc.TmcRun.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Suspect-repeat control on a bill, the confirm form and its lists. */
class SuspectRepeatTest {
    private static List<String> out;

    @BeforeAll
    static void run() throws Exception {
        out = TmcRun.run("suspect");
    }

    @Test
    void warningTipAndLandingBlockOpenTheConfirmForm() {
        // The tip reports FK-1 as a suspected repeat of payment bill FK-0, and the submit stops to
        // open the floating confirm form.
        has(out, "notification: tip 存在疑似重复：【FK-1】与付款单（FK-0）。", "step 1 form: invoke: submit -> stopped",
                "\"formId\":\"fcs_suspectconfirm_f7\",\"pageId\":\"page2\",\"showType\":\"Floating\",\"callBack\":\"showConfirmFormCallBack\"");
    }

    @Test
    void confirmedReplayRunsTheOperationOnce() {
        // The count spans every step of the scenario, so a second replay after confirming would
        // make it three.
        assertEquals(2, out.stream().filter(l -> l.contains("operation: cas_paybill.submit")).count());
        has(out, "step 1 form: invoke: save -> OperationResult{success=true");
    }

    @Test
    void aRecordOfADeletedSuspectBillNoLongerBlocks() {
        has(out, "delete: fcs_suspectbill [3000000303]", "step 2 form: invoke: submit -> OperationResult{success=true");
    }

    @Test
    void confirmFormShowsCurrentDataAndSuspectCards() {
        has(out, "\"pageId\":\"cas_paybill_currentdata_null\",\"showType\":\"InContainer\"",
                "\"caption\":\"（1条）付款单\"", "step 3 form: in: cas_paybill_susdata_null get: suspectbillids[0] = 3000000002",
                "step 3 form: get: selectdataid = 3000000001", "client: closeWindow [{\"pageId\":\"cas_paybill_susdata_null\"}]",
                "control: cardentry select card 0", "control: billlistap filter id in [3000000002]",
                "step 3 form: in: cas_paybill_currentdata_null selectAll: billlistap all [3000000001]");
    }

    @Test
    void confirmWritesBackAndPauseReturnsAllAsUnconfirmed() {
        // Confirm writes record 3000000301 back and returns an empty unconfirmed list. Confirming
        // with no current data selected only tips to select it first, and pause returns bill
        // 3000000001 as unconfirmed.
        has(out, "service: tmc.fcs.suspectRepeatService.updateSuspectRepeatInfo [[3000000301],{\"cas_paybill\":[3000000001]},\"1\"]",
                "form: return to parent {\"executeOperate\":\"submit\",\"operate\":\"confirm\",\"allSuspectBilllIds\":[3000000001],\"billentity\":\"cas_paybill\",\"notConfirmBilllIds\":[]}",
                "notification: tip 请勾选当前业务数据后，再操作“确认”。",
                "form: return to parent {\"executeOperate\":\"submit\",\"allSuspectBilllIds\":[3000000001],\"billentity\":\"cas_paybill\",\"notConfirmBilllIds\":[3000000001]}",
                "step 5 form: get: titletips = 确认会将本次确认的业务数据和同批次中非疑似重复的业务数据一并处理");
    }

    @Test
    void withSuspectPayTheSuspectBillsLeaveTheSelectionAndComeBackConfirmed() throws Exception {
        List<String> pay = TmcRun.run("suspect-pay");
        has(pay, "step 1 form: invoke: submit -> OperationResult{success=true, successPkIds=[3000000002]",
                "\"formId\":\"fcs_suspectconfirm\",\"pageId\":\"page2\",\"showType\":\"MainNewTabPage\"");
        // The two-space indent is part of the printed line, and indexOf needs an exact match. A
        // missing replay save gives -1 and fails the comparison.
        int replay = pay.indexOf("  save: cas_paybill 3000000001");
        assertTrue(replay > pay.indexOf("  save: cas_paybill 3000000002"), pay.toString());
    }
}
