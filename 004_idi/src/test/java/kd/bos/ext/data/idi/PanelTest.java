/*
 * Runs the smart panel scenario once for the class, on a bill and on the approval page, and checks
 * loading, refreshing, hiding on an error reply, running schemas on the approval page, and opening
 * linked bills, images and chats. All tests read the one shared line list.
 */
package kd.bos.ext.data.idi;

import static kd.bos.ext.data.idi.IdiRun.count;
import static kd.bos.ext.data.idi.IdiRun.has;
import static kd.bos.ext.data.idi.IdiRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The smart panel on a bill and on the approval page (SmartPanelPlugin). */
class PanelTest {
    private static List<String> out;

    @BeforeAll
    static void runAll() throws Exception {
        out = run("smartpanel");
    }

    @Test
    void panelLoadsOnASavedBillAndRefreshesAfterSave() {
        // The panel loads through executeSchemaByPageId on the saved bill, shows flex1 with two
        // risks, and after save asks the panel to refresh.
        has(out, "service: data.idi.IDISchemaService.executeSchemaByPageId [1001,\"ap_finapbill\",\"page1\"]", "visible: flex1=true",
                "{\"risks\":2,\"needRefreshBtn\":true", "{\"action\":\"refreshResult\"");
        // Only the saved bills of steps 1 and 3 ask the panel to load: not the new bill, not the approval page's scene.
        assertEquals(2, count(out, "\"action\":\"asyncExecute\""));
    }

    @Test
    void errorReplyHidesThePanel() {
        // An error reply from the schema run on page3 hides flex1.
        has(out, "executeSchema [1001,\"ap_finapbill\",\"S9\",\"page3\"]", "visible: flex1=false");
    }

    @Test
    void approvalPageRunsTheSchemesOnceWithTheBillsPage() {
        has(out, "executeSchemaByList [1001,\"ap_finapbill\",[\"S1\",\"S2\"],\"ab+cd\"]");
        // The approval page runs both schemas in one executeSchemaByList call with the bill's
        // page, and only once.
        assertEquals(1, count(out, "executeSchemaByList"));
    }

    @Test
    void linkedBillOpensWithPermissionAndHighlight() {
        // A linked bill opens in view mode with a highlight action; a bill the user may not view
        // gets a no-permission tip naming its number.
        has(out, "\"formId\":\"ap_finapbill\",\"pageId\":\"page7\"", "\"pkId\":1002,\"billStatus\":\"VIEW\"",
                "\"action\":\"linkBillHeightVisible\"", "notification: tip 没有单据AP-003的数据查看权限，请联系管理员。");
    }

    @Test
    void linkedBillListAsksAboutRefusedOrgs() {
        // When one bill of one org is refused, the user is asked whether to go on; the list opens
        // first with only bill 1002, then with both ids.
        has(out, "confirm: 您没有以下1个组织的1张单据的查询权限，请确定是否继续查看有权限的单据。 (detail: 华南公司) [YesNo",
                "\"filter\":\"id in [1002]\"", "\"filter\":\"id in [1001, 1002]\"");
    }

    @Test
    void otherLinkOutsAndParallelResult() {
        has(out, "url: http://img/1", "\"formId\":\"rim_inv_collect_edit\"", "\"riskData\":\"{\\\"risk\\\":1}\"", "chat: users [2002]",
                "querySchemaResult [1001,\"ap_finapbill\",\"page1\"]", "\"norefresh\":true");
        // The invoice collection form opens exactly once.
        assertEquals(1, count(out, "rim_inv_collect_edit"));
    }
}
