/*
 * Runs the sample form, mobile summary, analysis assistant and approval check scenarios, each with
 * a normal example and an errors one. The checks look for the service calls and tips each form
 * prints.
 */
package kd.bos.ext.data.idi;

import static kd.bos.ext.data.idi.IdiRun.has;
import static kd.bos.ext.data.idi.IdiRun.run;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The sample form, the mobile summary, the analysis assistant and the approval check. */
class FormsTest {

    @Test
    void samplePicksBillAndSchemaThenRuns() throws Exception {
        List<String> out = run("sample");
        // The sample form reads the object type and bill number and lists schemas filtered by
        // source entity, then runs the schema. Tips cover a missing bill, no bill selected and no
        // object type chosen.
        has(out, "get: objecttype = DynamicObject(cas_paybill)", "get: objectnumber = P-001",
                "\"filter\":\"[sourceentitynumber = cas_paybill]\"", "executeSchema [1001,\"cas_paybill\",\"S01\",\"page1\"]",
                "get: matchschemanumber = S02", "executeSchema [{\"id\":1001,\"billno\":\"P-001\"},\"S02\"]",
                "tip 单据不存在。", "tip 请选择单据。", "tip 请先选择业务对象类型。");
        // The errors example finds no schema matching the bill, giving the "no matching schema"
        // tip.
        has(run("sample-errors"), "tip 没有匹配的方案。");
    }

    @Test
    void mobileSummaryAndDetail() throws Exception {
        List<String> out = run("mobile");
        has(out, "getSchemaSummary [{\"id\":1001,\"billno\":\"AP-001\"},[\"S1\",\"S2\"]]", "\"name\":\"2 risks\"",
                "\"key\":\"goresult\"", "\"formId\":\"idi_datainsight_mobile\"", "\"billid\":\"1001\"");
        List<String> errors = run("mobile-errors");
        // Without risks the summary row is not clickable, and the goresult link never appears.
        has(errors, "\"clickable\":false");
        assertFalse(errors.toString().contains("goresult"));
    }

    @Test
    void assistantRunsOnceChatsAndPolls() throws Exception {
        has(run("assistant"), "executeSpecifiedSchema [\"{\\\"viewType\\\":\\\"1\\\",\\\"srcEntityNumber\\\":\\\"ap_finapbill\\\",\\\"billId\\\":\\\"1001\\\"}\",\"[\\\"A1\\\",\\\"A2\\\"]\"]",
                "{\"analysisResult\":{\"result\":\"SUCCESS\"}", "\"data\":\"done\",\"isDone\":\"true\",\"schemaId\":\"A1\"",
                "\"data\":\"half\",\"isDone\":\"false\",\"schemaId\":\"A2\"");
        // With no schema the analysis result is NOSCHEMA, and the error reaches the control as a
        // message with code ERROR.
        has(run("assistant-errors"), "setData [{\"version\"", "{\"analysisResult\":{\"result\":\"NOSCHEMA\"}",
                "cosmicmessage [{\"data\":\"no data\",\"code\":\"ERROR\"}]");
    }

    @Test
    void approvalCheckCancelsOnForceAndTipsOnConfirm() throws Exception {
        has(run("submitcontrol"), "beforeSubmit cancel=true showConfirmTips=false", "notification: error T:",
                "step 2 form: approval: beforeSubmit cancel=false showConfirmTips=false");
        // Confirm tips are joined with "\r\n" and end with an extra blank line; a
        // NumberFormatException from the approval is recorded as a line.
        has(run("submitcontrol-confirm"), "showConfirmTips=true submitParams={\"confirmTips\":\"a\\r\\nb\\r\\n\\r\\n\"}",
                "approval threw java.lang.NumberFormatException");
    }
}
