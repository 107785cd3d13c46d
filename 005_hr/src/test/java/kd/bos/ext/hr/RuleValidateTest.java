/*
 * Checks the validation calls of one launcher scenario by matching each step's printed message
 * list as a substring. Steps 1 to 4 cover conditions, steps 5 to 7 decision tables, and steps 8 to
 * 15 results, special lists, targets and rule tests. An empty msgList means that step passed
 * validation.
 */
package kd.bos.ext.hr;

import static kd.bos.ext.hr.HrRun.has;
import static kd.bos.ext.hr.HrRun.run;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RuleValidateTest {
    private static List<String> out;

    @BeforeAll
    static void runAll() throws Exception {
        // The scenario runs once, and all three tests read the same output.
        out = run("rulevalidate");
    }

    @Test
    void conditions() {
        // Step 3 expects three messages in this exact order, within a single list.
        has(out, "step 1 call: {\"msgList\":[]}", "step 2 call: {\"msgList\":[\"请配置条件T01的比较符。\"]}",
                "step 3 call: {\"msgList\":[\"条件T01的值的小数位数最多10位。\",\"获取条件T02失败，请删除后重新配置。\",\"条件逻辑表达式的括号个数不匹配。\"]}",
                "step 4 call: {\"msgList\":[]}");
    }

    @Test
    void decisionTables() {
        has(out, "step 5 call: {\"msgList\":[]}", "step 6 call: {\"msgList\":[\"请配置第1个条件参数比较符\"]}",
                "step 7 call: {\"msgList\":[\"请配置第1个条件结果名称\",\"第1个规则条件(age)的值必须是数字。\",\"请配置第1个规则的结果。\"]}");
    }

    @Test
    void resultsRostersTargetsAndRuleTests() {
        // The step 15 fragment stops partway through its second message, so only the start of that
        // message is pinned.
        has(out, "step 8 call: {\"msgList\":[]}", "step 9 call: {\"msgList\":[\"第2条规则结果的参数重复\",\"请配置第2条规则结果的值。\"]}",
                "step 10 call: {\"msgList\":[\"请配置默认结果\"]}", "step 11 call: {\"msgList\":[]}",
                "step 12 call: {\"msgList\":[\"请配置特殊名单第1个条件的参数。\",\"请配置特殊名单第1个条件的值。\"]}",
                "step 13 call: {\"msgList\":[]}", "step 14 call: {\"msgList\":[\"结果的值必须是数字\",\"请配置否则部分\"]}",
                "step 15 call: {\"msgList\":[\"第2个规则条件的值必须是数字\",\"第3个规则条件的值范围必须位于");
    }
}
