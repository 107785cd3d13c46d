/*
 * Runs the committobe and committobe-errors scenarios once, keeping their lines in out and err,
 * and checks fragments of them. Two tests run scenarios of their own. The tests cover bank bills
 * being audited with the failed pay bill rolled back, and an unsupported bill type becoming a tip
 * and a list refresh. They also cover the bank password step stopping an operation and replaying
 * it, expired and nearly expired passwords, and a password flag that is stored as text or is
 * absent.
 */
package kd.bos.ext.tmc;

import static kd.bos.ext.tmc.TmcRun.has;
import static kd.bos.ext.tmc.TmcRun.hasNot;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.Launcher;

/** Commit to bank (CommitToBe with TransUpBillCTBService) and the bank password step (BankInputPasswordPlugin). */
class CommitToBankTest {
    private static List<String> out;
    private static List<String> err;

    @BeforeAll
    static void run() throws Exception {
        out = TmcRun.run("committobe");
        err = TmcRun.run("committobe-errors");
    }

    @Test
    void bankBillsAreAuditedAndTheFailedPayBillRolledBack() {
        // Bank bill 3000000102 fails audit and its error is the default text naming the bank bill
        // and the operation key. The error is filed under its pay bill 3000000002 with the
        // operation as title. TU-1 moves to beiproc with a payer and a submit time, while one TU-2
        // entry stays init.
        has(out, "errors=[audit 3000000002: 银企单据3000000102执行“audit”失败。]",
                "save: bei_banktransupbill 3000000101",
                // The submit time's millis depend on the JVM's time zone: only its presence is checked.
                "step 2 call: [{\"billno\":\"TU-1\",\"billstatus\":\"D\",\"entrys.paystatus\":\"beiproc\",\"entrys.payuser\":10,"
                        + "\"entrys.submitpaytime\":", "},{\"billno\":\"TU-2\",\"billstatus\":\"C\",\"entrys.paystatus\":\"init\",\"entrys.payuser\":0},"
                        + "{\"billno\":\"TU-2\",\"billstatus\":\"C\",\"entrys.paystatus\":\"paid\"");
    }

    @Test
    void aServiceFailureIsATipAndARefresh() {
        has(out, "notification: tip 单据“fca_otherbill”不支持提交银企。", "form: refresh list",
                "step 3 form: invoke: committobe -> OperationResult{success=true");
    }

    @Test
    void passwordStepStopsThenReplays() {
        has(out, "step 4 form: invoke: committobe -> stopped", "form: show {\"formId\":\"cas_bankinputpwd\"",
                "operate: committobe stopped in beforeInvokeOperation", "operation: fca_transupbill.committobe on 1 entities");
    }

    @Test
    void billPasswordReplaysOnlyForItsOwnForm() {
        has(out, "step 5 form: invoke: submit -> stopped", "operate: submit cancelled by a plug-in", "operation: cas_paybill.submit on 1 entities");
        // The submit must run on cas_paybill exactly once, so the replay after the password step
        // must not repeat it.
        assertEquals(1, out.stream().filter(l -> l.contains("operation: cas_paybill.submit")).count());
        has(err, "form: show {\"formId\":\"cas_bankpwdsetting\"");
        hasNot(err, "operation: cas_paybill.submit");
    }

    @Test
    void aPasswordFlagSavedAsTextRunsNoBankAudit() {
        has(err, "step 2 form: invoke threw java.lang.ClassCastException");
        hasNot(err, "operation: fca_transupbill.committobe");
    }

    @Test
    void aParameterWithoutThePasswordFlagStillCommits() throws Exception {
        JSONObject scenario = TmcRun.example("committobe");
        JSONObject step = scenario.getJSONArray("steps").getJSONObject(2);
        // Replacing the step's stored parameter with an empty JSON object drops the password flag,
        // and the step then runs alone.
        step.getJSONObject("operates").getJSONObject("committobe").getJSONObject("parameter").put("parameter", "{}");
        scenario.put("steps", Collections.singletonList(step));
        has(Launcher.run(scenario), "step 1 form: invoke: committobe -> OperationResult{success=true");
    }

    @Test
    void anExpiredPasswordMustBeChangedFirst() throws Exception {
        has(TmcRun.run("committobe-expired"), "notification: tip 密码已过期，请修改密码", "form: show {\"formId\":\"cas_bankupdatepwd\"",
                "notification: success 密码修改成功。", "form: show {\"formId\":\"cas_bankinputpwd\"");
    }

    @Test
    void aPasswordNearItsExpiryAsksFirstAndContinuingOpensTheInputForm() throws Exception {
        List<String> out = TmcRun.run("committobe-expired");
        // The stored password is re-dated 85 days back: with 90 days' validity it expires in 5.
        int answer = out.indexOf("  confirm: answer no");
        has(out, "confirm: 密码即将于5天后到期，请尽快修改密码。 [YesNo, Default, updatePwd]");
        has(out.subList(answer, out.size()), "form: show {\"formId\":\"cas_bankinputpwd\"");
    }
}
