/*
 * Runs the requiretype scenario once and checks the operation results: save filling the strategy's
 * require type and the fields not to update, refusal of a type outside the group range or with no
 * audited dimension config, the dispatcher running its configured logic and forwarding option
 * values, and a blank trace number dimension. One test also runs an error scenario for a bad
 * parameter or class.
 */
package kd.bos.ext.mmc;

import static kd.bos.ext.mmc.MmcRun.has;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RequireTypeRulesTest {
    private static List<String> out;

    @BeforeAll
    static void run() throws Exception {
        out = MmcRun.run("requiretype");
    }

    @Test
    void saveFillsTheStrategyTypeAndMarksFieldsNotToUpdate() {
        // X1 must appear once with type 40 and a set-null list naming lot, and once with an empty
        // noupdateinvfields text; X2 gets type 41 with an empty one.
        has(out, "step 1 operation: OperationResult{success=true, successPkIds=[1, 2]",
                "{\"billno\":\"X1\",\"billentry.requiretype\":40,\"billentry.noupdateinvfields\":\"{\\\"setnull\\\":[\\\"lot\\\"]}\"}",
                "{\"billno\":\"X1\",\"billentry.noupdateinvfields\":\"\"}",
                "{\"billno\":\"X2\",\"billentry.requiretype\":41,\"billentry.noupdateinvfields\":\"\"}");
    }

    @Test
    void typeOutsideTheGroupRangeIsRefused() {
        // A failed result can still list successful pk ids, as step 3 does with 3, while step 6
        // lists none; the whole text is matched, so the error wording must be exact.
        has(out, "step 3 operation: OperationResult{success=false, successPkIds=[3], errors=[CheckRequireTypeRangeValidator 2: “分录”第1行“需求类型”：超出物料制造策略组设定的需求类型范围。]}",
                "step 6 operation: OperationResult{success=false, successPkIds=[], errors=[CheckRequireTypeRangeValidator 1: 未找到已审核且可用的制造策略维度配置。]}");
    }

    @Test
    void dispatcherRunsEachConfiguredLogicAtItsPeriod() {
        // B1 fills the type at onAddValidators; the ms logic B3 is called with its fields and its result joins the option.
        has(out, "{\"billno\":\"X5\",\"billentry.requiretype\":40},{\"billno\":\"X6\"}",
                "service: mmc.mpdm.IMmcPlanService.execute [{\"k\":\"v\"}]",
                "forward: option after the operation {B1_dataentityid=5, B1_dataentitynum=pm_x, k=v, p=q, planned=yes}");
    }

    @Test
    void dispatcherRefusesBadParameterOrClass() throws Exception {
        // The error scenario runs only inside this test, not in the shared setup.
        has(MmcRun.run("requiretype-errors"), "step 1 operation: threw KDBizException: 参数：“x{”为无法解析为合法字符串。",
                "step 2 operation: threw KDException: 实例：“java.util.ArrayList”。非合法操作插件类，请继承抽象操作服务类。");
    }

    @Test
    void traceWayDimensionMustBeFilledExceptOnPlainSave() {
        // Steps 4 and 5 fail on the same blank trace number, one still keeping pk 4 and one with
        // no successful pk.
        has(out, "step 4 operation: OperationResult{success=false, successPkIds=[4], errors=[CheckMTOStrategyValidator 3: 请填写“分录”第1行：“跟踪号”。]}",
                "step 5 operation: OperationResult{success=false, successPkIds=[], errors=[CheckMTOStrategyValidator 3: 请填写“分录”第1行：“跟踪号”。]}");
    }
}
