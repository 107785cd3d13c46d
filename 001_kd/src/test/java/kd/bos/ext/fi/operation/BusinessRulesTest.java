/*
 * Checks the business rules of the rules example. These cover refusing to disable an account or
 * organisation that still has a balance, the AR/AP rules for control, settling, budget and voucher
 * sending, and unaudit deleting the bill's vouchers. Three tests rerun the example through FiRun.
 * The last test reads the same JSON file, rewires one operation and runs the scenario directly
 * through the Launcher.
 */
package kd.bos.ext.fi.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Launcher;

class BusinessRulesTest {

    @Test
    void accountAndOrgWithBalanceAreNotDisabled() throws Exception {
        FiRun run = FiRun.of("rules");
        // Step 1 fails with the balance message, which reports 20 on the account. Step 2 succeeds
        // for id 12, so a record without that balance still passes.
        assertTrue(run.step(1).contains("success=false") && run.step(1).contains("message=核算主体华东公司和账簿类型主账簿对应的科目库存现金余额为20"), run.step(1));
        assertTrue(run.step(2).contains("success=true, successPkIds=[12]"), run.step(2));
        assertTrue(run.step(3).contains("message=核算主体华东公司和账簿类型主账簿对应的科目库存现金余额为20"), run.step(3));
        assertTrue(run.step(4).contains("success=true, successPkIds=[200]"), run.step(4));
    }

    @Test
    void arApRulesControlSettleBudgetAndSendToVoucherGeneration() throws Exception {
        FiRun run = FiRun.of("rules");
        assertTrue(run.step(5).contains("AR-1:超额"), run.step(5));
        assertTrue(run.step(6).contains("success=true"), run.step(6));
        // These four lines record, in turn, the queue message for the audit of bill 2, the audit
        // service call, the settle with scheme S1 and the budget success. has checks only that
        // each line is present, not their order.
        run.has("mq: fi/kd.fi.ai.DapQueue {\"operationKey\":\"audit\",\"billIds\":[2],\"billEntity\":\"ar_finarbill\"}",
                "BillAuditService.batchGptAudit [\"[{\\\"traceId\\\":\\\"tr-5\\\",\\\"preProcessModalOnly\\\":true,\\\"entityNumber\\\":\\\"ar_finarbill\\\",\\\"entityId\\\":2}]\"]",
                "ArApSchemeSettleActionService.schemeSettle [[{\"id\":1,\"number\":\"S1\",\"name\":\"应收自动结算\"}],\"ar_finarbill\",[\"AR-2\"]]",
                "BgControlService.requestSuccess [\"ar_finarbill\",[\"2\"]]");
        assertTrue(run.step(11).contains("\"bgwarning\":true"), run.step(11));
        // Saving is not an operation the settle rule runs on.
        assertEquals(1, run.count("schemeSettle"));
    }

    @Test
    void unauditDeletesTheBillsVouchersUnlessAudited() throws Exception {
        FiRun run = FiRun.of("rules");
        // One voucher delete, for 9001, appears, and step 10 is refused because the voucher is
        // audited. The count of 1 shows that the refused unaudit deleted nothing.
        run.has("delete: gl_voucher [9001]");
        assertTrue(run.step(10).contains("单据关联的凭证已审核，不能反审核。"), run.step(10));
        assertEquals(1, run.count("delete: gl_voucher"));
    }

    @Test
    void settleRuleOnABillItDoesNotSettleLetsTheOperationPass() throws Exception {
        // The file is read as UTF-8 so that the Chinese texts survive into the scenario object.
        JSONObject scenario = JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/001_kd-rules.json")), StandardCharsets.UTF_8));
        // Binds gl_voucher.audit to the rules configured for ar_finarbill.save, so the settle rule
        // runs on a bill type that it does not settle.
        scenario.getJSONObject("operations").put("gl_voucher.audit", scenario.getJSONObject("operations").get("ar_finarbill.save"));
        // Replaces every step with a single audit of voucher 9001; get(0) then reads the first
        // printed line.
        scenario.put("steps", JSON.parseArray("[{\"step\": \"operation\", \"key\": \"audit\", \"entity\": \"gl_voucher\", \"ids\": [9001]}]"));
        String step1 = Launcher.run(scenario).get(0);
        assertTrue(step1.contains("success=true, successPkIds=[9001]"), step1);
    }
}
