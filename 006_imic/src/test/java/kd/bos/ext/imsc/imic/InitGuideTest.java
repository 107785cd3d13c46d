/*
 * Drives the initialisation guide form through launcher scenarios and checks their printed lines.
 * The main guide scenario and the multi-org scenario run once per class. An errors scenario runs
 * inside one test only. The local has matches fragments as substrings of any line. Counts of
 * matching lines check that an action happened an exact number of times. The tests cover loading
 * the first unfinished step, preview, marking rows, batch marking and switching orgs, wizard steps
 * and links, and filling check results under a lock.
 */
package kd.bos.ext.imsc.imic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.standin.Launcher;

/** The initialisation guide (InitGuideFormPlugin) run through the launcher on the part's examples. */
class InitGuideTest {
    /**
     * Output of examples/006_imic-guide.json, shared by most tests.
     */
    private static List<String> guide;
    /**
     * Output of the multi-org scenario, read only by the batch-marking test.
     */
    private static List<String> orgs;

    @BeforeAll
    static void run() throws Exception {
        guide = Launcher.run("examples/006_imic-guide.json");
        orgs = Launcher.run("examples/006_imic-guide-orgs.json");
    }

    /**
     * Works like HrRun.has, but is kept private here. On failure, the message lists the whole
     * output.
     */
    private static void has(List<String> out, String... lines) {
        for (String line : lines) {
            assertTrue(out.stream().anyMatch(l -> l.contains(line)), line + " not in " + out);
        }
    }

    @Test
    void opensTheAppsSchemeAndLoadsTheFirstUnfinishedStep() throws Exception {
        // Pins the progress controls and the wizard options: the first step is in process and the
        // second is waiting.
        has(guide, "step 1 form: get: completestatus[0] = A", "get: hasdata[0] = A", "control: allprogress percent=33",
                "control: stepprogress percent=50", "control: total text=2",
                "setWizardStepsOptions [[{\"title\":{\"zh_CN\":\"基础资料\"},\"status\":\"process\"},{\"title\":{\"zh_CN\":\"期初\"},\"status\":\"wait\"}]]");
        // The errors scenario runs here rather than in run(), so its output is not shared. The
        // form must be cancelled with the scheme-loading error.
        has(Launcher.run("examples/006_imic-guide-errors.json"),
                "form imic_initguide cancelled: 获取初始化应用应用下初始化方案异常");
    }

    @Test
    void previewShowsNothingDoneAndSavesNoRecord() {
        has(guide, "step 2 form: get: completestatus[0] = B", "step 3 call: [{\"user\":1001,\"bizappnumber\":\"imic1\",\"style\":\"list\",\"org\":0}]");
    }

    @Test
    void marksTheSelectedRowsAndRefreshes() {
        // Covers mark complete, mark uncomplete, the referenced-data error, the tip shown when no
        // row is selected, and a cancel by a plug-in.
        has(guide, "markService.markComplete [100,[502],false,\"10\",1001,", "notification: success 标记成功。",
                "operate: refresh", "markService.markUnComplete [100,[501],\"10\"]", "notification: error 已被引用，请刷新界面重试",
                "notification: tip 请选择初始化任务清单列表数据。", "operate: markcomplete cancelled by a plug-in");
    }

    @Test
    void batchMarksAcrossOrgsAndSwitchesOrg() {
        // The org list is opened with an id-in filter and the OrgSchemeList plug-in. After the
        // switch, the scheme, org and rows of org 300 are loaded.
        has(orgs, "\"filter\":\"id in [200, 300, 400]\",\"plugins\":[\"kd.bos.ext.imsc.imic.OrgSchemeList\"]",
                "batchMarkComplete [100,[501,502],true,[200,300],1001,", "notification: success 批量标记成功。",
                "confirm: 切换组织将重新加载初始化页面，请确认是否操作。 [OKCancel", "notification: error 该组织下未找到初始化方案",
                "get: initialscheme = DynamicObject(101)", "get: org = DynamicObject(300)", "get: itemname[0] = {\"zh_CN\":\"仓库\"}",
                "step 2 call: [{\"user\":1001,\"bizappnumber\":\"imic1\",\"style\":\"list\",\"org\":300}]");
        // Exactly one batch call is made in the whole org scenario.
        assertEquals(1, orgs.stream().filter(l -> l.contains("batchMarkComplete")).count());
        // An org typed in without a scheme is refused and the org goes back.
        has(orgs, "setValue: org = DynamicObject(300)");
        // Exactly two lines carry the no-scheme error.
        assertEquals(2, orgs.stream().filter(l -> l.contains("error 该组织下未找到初始化方案")).count());
    }

    @Test
    void stepsLinksViewsAndSelection() {
        // A step past the last shows the last step's rows while the wizard keeps the index.
        has(guide, "wizardap currentStep={\"currentStep\":1,\"currentStatus\":\"wait\"}", "get: itemname[0] = {\"zh_CN\":\"余额\"}",
                "wizardap currentStep={\"currentStep\":5,\"currentStatus\":\"wait\"}",
                "\"formId\":\"bd_material\",\"pageId\":\"page2\",\"caption\":\"Material\",\"appId\":\"imic1\",\"showType\":\"MainNewTabPage\","
                        + "\"customParams\":{\"caption\":\"Material\",\"k\":1}",
                "url: http://cfg/501", "visible: list_white,card_blue,inititementry_card=true", "control: inititemsentry selectRows=[0, 1]",
                "control: select text=2", "visible: unselect=true");
    }

    @Test
    void checkResultIsFilledUnderALockThatARefusedClickDoesNotKeep() {
        // The check-result dialog receives the selected task ids, org and scheme id as custom
        // parameters, and the click on an unmarked row is cancelled with a tip.
        has(guide, "\"callBack\":\"fillcheckresult\",\"customParams\":{\"taskids\":[501],\"org\":0,\"schemeid\":100}",
                "get: checkresult[0] = pass", "notification: tip 未标记完成的任务不能填写检查结果。", "click: fillcheckresult cancelled");
        // After the refused click on row 1, row 0 opens the dialog again: the refused click took no lock.
        assertEquals(2, guide.stream().filter(l -> l.contains("\"formId\":\"imic_taskcheckresult\"")).count());
    }
}
