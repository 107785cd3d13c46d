/*
 * Checks voucher building through the buildvoucher and buildvoucher-event scenarios. It covers the
 * form's licence and tip handling, the result printed for each operation step, and the progress
 * the build task puts into the cache. Each test reruns its scenario and only asks that each
 * expected fragment be contained in some printed line. The order of the lines is not checked.
 */
package kd.bos.ext.fi.ai;

import static kd.bos.ext.fi.ai.KdRun.has;

import org.junit.jupiter.api.Test;

class BuildVoucherTest {

    @Test
    void formStopsAtTheRefusedLicenceAndShowsTheTipFormsResult() throws Exception {
        has(KdRun.run("buildvoucher"), "notification: tip 没有“财务会计专业分组”许可，请联系管理员。",
                "notification: success 生成凭证成功。", "form: refresh list p1",
                "form: show {\"formId\":\"gl_voucher\"", "\"status\":\"VIEW\"", "\"pkId\":9001}",
                "step 1 form: closedCallBack: selecttmp null");
    }

    @Test
    void serviceBuildsVouchersAndReadsTheBuildReports() throws Exception {
        // Bill 101 succeeds and bill 102 fails on its template, so the whole result counts as
        // failed while still listing 101 as a success.
        has(KdRun.run("buildvoucher"),
                "step 2 operation: OperationResult{success=false, successPkIds=[101], errors=[生成凭证 102: 单据编号“B-102”生成凭证失败：模板未匹配], message=模板未匹配}",
                "put k1={\"currProgress\":100,\"OperationResult\"");
    }

    @Test
    void eventModeBuildsSubledgerThroughTheRequestTask() throws Exception {
        // The cached progress here uses the key operationResult, while step 2's uses
        // OperationResult; contains is case-sensitive, so the difference matters.
        has(KdRun.run("buildvoucher"), "step 3 operation: OperationResult{success=true, successPkIds=[101, 102], errors=[]}",
                "put k2={\"currProgress\":100,\"operationResult\"");
    }

    @Test
    void billsSetToNoVoucherAreNotBuilt() throws Exception {
        // The refusal carries no bill id, so the error starts with null.
        has(KdRun.run("buildvoucher"), "step 5 operation: OperationResult{success=false, successPkIds=[], errors=[null: 选中的“单据”已经设置“不生成凭证”，操作失败。]}");
    }

    @Test
    void orgScopeLicenceAndSubledgerFailure() throws Exception {
        has(KdRun.run("buildvoucher-event"), "notification: tip 当前选择的单据仅部分满足新会计事件库启用范围，请重新选择。",
                "notification: error 没有“财务+供应链+制造分组”中“会计事件库”应用许可，请联系管理员。",
                "notification: success 创建子分类账和总账成功。",
                "step 3 operation: OperationResult{success=false, successPkIds=[], errors=[], message=生成事件及子分类账异常，请查看事件创建记录。}");
    }

    @Test
    void previewInEventModeOpensTheInterfaceVoucherOfTheRequest() throws Exception {
        has(KdRun.run("buildvoucher-event"), "notification: success 预览凭证成功。",
                "form: show {\"formId\":\"fah_unrecord_voucher\"", "\"pkId\":501}",
                "step 4 operation: OperationResult{success=false, successPkIds=[], errors=[], message=生成事件及子分类账异常，请查看事件创建记录。}");
        // Also reruns the plain scenario: the preview of step 6 succeeds for 101. The doubled
        // backslashes match the isPreview flag inside JSON that is escaped twice in the printed
        // line.
        has(KdRun.run("buildvoucher"), "step 6 operation: OperationResult{success=true, successPkIds=[101], errors=[]}",
                "isPreview\\\":\\\"true");
    }
}
