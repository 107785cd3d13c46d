/*
 * Checks the printed output of the operation scenarios: the subscribe service call, the
 * account-strategy validators for balance, count and retention limits, the funds control dispatch
 * with its submit and rollback registrations, and the attachment panel validator. The normal and
 * errors scenarios run once before all tests into two shared logs that the tests only search. The
 * entries and limit scenarios run inside their own tests, and one test edits the errors scenario's
 * JSON before running it.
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

/** Operation jobs: the subscription rule, the account strategy and attachment validators, the funds control rule. */
class OperationsTest {
    private static List<String> out;
    private static List<String> err;

    @BeforeAll
    static void run() throws Exception {
        out = TmcRun.run("operations");
        err = TmcRun.run("operations-errors");
    }

    @Test
    void subscriptionSendsTheSavedBillsOnce() {
        has(out, "service: tmc.fcs.tmcSubscribeService.subscribe [\"[{\\\"entityname\\\":\\\"cas_paybill\\\",\\\"billno\\\":\\\"FK-1\\\",\\\"operatekey\\\":\\\"save\\\",\\\"billid\\\":3000000001},{\\\"entityname\\\":\\\"cas_paybill\\\",\\\"billno\\\":\\\"FK-2\\\"");
        // Counting the lines that name the service catches a second call: both saved bills, FK-1
        // and FK-2, must go in the one payload matched above.
        assertEquals(1, out.stream().filter(l -> l.contains("tmcSubscribeService")).count());
    }

    @Test
    void strategyRefusesAnOverdraftAndSkipsAZeroAmount() {
        // Account 6222 has 1000 available and bill 3000000001 would overdraw it by 200, so that
        // bill is refused while the other two pass. The errors run expects a refusal over a
        // missing field value in the 付款透支控制 (payment overdraft control) strategy.
        has(out, "step 3 operation: OperationResult{success=false, successPkIds=[3000000002, 3000000003], errors=[InnerStrategyValidator 3000000001: 6222账户的可用余额为1000，本单受理后将导致账户透支200。]}");
        has(err, "step 1 operation: OperationResult{success=false, successPkIds=[], errors=[InnerStrategyValidator 3000000001: 账户管理策略对应的单据控制策略“付款透支控制”存在字段值缺失");
    }

    @Test
    void entryRowsOfOneAccountAreSummedAndOtherAccountsCheckedOnTheirOwn() throws Exception {
        List<String> entries = TmcRun.run("operations-entries");
        // Account 8801 has 1500 available and would go 200 over, so step 1 refuses 3000000061,
        // while step 2 passes 3000000062.
        has(entries, "step 1 operation: OperationResult{success=false, successPkIds=[], errors=[InnerStrategyValidator 3000000061: "
                + "8801账户的可用余额为1500，本单受理后将导致账户透支200。]}",
                "step 2 operation: OperationResult{success=true, successPkIds=[3000000062]",
                "getBalanceModelIdsAndAmount [3000000601,3000000202,1]");
    }

    @Test
    void balanceIsUsedUpAcrossTheBatchAndAWarnedOverdraftKeepsTheBill() {
        // Bill 3000000005 sits in both successPkIds and errors: the overdraft on 6223 (300
        // available, 400 over) ends in a question whether to continue, and the bill is still
        // counted a success.
        has(out, "step 9 operation: OperationResult{success=false, successPkIds=[3000000004, 3000000005], errors=[InnerStrategyValidator 3000000005: "
                + "6223账户的可用余额为300，本单受理后将导致账户透支400，是否继续执行此操作？]}");
    }

    @Test
    void paymentLimitCountsBillsAndCapsTheAmountAndRetentionKeepsTheMinimum() throws Exception {
        List<String> limit = TmcRun.run("operations-limit");
        // One limit per step: a daily count with 0 left is exceeded by 1 bill, an amount of 1000
        // by 200, and a minimum retention of 1000 by 500.
        has(limit, "step 1 operation: OperationResult{success=false, successPkIds=[3000000001], errors=[InnerStrategyValidator 3000000002: "
                + "6224账户的“日笔数”笔数剩余0，本单受理后将导致账户超过“日笔数”1笔。]}",
                "step 2 operation: OperationResult{success=false, successPkIds=[], errors=[InnerStrategyValidator 3000000003: "
                + "6224账户的“可用余额”可用金额为1000，本单受理后将导致账户超过“可用余额”200。]}",
                "step 3 operation: OperationResult{success=false, successPkIds=[], errors=[InnerStrategyValidator 3000000004: "
                + "6225账户的最低留存金额为1000，本单受理后将导致账户超过最低留存限额500。]}");
    }

    @Test
    void controlRecordsPassedIdsOrFailsOnError() {
        has(out, "step 4 operation: OperationResult{success=true", "\"payControl\",\"tryControl\"]", "pay-付款",
                "ec: register tmc.fpm.FpmControlSubmitService {\"ctrRecordList\":[3000000071]} in fpm_control", "step 7 call: {3000000071:true}");
        // In the errors run the dispatch answers 额度不足 (insufficient quota), the operation fails
        // and the call reports record 3000000071 as false.
        has(err, "step 2 operation: OperationResult{success=false, successPkIds=[], errors=[pay null: 额度不足]}", "step 3 call: {3000000071:false}");
        hasNot(err, "FpmControlSubmitService");
    }

    @Test
    void anErrorWithoutAMessageStillFailsTheControl() throws Exception {
        JSONObject scenario = TmcRun.example("operations-errors");
        // The reply is edited in the parsed scenario so that errMsg is gone and the record is
        // listed as succeeded. Step 2 must still fail with a failed-state message, and nothing may
        // be submitted.
        JSONObject reply = scenario.getJSONObject("services").getJSONObject("tmc.fpm.FpmControlRPCService.dispatch").getJSONObject("reply");
        reply.remove("errMsg");
        reply.put("successIdList", Collections.singletonList(3000000071L));
        List<String> blank = Launcher.run(scenario);
        has(blank, "step 2 operation: OperationResult{success=false, successPkIds=[], errors=[pay null: payControl:执行结果为失败状态]}");
        hasNot(blank, "FpmControlSubmitService");
    }

    @Test
    void aRolledBackOperationDiscardsItsControlRecords() {
        // The route's record table is missing: the local record fails, the operation rolls back and the discard is registered.
        has(out, "step 8 operation: OperationResult{success=false",
                "ec: fpm_control_discard on fin register tmc.fpm.FpmControlRollBackService {\"ctrRecordList\":[3000000071]}");
    }

    @Test
    void panelNeedsEachRequiredAttachmentOfTheOperation() {
        // Step 5 refuses bill 3000000901 because the required 发票 (invoice) category has no
        // attachment, and step 6 passes the same bill.
        has(out, "step 5 operation: OperationResult{success=false, successPkIds=[], errors=[AttachTypePanelSaveValidator 3000000901: 附件分类“发票”必须上传附件，不能为空。]}",
                "step 6 operation: OperationResult{success=true, successPkIds=[3000000901]");
    }
}
