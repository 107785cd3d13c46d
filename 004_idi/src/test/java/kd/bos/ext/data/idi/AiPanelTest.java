/*
 * Runs the AI review panel examples once for the class, a normal scenario and an errors one, and
 * checks the service calls, payloads and notifications each panel feature prints. Every test only
 * reads the two shared line lists, so test order does not matter.
 */
package kd.bos.ext.data.idi;

import static kd.bos.ext.data.idi.IdiRun.has;
import static kd.bos.ext.data.idi.IdiRun.run;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The AI review panel (AISmartPanelPlugin). */
class AiPanelTest {
    private static List<String> out;
    private static List<String> errors;

    @BeforeAll
    static void runAll() throws Exception {
        out = run("aipanel");
        errors = run("aipanel-errors");
    }

    @Test
    void executeCarriesTheConfiguredScope() {
        has(out, "executeSchemaByPageId [1001,\"ap_finapbill\",\"page1\",{\"needAiTips\":false,\"needRefreshAiResult\":false,"
                + "\"needAiAttachment\":true,\"scope\":\"all\"}]");
        // The errors scenario sends scope "none", marks the panel status as error with a refresh
        // button, and still shows flex1.
        has(errors, "\"scope\":\"none\"}]", "{\"needRefreshBtn\":true,\"status\":\"error\"}", "visible: flex1=true");
    }

    @Test
    void auditElementsAndSideBarReadTheAttachmentFacts() {
        // The attachment whose parse failed carries an error entry as its content. The side bar
        // text joins the element name and its description with "<br>".
        has(out, "{\"fileName\":\"bad.pdf\",\"sourceType\":\"2\",\"uniqueId\":\"u2\",\"content\":[{\"error\":\"AI解析异常。\"}]}",
                "\"content\":[{\"name\":\"Invoice\",\"desc\":\"Amount：100<br><br>Qty：2<br>\"}]",
                "selectProcessInSideBar [9,\"page1\",\"Invoice<br>Amount：100<br><br>Qty：2<br>\"]");
        // With no audit element, the side bar gets a null id and empty text.
        has(errors, "notification: tip E", "selectProcessInSideBar [null,\"page1\",\"\"]");
    }

    @Test
    void filterByAi() {
        has(out, "querySchemaResult [1001,\"ap_finapbill\",\"page1\",{\"needAiTips\":false,\"filterAI\":true,\"filterType\":\"2\"");
    }

    @Test
    void attachmentPreview() {
        has(out, "\"formId\":\"idi_viewurl\"", "\"viewUrl\":\"http://x/a.pdf\"", "notification: tip 附件预览地址为空，请在附件模板检查附件是否正常。");
        has(errors, "notification: tip 单据无影像，请先上传影像。");
        // A bill without images gets a tip to upload them first, and no preview form is opened.
        assertFalse(errors.toString().contains("idi_viewurl"));
    }

    @Test
    void rerunOfThePreProcessing() {
        has(out, "manualRetryBillAudit [\"ap_finapbill\",1001,\"all\"]");
        has(errors, "notification: error busy");
    }
}
