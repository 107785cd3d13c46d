/*
 * Runs the functions scenario once, before all tests, and shares its output. Each test only reads
 * lines, so the step numbers it checks depend on the scenario's order of function calls, one step
 * per call.
 */
package kd.bos.ext.scmc;

import static kd.bos.ext.scmc.ScmcRun.has;
import static kd.bos.ext.scmc.ScmcRun.run;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The part's expression functions, called by a formula through the launcher's function step. */
class FunctionsTest {
    private static List<String> out;

    @BeforeAll
    static void runAll() throws Exception {
        out = run("functions");
    }

    @Test
    void billIsChangingReadsTheChangeStatus() {
        // A bad configuration throws a KDBizException whose text starts with the function name and
        // its arguments in brackets, here [1001].
        has(out, "step 1 function: GetBillIsChanging = true", "step 2 function: GetBillIsChanging = false",
                "step 3 function: threw KDBizException: GetBillIsChanging[1001]函数配置异常");
    }

    @Test
    void defaultBizTypeAsksThePurchaseParameterFormAndRefusesOtherForms() {
        // The purchase form gets its business type from CommonHelperService with the form, org 100
        // and the parameter form. Step 5 yields null, and step 6's other form, im_x, throws.
        has(out, "step 4 function: getDefaultBizType = {\"id\":5,", "step 5 function: getDefaultBizType = null",
                "step 6 function: threw KDBizException: getDefaultBizType[100, im_x, ]函数配置异常",
                "service: mpscmm.msbd.CommonHelperService.getDefaultBizTypeObject [\"pm_purorderbill\",100,\"pm_billtypeparameter\"]");
    }

    @Test
    void defaultLineType() {
        has(out, "step 7 function: GetDefaultLineType = {\"id\":6,", "step 8 function: threw KDBizException: GetDefaultLineType[]函数配置异常");
    }

    @Test
    void innerCustomerAndSupplierAreTheEnabledOnesOfTheOrg() {
        // When nothing is found, the two functions give different results: the customer lookup
        // gives 0 and the supplier lookup gives null.
        has(out, "step 9 function: getInnerCustomer = 7", "step 10 function: getInnerCustomer = 0",
                "step 11 function: getInnerSupplier = 77", "step 12 function: getInnerSupplier = null");
    }

    @Test
    void settleRelationValueFromTheRelationOrTheRunsCache() {
        // Steps 13 to 15 give 77, 78 and 79, from the relation or from the run's cache. Step 16
        // has no settle-relation id in the BOTP parameters, so it throws.
        has(out, "step 13 function: getSettleRelationValue = 77", "step 14 function: getSettleRelationValue = 78",
                "step 15 function: getSettleRelationValue = 79",
                "step 16 function: threw KDBizException: getSettleRelationValue[supplier, 0, 1]当前BOTP执行自定义参数中没有结算关系ID，无法使用该函数。");
    }

    @Test
    void systemCallParamIsTheConfigsEnableFlag() {
        // The config's enable flag gives true or false, and a bad configuration throws.
        has(out, "step 17 function: GetSystemCallParam = true", "step 18 function: GetSystemCallParam = false",
                "step 19 function: threw KDBizException: GetSystemCallParam[]函数配置异常");
    }
}
