/*
 * Runs the attachpanel scenario once and checks its output lines for expected fragments. A stored
 * bill must open the panel form, and a new bill must open the init panel. A failed panel save must
 * cancel submit. A saved panel must copy its files to the bill. Required types must stop a listed
 * operation while the init panel is open. Panel items must combine the setting's items with the
 * form's own.
 */
package kd.bos.ext.tmc;

import static kd.bos.ext.tmc.TmcRun.has;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The attachment type panel of a bill (BusinessAttachTypePanelEdit) and the panel's type items (AttachTypeFactory). */
class AttachmentPanelTest {
    private static List<String> out;

    @BeforeAll
    static void run() throws Exception {
        // The scenario runs once for the whole class and every test reads the same shared lines,
        // so no test may modify out.
        out = TmcRun.run("attachpanel");
    }

    @Test
    void aStoredBillOpensThePanelAndANewOneTheInitPanel() {
        has(out, "form: show {\"formId\":\"fbd_attachtype_panel\",\"pageId\":\"page2\",\"showType\":\"InContainer\",\"targetKey\":\"attachtypeflexcontainer\"",
                "\"customParams\":{\"businessAttachPanelKey\":\"attachmentpanel\",\"parentPageId\":\"page1\"}",
                "form: show {\"formId\":\"fbd_attachtype_init_panel\"", "visible: attachmentpanel=false");
    }

    @Test
    void aFailedPanelSaveCancelsTheOperation() {
        has(out, "step 1 form: invoke: submit -> stopped",
                "operate: submit cancelled by a plug-in: 保存附件失败，失败原因：“[AttachTypePanelSaveValidator 3000000901: 附件分类“发票”必须上传附件，不能为空。]”。");
    }

    @Test
    void aSavedPanelCopiesItsAttachmentsToTheBill() {
        has(out, "step 2 form: invoke: submit -> OperationResult{success=true", "attachment: remove all of cas_paybill 3000000001",
                "cache: temp file a.pdf (7 bytes, 7200s)", "attachment: save temp cas_paybill 3000000001 app cas {\"attachmentpanel\":[{\"uid\":\"rc-upload-");
    }

    @Test
    void requiredTypesStopAListedOperationWhileTheInitPanelIsOpen() {
        has(out, "notification: tip 当前单据设置了附件分类“”发票””必须上传，请先上传相应附件。", "step 3 form: invoke: audit -> stopped");
    }

    @Test
    void panelItemsMergeTheSettingWithTheFormsOwn() {
        // The setting's item stores its operate node comma-wrapped, as ",audit,". Step 6 must
        // answer an empty object.
        has(out, "step 4 call: {\"billNo\":\"\",\"id\":0,\"itemList\":[{\"attItemId\":0,", "{\"atCondition\":\"\",\"atOperateNode\":\",audit,\",\"attItemId\":11,",
                "\"attItemId\":12,\"attachInfo\":\"\",\"attachName\":\"合同\"", "step 5 call: {\"billNo\":\"\",\"id\":0,\"itemList\":[{\"attItemId\":0,", "step 6 call: {}");
    }
}
