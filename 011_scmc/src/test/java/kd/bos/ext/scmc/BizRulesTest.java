/*
 * Runs the rules, asyncrules, transferbill, autoreserve and sendmsg scenarios through ScmcRun and
 * checks the returned output lines for each step's result and for the service, EC, cache, mutex
 * and message-center lines. A test that needs a variant edits the scenario JSON in runWith before
 * the run: it replaces a service reply, changes a plug-in parameter or a step option, or removes a
 * service or data. Slices built with indexOf and subList confine a check to the lines before or
 * after one marker, so each marker must equal a whole output line, including its two leading
 * spaces.
 */
package kd.bos.ext.scmc;

import static kd.bos.ext.scmc.ScmcRun.has;
import static kd.bos.ext.scmc.ScmcRun.hasNot;
import static kd.bos.ext.scmc.ScmcRun.run;
import static kd.bos.ext.scmc.ScmcRun.runWith;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

/** The part's business rules on operations, run through the launcher's operation step. */
class BizRulesTest {

    @Test
    void assignCfgAndFeeShareCallTheirServicesWithTheWholeBatch() throws Exception {
        // One save of two sales orders.
        List<String> out = run("rules");
        // Both services get the whole batch in a single call. The config service receives the
        // entity, the full bill objects and the operation key, while the fee-share service
        // receives only the ids, [1001,1002], before the entity.
        has(out, "step 1 operation: OperationResult{success=true, successPkIds=[1001, 1002]",
                "service: mpscmm.msbd.AssignCfgService.triggerByOperation [\"sm_salorder\",[{\"id\":1001,\"billno\":\"SO-1\"},{\"id\":1002,\"billno\":\"SO-2\"}],\"save\"]",
                "service: mpscmm.mscommon.FeeShareService.backFeeShare [[1001,1002],\"sm_salorder\",\"save\"]");
    }

    @Test
    void deleteSettleFailsOnTheServicesMessagesAndIsSkippedForIsmOperations() throws Exception {
        // The default reply fails the settlement.
        List<String> out = run("rules");
        // Step 2 throws a KDBizException whose text carries the service's message, yet step 3
        // still succeeds for pk 1002.
        has(out, "step 2 operation: threw KDBizException: 组织间结算反结算失败：“已核销”",
                "step 3 operation: OperationResult{success=true, successPkIds=[1002]");
        // The reply's info is JSON text nested inside JSON, hence the triple escaping: in Java,
        // \\\" becomes \" in the scenario JSON, which becomes a plain quote inside the info
        // string.
        out = runWith("rules", s -> s.getJSONObject("services").getJSONObject("scmc.ism.SettleBillService.batchDeleteSettleBill")
                .put("reply", JSON.parse("{\"isSuccess\":false,\"info\":\"{\\\"PO-1\\\":[{\\\"code\\\":\\\"ISMEC-000000\\\",\\\"message\\\":\\\"ok\\\"}]}\"}")));
        // With isSuccess false but info holding only that one code, step 2 now succeeds for 1001.
        has(out, "step 2 operation: OperationResult{success=true, successPkIds=[1001]");
    }

    @Test
    void matchRuleOutCallsTheServiceOnlyWithBothKeys() throws Exception {
        // The call line must carry the entity, the entry key and the operation key, in that order.
        has(run("rules"), "service: scmc.im.IMatchRuleOutService.matchRuleOutForDynamicObj [\"im_saloutbill\",\"billentry\",\"save\",");
        // The first plug-in of im_saloutbill.save gets a parameter with an empty operatekey, and
        // then no IMatchRuleOutService line may appear anywhere in the output.
        hasNot(runWith("rules", s -> s.getJSONObject("operations").getJSONObject("im_saloutbill.save").getJSONArray("plugins")
                .getJSONObject(0).put("parameter", "{\"entryfield\":\"billentry\",\"operatekey\":\"\"}")), "IMatchRuleOutService");
    }

    @Test
    void invAccAndInvBillPostOnlyAtTheSchemesTiming() throws Exception {
        List<String> out = run("rules");
        // Both postings carry outbound bill 2001: updateInvAcc receives it inside a list and
        // addInvBill receives a single object.
        has(out, "service: lts.im.InvAccService.updateInvAcc [[{\"id\":2001", "service: lts.im.InvBillService.addInvBill [{\"id\":2001");
        // the scheme posts on audit ("C"): the save posts nothing
        hasNot(out.subList(0, out.indexOf("  operation: im_saloutbill.audit on 1 entities")), "InvBillService");
    }

    @Test
    void ecSessionsOfCtPushSettleAndBillRelUpdate() throws Exception {
        // Each EC line shows the service, the branch, the ids and the queue.
        List<String> out = run("asyncrules");
        // Three sessions go to three queues. The settlement and relation-update payloads carry the
        // ids as JSON text, "[101,102]", rather than as an array. Only the relation update has the
        // branch relupdate, and businessInfo lists entity#id pairs.
        has(out, "ec: register scmc.iscc.CtAutoPushService {\"pushParam\":{\"x\":1}} in iscc_ct_autopush",
                "ec: register scmc.iscc.IsccInterSettleECService branch=null ids=null in iscc_intersettle {\"entitytype\":\"sm_salorder\",\"ids\":\"[101,102]\",\"curuserid\":1001}",
                "ec: register scmc.iscc.BillRelUpdateOpService branch=relupdate ids=null in iscc_billrelupdate {\"entityNumber\":\"sm_salorder\",\"ids\":\"[101,102]\",\"operationKey\":\"submit\"}",
                "ec: businessInfo [sm_salorder#101, sm_salorder#102]");
        // ismoperate and billrelupdate skip the settlement and the relation update
        List<String> second = out.subList(out.indexOf("  operation: sm_salorder.submit on 1 entities"), out.indexOf("  operation: sm_salorder.unaudit on 1 entities"));
        // The slice runs from the submit marker up to the unaudit marker. If either marker were
        // missing, indexOf would give -1 and subList would throw.
        hasNot(second, "iscc_intersettle");
        hasNot(second, "iscc_billrelupdate");
    }

    @Test
    void tenantDeleteSettleCallsTheUnsettleService() throws Exception {
        // Deleting order 101 in step 3 passes the id list first and then the entity.
        has(run("asyncrules"), "step 3 operation: OperationResult{success=true, successPkIds=[101]",
                "service: scmc.iscc.IsccInterUnSettleService.batchDeleteSettleBill [[101],\"sm_salorder\"]");
    }

    @Test
    void creditRulesAddOneValidatorFailOnAnErrorResultAndClearTheArchiveOnReturn() throws Exception {
        List<String> out = run("asyncrules");
        // Step 4's audit fails with the credit message for SO-1, and rollbackCreditJournal is then
        // called for 101. Step 5 succeeds for 102 and removes the t1tr1 key from the
        // ccm_credit_archive cache.
        has(out, "step 4 operation: OperationResult{success=false, successPkIds=[], errors=[audit null: SO-1:超出信用额度]}",
                "service: scmc.ccm.CreditService.rollbackCreditJournal [[101],\"audit\"]",
                "step 5 operation: OperationResult{success=true, successPkIds=[102]", "cache: cache ccm_credit_archive remove t1tr1");
        // both rules on one operation: one credit check
        has(out, "service: scmc.ccm.CreditService.checkCredit [\"sm_salorder\",\"audit\"");
        // The slice begins just after the check line that carries bill 101 alone. If that exact
        // line were absent, indexOf would give -1, the slice would start at 0, and the earlier
        // match would make this check fail instead of passing unnoticed.
        hasNot(out.subList(out.indexOf("  service: scmc.ccm.CreditService.checkCredit [\"sm_salorder\",\"audit\",[{\"id\":101,\"billno\":\"SO-1\",\"customer\":0,\"amount\":0}]]") + 1, out.size()),
                "checkCredit [\"sm_salorder\",\"audit\"");
    }

    @Test
    void serialNumbersSaveNewBillsAndCallTheServiceOnOtherOperations() throws Exception {
        List<String> out = run("asyncrules");
        // saveSNHandle gets the new bill PI-2 with false as its second argument. Bill 301 reaches
        // validateSN, and on submit it reaches operateSNHandle with the operation key. Step 8's
        // call returns a list that starts with the five owner, keeper and status values.
        has(out, "service: scmc.im.SerialNumberService.saveSNHandle [[{\"id\":1000000,\"billno\":\"PI-2\",\"billstatus\":\"A\"}],false]",
                "service: scmc.im.SerialNumberService.validateSN [[{\"id\":301", "service: scmc.im.SerialNumberService.operateSNHandle [[{\"id\":301,\"billno\":\"PI-1\",\"billstatus\":\"A\"}],\"submit\"]",
                "step 8 call: [\"ownertype1\",\"owner1\",\"keepertype1\",\"keeper1\",\"invstatus1\"");
        // a new bill's save adds no serial-number check
        hasNot(out.subList(0, out.indexOf("  operation: im_purinbill.submit on 1 entities")), "validateSN");
    }

    @Test
    void transferBillsAreDeletedAndTheirLocksReleasedOnce() throws Exception {
        // Each transfer bill must be deleted once, and its lock must be released once.
        List<String> out = run("transferbill");
        // deleteTransferBill receives the entity, the order ids and then the transfer-bill ids.
        // The release line names the entity, the transfer-bill id and the lock group.
        has(out, "service: scmc.pm.VMIService.deleteTransferBill [\"pm_purorderbill\",[3000000001],[4000000001]]",
                "mutex: release pm_transferbill/4000000001/default_netctrl");
        // released in the finally: the variable is gone, so return releases nothing more
        hasNot(out.subList(out.indexOf("  mutex: release pm_transferbill/4000000001/default_netctrl") + 1, out.size()), "mutex: release");
        // Transfer bill 4000000003 must not appear in any line.
        hasNot(out, "[4000000003]");
    }

    @Test
    void transferBillsAreGeneratedAfterTheCheckAndTheCheckCanCancel() throws Exception {
        List<String> out = run("transferbill");
        // The check and the generation both take the entity and order 3000000002, and the
        // generation adds a map, {"vmi":true}.
        has(out, "service: scmc.pm.VMIService.checkGenerateTransferBill [\"pm_purorderbill\",[3000000002]]",
                "service: scmc.pm.VMIService.generateTransferBill [\"pm_purorderbill\",[3000000002],{\"vmi\":true}]");
        // The check's reply is replaced by success false with a message.
        out = runWith("transferbill", s -> s.getJSONObject("services").getJSONObject("scmc.pm.VMIService.checkGenerateTransferBill")
                .put("reply", JSON.parse("{\"success\":false,\"message\":\"VMI未启用\"}")));
        // The check's message becomes the result message, while errors stays empty and no pk
        // succeeds.
        has(out, "step 4 operation: OperationResult{success=false, successPkIds=[], errors=[], message=VMI未启用}");
        // A failed check must lead to no generation call at all.
        hasNot(out, "generateTransferBill [");
    }

    @Test
    void autoReserveShowsTheServiceMessageAndReleasesOnRollback() throws Exception {
        // The autoreserve scenario's steps 2 and 3 and the release calls are checked together.
        List<String> out = run("autoreserve");
        // Step 2's audit result carries the service's text as its message, and step 3 carries
        // none. The audit call passes the bills, true, the operation key and a map with
        // isReserveAll. The release first builds a record from the ids as JSON text, "[502]", with
        // UNAUTORE, and then unAutoReserve gets 9, the entity, the id list and null.
        has(out, "step 2 operation: OperationResult{success=true, successPkIds=[501], errors=[], message=已自动预留}",
                "step 3 operation: OperationResult{success=true, successPkIds=[501], errors=[]}",
                "service: mpscmm.mscommon.MpsReserveService.dealAuToReserve [\"sm_salorder\",[{\"id\":502,\"billno\":\"SO-502\",\"billentry\":[],\"billentry_lk\":[]}],true,\"audit\",{\"isReserveAll\":\"true\"}]",
                "service: mpscmm.mscommon.MpsReserveService.buildReleaseOpRecord [\"sm_salorder\",\"[502]\",\"UNAUTORE\"]",
                "service: mpscmm.mscommon.MpsReserveService.unAutoReserve [9,\"sm_salorder\",[502],null]");
    }

    @Test
    void autoReserveValidateRefusesBillsWhoseSourceIsReserved() throws Exception {
        // Step 1 refuses bill 500 through AutoReserveValidate with the reservation message.
        has(run("autoreserve"), "step 1 operation: OperationResult{success=false, successPkIds=[], errors=[AutoReserveValidate 500: 上游单据已存在预留记录，不允许继续预留。]}");
        // Clearing the msmod_reserve_record array in the scenario data lets step 1 succeed for
        // 500.
        has(runWith("autoreserve", s -> s.getJSONObject("data").getJSONArray("msmod_reserve_record").clear()),
                "step 1 operation: OperationResult{success=true, successPkIds=[500]");
    }

    @Test
    void sendInvBillMsgSendsHeadAndEntryValuesToTheOperatorsUser() throws Exception {
        List<String> out = run("sendmsg");
        // The content joins the head field and then the numbered entry values, each followed by
        // the separator ";". A basedata value lists its properties in brackets, here [M1,Steel].
        // The title holds only the head part, and userIds carries 1001.
        has(out, "message center: {\"bizDataId\":801,\"content\":\"采购入库单：单据编号:PO-1;1、物料:[M1,Steel];\"",
                "\"title\":\"采购入库单：单据编号:PO-1;\",\"type\":\"message\",\"userIds\":[1001]}");
        // Bill 802 must get no message.
        hasNot(out, "\"bizDataId\":802");
    }

    @Test
    void ctAutoPushOpensNoSessionWithoutRecordsAndUnsettleIsSkippedForIsmOperations() throws Exception {
        // The two edits are independent of each other.
        List<String> out = runWith("asyncrules", s -> {
            // Without genAutoPushRecord there is no record, so no iscc_ct_autopush session may
            // open.
            s.getJSONObject("services").remove("scmc.iscc.CtAutoPushRecordService.genAutoPushRecord");
            // The array index is zero-based, so index 2 is the step printed as step 3, which gets
            // the ismoperate option.
            s.getJSONArray("steps").getJSONObject(2).put("option", JSON.parse("{\"ismoperate\":\"true\"}"));
        });
        hasNot(out, "iscc_ct_autopush");
        // With that option, step 3's delete makes no unsettle call but still succeeds for 101.
        hasNot(out, "IsccInterUnSettleService");
        has(out, "step 3 operation: OperationResult{success=true, successPkIds=[101]");
    }

    @Test
    void autoReserveTellsTheServiceWhetherTheBillsCameFromAList() throws Exception {
        List<String> out = run("autoreserve");
        // Bill 501 is saved twice. The operation step passes true as the third argument, while the
        // form invoke at step 5 passes false and returns the same success message.
        has(out, "service: mpscmm.mscommon.MpsReserveService.dealAuToReserve [\"sm_salorder\",[{\"id\":501,\"billno\":\"SO-501\",\"billentry\":[],\"billentry_lk\":[]}],true,\"save\"]",
                "step 5 form: invoke: save -> OperationResult{success=true, successPkIds=[501], errors=[], message=已自动预留}",
                "service: mpscmm.mscommon.MpsReserveService.dealAuToReserve [\"sm_salorder\",[{\"id\":501,\"billno\":\"SO-501\",\"billentry\":[],\"billentry_lk\":[]}],false,\"save\"]");
    }
}
