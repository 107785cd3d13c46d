/*
 * Checks the HR part's rule-engine controls by running two launcher scenarios and searching their
 * printed lines. The rulecontrols scenario covers control metadata that becomes runtime controls,
 * the condition control's updates to the client, parameter and target lists, date masks,
 * validation, and the decision-table and target-condition controls. The ruleparams scenario covers
 * scene parameter trees. Each scenario runs once for the whole class, and the tests only read its
 * output. HrRun.has matches every fragment as a substring of some line, so line order is checked
 * only where a step number is part of a fragment.
 */
package kd.bos.ext.hr;

import static kd.bos.ext.hr.HrRun.has;
import static kd.bos.ext.hr.HrRun.run;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RuleControlsTest {
    /**
     * Output of the rulecontrols scenario, set once before any test runs.
     */
    private static List<String> out;
    /**
     * Output of the ruleparams scenario, read by the last two tests.
     */
    private static List<String> params;

    /**
     * In JUnit 5, a failure here marks every test in the class as failed, because all of them
     * depend on these two outputs.
     */
    @BeforeAll
    static void runAll() throws Exception {
        out = run("rulecontrols");
        params = run("ruleparams");
    }

    @Test
    void controlMetadataBuildsRuntimeControls() {
        // The fragments must match the printed JSON character for character, including escaped
        // quotes. The step 3 and step 4 prefixes pin which control each step built.
        has(out, "\"moduleId\":\"hr\",\"schemaId\":\"rulecondition\",\"schemaName\":\"规则条件控件\"}",
                "runtime kd.bos.ext.hr.ruleengine.controls.RuleCondition {\"bizApp\":\"a1\"", "\"policy\":\"9\",\"scene\":\"42\"",
                "step 3 control: runtime kd.bos.ext.hr.ruleengine.controls.DecisionTableParam {\"containTarget\":true,\"defaultRows\":3",
                "step 4 control: runtime kd.bos.ext.hr.timeline.control.TimeLineConfig {\"cover\":false,\"key\":\"timeline\",\"logicKey\":[{\"key\":\"person\"}],\"needTimerDealCurrent\":true");
        // Step 2's runtime control must not mention a scene, even though another RuleCondition
        // line carries scene 42. A plain substring search cannot express this absence.
        assertFalse(out.stream().anyMatch(l -> l.startsWith("step 2 control: runtime") && l.contains("scene")));
    }

    @Test
    void conditionControlBindsInViewWithTargetsAndValidates() {
        // The doubled escaping (\\\") matches JSON that is printed as a string inside other
        // printed JSON, such as a condition's target flag.
        has(out, "client: rulecond.updateData [{\"pageState\":\"VIEW\"", "\\\"target\\\":\\\"true\\\"",
                "step 5 form: control: rulecond.validate -> {\"msgList\":[]}",
                "\"customParams\":{\"conditions\":", "\"comparisonOpt\":\"{\\\"number\\\":[\\\">\\\"]}\",\"isIgnoreLicense\":true}");
    }

    @Test
    void parameterAndTargetListsReturnToTheControl() {
        // Covers filled parameter lists, the error and tip notifications, and the list filters
        // built from scene, enable, status and the typed name or number.
        has(out, "rulecond.updateData [{\"paramValue\":{\"valueIdIsString\":false,\"idList\":[\"10\"],\"numberList\":[\"S01\"],\"index\":\"0\",\"nameList\":[\"Sales\"]}}]",
                "\"numberList\":[\"1.10\"],\"index\":\"1\"", "\"selectedRows\":[10]", "notification: error 打开实体bd_none列表异常",
                "\"filter\":\"[scene = 42, enable = 1, status = C, returntype = number]\"",
                "rulecond.updateData [{\"paramValue\":{\"idList\":\"target_5\",\"index\":\"1\",\"nameList\":\"Target5\"}}]",
                "notification: tip 请先选择参数。", "\"filter\":\"[enable = 1, status = C, name = Sales, number like S%]\"");
    }

    @Test
    void moreDataDateFormatStatusAndTargets() {
        // Both masks are expected, so the scenario must print one ruledate metadata line with each
        // mask.
        has(out, "rulecond.updateData [{\"lineNum\":\"2\",\"getMoreData\":{\"children\":", "rulecond.updateData [{\"lineNum\":\"4\",\"getMoreData\":{}}]",
                "metadata: ruledate {\"item\":{\"mask\":\"yyyy/MM/dd\"}}", "metadata: ruledate {\"item\":{\"mask\":\"yyyy-MM-dd\"}}",
                "rulecond.updateData [{\"pageState\":\"EDIT\"}]", "rulecond.updateData [{\"clear\":true}]",
                "step 5 form: control: rulecond.validate -> {\"msgList\":[\"请配置条件部分\"]}", "rulecond.updateData [{\"clearAll\":true}]");
    }

    @Test
    void decisionTableAndTargetCondition() {
        // Step 6 validation must report the missing result name of the first condition, and step 8
        // must open rule_form as a new bill.
        has(out, "dtparam.updateData [{\"addRow\":true}]", "step 6 form: control: dtparam.validate -> {\"msgList\":[\"请配置第1个条件结果名称\"]}",
                "\\\"number\\\":\\\"o1\\\"", "tcond.updateData [{\"param\":[{\"children\":",
                "step 8 form: form rule_form opened: BillView new data");
    }

    @Test
    void sceneParameterTrees() {
        // Step 3 is expected to throw KDBizException, and step 5 to return a map from parameter id
        // to its text.
        has(params, "\\\"id\\\":\\\"p3.haos_adminorghr.id\\\",\\\"text\\\":\\\"Org\\\"", "\"number\":\"p2.hr_person\"",
                "step 3 call: threw KDBizException: p2编码对应的业务对象不存在。", "step 5 call: {\"p3.haos_adminorghr.id\":\"Org\"}",
                "\"dateFormat\":\"yyyy/MM/dd\"", "\"mul_dynamicobject_hr_dept\":[");
    }

    @Test
    void booleanFieldsAreTypedBoolean() {
        // The type and typeDetail of a boolean field must both read boolean.
        has(params, "\"id\":\"p2.hr_person.married\",\"text\":\"married\",\"type\":\"boolean\",\"typeDetail\":\"boolean\"");
    }
}
