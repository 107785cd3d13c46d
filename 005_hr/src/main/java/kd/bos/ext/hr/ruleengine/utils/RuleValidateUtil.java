/*
 * Validates rule-engine configurations and gathers localized error messages into a
 * RuleValidateInfo instead of throwing. It covers decision tables, special-list (roster)
 * conditions, result lists, target result/else pairs, rule conditions with their logic expression,
 * and rule-test inputs. Each String overload deserializes JSON through SerializationUtils and
 * hands the typed object to its sibling overload. Composite validators run their parts in a fixed
 * order and append the later message lists onto the first result with addMsgs. Numeric values all
 * pass through validNumber, whose context key picks the wording from the getNumber*Msg switches;
 * the only shared state is the read-only patterns array used by isNeedValue.
 */
package kd.bos.ext.hr.ruleengine.utils;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.hr.ruleengine.enums.ParamTypeEnum;
import kd.bos.ext.hr.ruleengine.infos.ConditionExpressInfo;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionConditionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableBodyInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableHeadInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableInfo;
import kd.bos.ext.hr.ruleengine.infos.ResultInfo;
import kd.bos.ext.hr.ruleengine.infos.RosterInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleResultInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleRosterConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;

/**
 * Static helpers only. Every check adds a message and carries on rather than stopping at the first
 * problem, so one call can report many faults at once.
 */
public class RuleValidateUtil {

    // Operators matching any of these patterns need no comparison value
    private static final String[] patterns =
        { "^.+d$", "^.+w$", "^.+m$", "^.+q$", "^.+y$", "is_null", "is_not_null" };

    /**
     * Context keys that select message wording. The same strings appear as literals in the
     * validNumber calls and in the switch cases of the message builders, so renaming a key means
     * changing every one of those places together.
     */
    private static final String DECISION_TABLE_CONDITION = "decisionTableCondition";

    private static final String DECISION_TABLE_RESULT = "decisionTableResult";

    private static final String ROSTER_RESULT = "rosterResult";

    private static final String RULE_RESULT = "ruleResult";

    private static final String DEFAULT_RESULT = "defaultResult";

    private static final String TARGET_RESULT = "targetResult";

    private static final String TARGET_ELSE = "targetElse";

    private static final String RULE_CONDITION = "ruleCondition";

    private static final String RULE_TEST = "ruleTest";

    /**
     * Parses the whole table JSON into a DecisionTableInfo and validates that object, so the
     * results match the typed overload.
     */
    public static RuleValidateInfo validDecisionTable(final String decisionTableJson) {
        final DecisionTableInfo decisionTableInfo =
            SerializationUtils.fromJsonString(decisionTableJson, DecisionTableInfo.class);
        return validDecisionTable(decisionTableInfo);
    }

    /**
     * Head messages come first and body messages are appended after them; the returned object is
     * the one created for the head.
     */
    public static RuleValidateInfo validDecisionTable(final DecisionTableInfo decisionTableInfo) {
        final RuleValidateInfo info = validDecisionTableHead(decisionTableInfo.getTableHead());
        final RuleValidateInfo info2 = validDecisionTableBody(decisionTableInfo.getTableBody());
        info.addMsgs(info2.getMsgList());
        return info;
    }

    /**
     * JSON variant of the head check; it deserializes and then delegates.
     */
    public static RuleValidateInfo validDecisionTableHead(final String decisionTableHeadJson) {
        final DecisionTableHeadInfo decisionTableHeadInfo = SerializationUtils
            .fromJsonString(decisionTableHeadJson, DecisionTableHeadInfo.class);
        return validDecisionTableHead(decisionTableHeadInfo);
    }

    /**
     * Condition-parameter messages are placed before result-parameter messages in the merged
     * result.
     */
    public static RuleValidateInfo validDecisionTableHead(final DecisionTableHeadInfo decisionTableHeadInfo) {
        final RuleValidateInfo info = validDecisionTableConditionParams(decisionTableHeadInfo.getConditionParams());
        final RuleValidateInfo info2 = validDecisionTableResultParams(decisionTableHeadInfo.getResultParams());
        info.addMsgs(info2.getMsgList());
        return info;
    }

    /**
     * Parses a JSON array of condition parameters and validates the resulting list.
     */
    public static RuleValidateInfo
        validDecisionTableConditionParams(final String conditionParamsJson) {
        final List<DecisionConditionParamInfo> conditionParams = SerializationUtils.fromJsonStringToList(
            conditionParamsJson, DecisionConditionParamInfo.class);
        return validDecisionTableConditionParams(conditionParams);
    }

    /**
     * A null or empty list yields the single "configure condition params" message. Otherwise each
     * entry is checked independently for a name and for an operator, so one entry can add two
     * messages.
     */
    public static RuleValidateInfo validDecisionTableConditionParams(
        final List<DecisionConditionParamInfo> conditionParams) {
        final RuleValidateInfo info = new RuleValidateInfo();
        if (conditionParams != null && !conditionParams.isEmpty()) {
            for (int i = 0; i < conditionParams.size(); ++i) {
                final DecisionConditionParamInfo conditionParamInfo = conditionParams.get(i);
                if (StringUtils.isEmpty(conditionParamInfo.getName())) {
                    // The message shows the entry's own getIndex(), not the loop position. An
                    // entry whose index is 3 is reported as the third parameter wherever it sits
                    // in the list.
                    info.addMsg(String.format(
                        ResManager.loadKDString("请配置第%s个条件参数名称",
                            "RuleValidateUtil_decisionTable_headCondition_1", "bos-ext-hr", new Object[0]),
                        conditionParamInfo.getIndex()));
                }
                // A null opt map short-circuits before get("value") is called. The map counts as
                // configured only if its "value" entry is non-empty.
                if (null == conditionParamInfo.getOpt()
                    || StringUtils.isEmpty((CharSequence)conditionParamInfo.getOpt().get("value"))) {
                    info.addMsg(String.format(
                        ResManager.loadKDString("请配置第%s个条件参数比较符",
                            "RuleValidateUtil_decisionTable_headCondition_2", "bos-ext-hr", new Object[0]),
                        conditionParamInfo.getIndex()));
                }
            }
        }
        else {
            // Reported instead of any per-entry messages, because there is nothing to iterate.
            info.addMsg(ResManager.loadKDString("请配置条件参数", "RuleValidateUtil_decisionTable_headCondition_0",
                "bos-ext-hr", new Object[0]));
        }
        return info;
    }

    /**
     * Parses a JSON array of result parameters and validates the resulting list.
     */
    public static RuleValidateInfo
        validDecisionTableResultParams(final String resultParamsJson) {
        final List<DecisionParamInfo> resultParams =
            SerializationUtils.fromJsonStringToList(resultParamsJson, DecisionParamInfo.class);
        return validDecisionTableResultParams(resultParams);
    }

    /**
     * Same shape as the condition-parameter check, but only the name is required; result
     * parameters have no operator.
     */
    public static RuleValidateInfo
        validDecisionTableResultParams(final List<DecisionParamInfo> resultParams) {
        final RuleValidateInfo info = new RuleValidateInfo();
        if (resultParams != null && !resultParams.isEmpty()) {
            for (int i = 0; i < resultParams.size(); ++i) {
                final DecisionParamInfo resultParamInfo = resultParams.get(i);
                if (StringUtils.isEmpty(resultParamInfo.getName())) {
                    // As with conditions, the position comes from getIndex() on the entry.
                    info.addMsg(String.format(
                        ResManager.loadKDString("请配置第%s个条件结果名称",
                            "RuleValidateUtil_decisionTable_headResult_1", "bos-ext-hr", new Object[0]),
                        resultParamInfo.getIndex()));
                }
            }
        }
        else {
            info.addMsg(ResManager.loadKDString("请配置条件结果", "RuleValidateUtil_decisionTable_headResult_0",
                "bos-ext-hr", new Object[0]));
        }
        return info;
    }

    /**
     * Parses a JSON array of table rows and validates each row.
     */
    public static RuleValidateInfo
        validDecisionTableBody(final String decisionTableBodyJson) {
        final List<DecisionTableBodyInfo> decisionTableBodyList = SerializationUtils.fromJsonStringToList(
            decisionTableBodyJson, DecisionTableBodyInfo.class);
        return validDecisionTableBody(decisionTableBodyList);
    }

    /**
     * The list must be non-null, because size() is called directly; an empty list produces no
     * messages. Each row is reported 1-based (row i is shown as i + 1) and gets an independent
     * condition phase and result phase, so a row can receive both a condition and a result
     * message.
     */
    public static RuleValidateInfo
        validDecisionTableBody(final List<DecisionTableBodyInfo> decisionTableBodyList) {
        final RuleValidateInfo info = new RuleValidateInfo();
        for (int i = 0; i < decisionTableBodyList.size(); ++i) {
            // These flags are reset for every row, so one row's filled cells never satisfy another
            // row.
            boolean hasCondition = false;
            boolean hasResult = false;
            // Maps each condition column to its cell attributes ("value", "type", "opt",
            // "isMinOrgFirst", "displayCondition"); only the values are examined, not the column
            // keys.
            final Map<String, Map<String, String>> conditionValue =
                decisionTableBodyList.get(i).getConditionValue();
            if (conditionValue != null && !conditionValue.isEmpty()) {
                for (final Map<String, String> value : conditionValue.values()) {
                    // trim leaves null as null, so both missing and whitespace-only values fail
                    // the emptiness checks below.
                    final String valueStr = trim(value.get("value"));
                    // A cell flagged isMinOrgFirst must have a value. Its message is specific to
                    // the cell, and hasCondition is set so the generic "configure this row's
                    // condition" message is not added as well.
                    if (Boolean.parseBoolean(value.get("isMinOrgFirst")) && StringUtils.isEmpty(valueStr)) {
                        info.addMsg(String.format(
                            ResManager.loadKDString("第%1$s个规则条件(%2$s)不能为空",
                                "RuleValidateUtil_decisionTable_bodyCondition_4", "bos-ext-hr",
                                new Object[0]),
                            i + 1, value.get("displayCondition")));
                        hasCondition = true;
                    }
                    // Any non-empty cell means the row has a condition; numeric columns also get
                    // format, decimal and range checks.
                    if (StringUtils.isNotEmpty(valueStr)) {
                        hasCondition = true;
                        if (ParamTypeEnum.NUMBER.getValue().equals(value.get("type"))) {
                            // displayCondition becomes the %2$s title in the number messages; the
                            // row position is %1$s.
                            validNumber(info, valueStr, "decisionTableCondition", i + 1, value.get("displayCondition"));
                        }
                    }
                    else {
                        // Once some cell has marked the row as configured, later empty cells are
                        // skipped, so the assignment below never turns true back into false.
                        if (hasCondition) {
                            continue;
                        }
                        // An empty cell still counts when its operator needs no value. For
                        // example, opt "is_null" makes isNeedValue false and hasCondition true,
                        // while a null opt makes isNeedValue true and leaves hasCondition false.
                        hasCondition = !isNeedValue(value.get("opt"));
                    }
                }
                // Reached when every cell is empty and each operator still requires a value.
                if (!hasCondition) {
                    info.addMsg(String.format(
                        ResManager.loadKDString("请配置第%s个规则的条件", "RuleValidateUtil_decisionTable_bodyCondition_0",
                            "bos-ext-hr", new Object[0]),
                        i + 1));
                }
            }
            else {
                // Same message as above, for a row with no condition map at all.
                info.addMsg(String.format(
                    ResManager.loadKDString("请配置第%s个规则的条件", "RuleValidateUtil_decisionTable_bodyCondition_0",
                        "bos-ext-hr", new Object[0]),
                    i + 1));
            }
            // Result cells have no operator exemption, so at least one must hold a non-empty
            // value.
            final Map<String, Map<String, String>> resultValue =
                decisionTableBodyList.get(i).getResultValue();
            if (resultValue != null && !resultValue.isEmpty()) {
                for (final Map<String, String> value : resultValue.values()) {
                    final String valueStr = trim(value.get("value"));
                    if (StringUtils.isNotEmpty(valueStr)) {
                        hasResult = true;
                        if (ParamTypeEnum.NUMBER.getValue().equals(value.get("type"))) {
                            // Number errors here use the result wording, with the column's
                            // displayCondition as the title.
                            validNumber(info, valueStr, "decisionTableResult", i + 1,
                                value.get("displayCondition"));
                        }
                    }
                }
                // Every result cell is empty or blank.
                if (!hasResult) {
                    info.addMsg(String.format(
                        ResManager.loadKDString("请配置第%s个规则的结果。", "RuleValidateUtil_decisionTable_bodyResult_0",
                            "bos-ext-hr", new Object[0]),
                        i + 1));
                }
            }
            else {
                // Same message as above, for a row whose result map is null or empty.
                info.addMsg(String.format(
                    ResManager.loadKDString("请配置第%s个规则的结果。", "RuleValidateUtil_decisionTable_bodyResult_0",
                        "bos-ext-hr", new Object[0]),
                    i + 1));
            }
        }
        return info;
    }

    /**
     * Checks special-list (roster) conditions. Every entry needs a parameter and a value, and each
     * missing part is reported separately.
     */
    public static RuleValidateInfo validRosterCondition(final String conditionJson) {
        final RuleValidateInfo info = new RuleValidateInfo();
        // An empty string returns at once, before deserialization is attempted.
        if (StringUtils.isEmpty(conditionJson)) {
            info.addMsg(ResManager.loadKDString("请配置特殊名单条件", "RuleValidateUtil_roster_condition_0",
                "bos-ext-hr", new Object[0]));
            return info;
        }
        final RuleRosterConditionInfo ruleConditionInfo = SerializationUtils
            .fromJsonString(conditionJson, RuleRosterConditionInfo.class);
        final List<RosterInfo> conditionList = ruleConditionInfo.getRosterList();
        // The roster list is used without a null check, so the parsed object is expected to supply
        // a list, possibly an empty one.
        if (conditionList.isEmpty()) {
            info.addMsg(ResManager.loadKDString("请配置特殊名单条件", "RuleValidateUtil_roster_condition_0",
                "bos-ext-hr", new Object[0]));
        }
        else {
            for (final RosterInfo conditionInfo : conditionList) {
                if (StringUtils.isEmpty(conditionInfo.getParam())) {
                    // getIndex() is zero-based here: index 0 is shown as position 1.
                    info.addMsg(String.format(
                        ResManager.loadKDString("请配置特殊名单第%s个条件的参数。",
                            "RuleValidateUtil_roster_condition_1", "bos-ext-hr", new Object[0]),
                        conditionInfo.getIndex() + 1));
                }
                // The value is trimmed first, so a value of only spaces is reported as missing.
                if (StringUtils.isEmpty(trim(conditionInfo.getValue()))) {
                    info.addMsg(String.format(
                        ResManager.loadKDString("请配置特殊名单第%s个条件的值。",
                            "RuleValidateUtil_roster_condition_2", "bos-ext-hr", new Object[0]),
                        conditionInfo.getIndex() + 1));
                }
            }
        }
        return info;
    }

    /**
     * Rule results use the "ruleResult" wording in every message validResult produces.
     */
    public static RuleValidateInfo validRuleResult(final String resultJson) {
        return validResult(resultJson, "ruleResult");
    }

    /**
     * Default results use the "defaultResult" wording.
     */
    public static RuleValidateInfo validDefaultResult(final String resultJson) {
        return validResult(resultJson, "defaultResult");
    }

    /**
     * Special-list results use the "rosterResult" wording.
     */
    public static RuleValidateInfo validRosterResult(final String resultJson) {
        return validResult(resultJson, "rosterResult");
    }

    /**
     * Validates a JSON result list. key picks the wording of every message and must be non-null,
     * because it is switched on as a String. Positions in the messages are 1-based loop positions.
     */
    public static RuleValidateInfo validResult(final String resultJson, final String key) {
        final RuleValidateInfo info = new RuleValidateInfo();
        if (StringUtils.isEmpty(resultJson)) {
            // An empty JSON string produces only this message; nothing is parsed.
            info.addMsg(getResultMsg(key));
        }
        else {
            final RuleResultInfo ruleResultInfo = SerializationUtils
                .fromJsonString(resultJson, RuleResultInfo.class);
            final List<ResultInfo> resultList = ruleResultInfo.getResultList();
            // An empty list adds the message, and the loop below then has nothing to do.
            if (resultList.isEmpty()) {
                info.addMsg(getResultMsg(key));
            }
            final int length = resultList.size();
            // Keeps parameters already seen, in order, so that duplicates can be detected.
            final List<String> paramList = Lists.newArrayListWithCapacity(length);
            for (int i = 0; i < length; ++i) {
                final ResultInfo resultInfo = resultList.get(i);
                final String param = resultInfo.getParam();
                if (StringUtils.isEmpty(param)) {
                    // The template from getResultParamMsg carries a %s that is filled with the
                    // position.
                    info.addMsg(String.format(getResultParamMsg(key), i + 1));
                }
                // Only later occurrences are reported. For params a, b, a, position 3 is flagged
                // as repeated and the first "a" is not. A missing param is also stored, so a
                // second missing param is reported both as missing and as repeated.
                if (paramList.contains(param)) {
                    info.addMsg(String.format(getResultParamRepeatMsg(key), i + 1));
                }
                else {
                    paramList.add(param);
                }
                // The value is trimmed before the emptiness check and before any number check.
                final String value = trim(resultInfo.getValue());
                if (StringUtils.isEmpty(value)) {
                    info.addMsg(String.format(getResultValueMsg(key), i + 1));
                }
                else if ("2".equals(resultInfo.getValueType())
                    && ParamTypeEnum.NUMBER.getValue().equals(resultInfo.getParamType())) {
                    // The number check runs only when the value type is the literal "2" and the
                    // parameter type is NUMBER. The title is null, because the result-key number
                    // messages use only the position.
                    validNumber(info, value, key, i + 1, null);
                }
            }
        }
        return info;
    }

    /**
     * Condition messages come first, then result, then else, all accumulated on the object
     * returned by validCondition.
     */
    public static RuleValidateInfo validTarget(final String conditionJson, final String returnType,
        final String resultJson, final String elseJson) {
        final RuleValidateInfo info = validCondition(conditionJson);
        info.addMsgs(validTargetResult(returnType, resultJson).getMsgList());
        info.addMsgs(validTargetElse(returnType, elseJson).getMsgList());
        return info;
    }

    /**
     * The trimmed argument is treated directly as the value, with no JSON parsing. It is checked
     * as a number only when returnType equals NUMBER's value.
     */
    public static RuleValidateInfo validTargetResult(final String returnType, final String resultJson) {
        final RuleValidateInfo info = new RuleValidateInfo();
        final String value = trim(resultJson);
        if (StringUtils.isEmpty(value)) {
            info.addMsg(ResManager.loadKDString("请配置结果部分", "RuleValidateUtil_target_result_0",
                "bos-ext-hr", new Object[0]));
        }
        else if (ParamTypeEnum.NUMBER.getValue().equals(returnType)) {
            // Index 0 and a null title are passed because the targetResult messages take no
            // placeholders.
            validNumber(info, value, "targetResult", 0, null);
        }
        return info;
    }

    /**
     * Mirrors validTargetResult for the "else" branch, with its own messages.
     */
    public static RuleValidateInfo validTargetElse(final String returnType, final String elseJson) {
        final RuleValidateInfo info = new RuleValidateInfo();
        final String value = trim(elseJson);
        if (StringUtils.isEmpty(value)) {
            info.addMsg(ResManager.loadKDString("请配置否则部分", "RuleValidateUtil_target_else_0",
                "bos-ext-hr", new Object[0]));
        }
        else if (ParamTypeEnum.NUMBER.getValue().equals(returnType)) {
            // As for the result, the targetElse messages take no placeholders.
            validNumber(info, value, "targetElse", 0, null);
        }
        return info;
    }

    /**
     * Missing conditions count as an error here, because ignoreEmpty is false.
     */
    public static RuleValidateInfo validCondition(final String conditionJson) {
        return validCondition(conditionJson, false);
    }

    /**
     * Checks a rule's conditions and then its logic expression. Blank JSON or an empty condition
     * list returns early, with a message unless ignoreEmpty is set; in that case the expression is
     * not checked at all.
     */
    public static RuleValidateInfo validCondition(final String conditionJson, final boolean ignoreEmpty) {
        final RuleValidateInfo info = new RuleValidateInfo();
        // isDecisionSetConditionEmpty parses the JSON itself, so non-blank input is deserialized
        // twice.
        if (isDecisionSetConditionEmpty(conditionJson)) {
            if (!ignoreEmpty) {
                info.addMsg(ResManager.loadKDString("请配置条件部分", "RuleValidateUtil_condition_0",
                    "bos-ext-hr", new Object[0]));
            }
            return info;
        }
        final RuleConditionInfo ruleConditionInfo =
            SerializationUtils.fromJsonString(conditionJson, RuleConditionInfo.class);
        // Conditions are identified by getName() in the messages, not by position.
        final List<ConditionInfo> conditionList = ruleConditionInfo.getConditionList();
        // Each condition is checked for a parameter, an operator and, when the operator needs one,
        // a value type and a value.
        for (final ConditionInfo conditionInfo : conditionList) {
            if (StringUtils.isEmpty(conditionInfo.getParam())) {
                info.addMsg(String.format(ResManager.loadKDString("请配置条件%s的参数",
                    "RuleValidateUtil_condition_1", "bos-ext-hr", new Object[0]), conditionInfo.getName()));
            }
            final String operators = conditionInfo.getOperators();
            if (StringUtils.isEmpty(operators)) {
                info.addMsg(String.format(
                    ResManager.loadKDString("请配置条件%s的比较符。", "RuleValidateUtil_condition_2",
                        "bos-ext-hr", new Object[0]),
                    conditionInfo.getName()));
            }
            // An empty operator makes isNeedValue return true, so a condition missing its operator
            // is also checked for value type and value.
            if (isNeedValue(operators)) {
                // A value type that is empty or the literal "0" is reported as unset.
                if (StringUtils.isEmpty(conditionInfo.getValueType())
                    || "0".equals(conditionInfo.getValueType())) {
                    info.addMsg(String.format(
                        ResManager.loadKDString("请配置条件%s的值类型。", "RuleValidateUtil_condition_3",
                            "bos-ext-hr", new Object[0]),
                        conditionInfo.getName()));
                }
                final String value = trim(conditionInfo.getValue());
                if (StringUtils.isEmpty(value)) {
                    info.addMsg(String.format(ResManager.loadKDString("请配置条件%s的值",
                        "RuleValidateUtil_condition_4", "bos-ext-hr", new Object[0]), conditionInfo.getName()));
                }
                else {
                    // Non-numeric conditions skip only the number check; validExpression still
                    // runs after the loop.
                    if (!"2".equals(conditionInfo.getValueType())
                        || !ParamTypeEnum.NUMBER.getValue().equals(conditionInfo.getParamType())) {
                        continue;
                    }
                    // The condition name fills the %s of the ruleCondition number messages; index
                    // 0 is unused by that wording.
                    validNumber(info, value, "ruleCondition", 0, conditionInfo.getName());
                }
            }
        }
        // The expression is checked after every condition, so its messages follow all the
        // per-condition ones.
        validExpression(ruleConditionInfo, info);
        return info;
    }

    /**
     * Checks rule-test inputs, given as a JSON array of maps. Only entries whose "type" equals
     * NUMBER's value and that hold a non-empty value are checked; everything else passes silently.
     */
    public static RuleValidateInfo validRuleTestCondition(final String conditionJson) {
        final RuleValidateInfo info = new RuleValidateInfo();
        final List<Map<String, Object>> paramList =
            SerializationUtils.fromJsonStringToList(conditionJson, Map.class);
        for (int i = 0; i < paramList.size(); ++i) {
            final Map<String, Object> map = paramList.get(i);
            if (ParamTypeEnum.NUMBER.getValue().equals(map.get("type"))) {
                if (null != map.get("value") && StringUtils.isNotEmpty(map.get("value").toString())) {
                    // The position is 1-based in the array, and the empty title is unused by the
                    // ruleTest wording.
                    validNumber(info, map.get("value").toString(), "ruleTest", i + 1, "");
                }
            }
        }
        return info;
    }

    /**
     * Checks the condition logic expression in two passes: a grammar match on the text with spaces
     * removed, then a token scan over the space-separated original. The expression string and the
     * express list must be non-null.
     */
    protected static void validExpression(final RuleConditionInfo ruleConditionInfo,
        final RuleValidateInfo info) {
        final List<ConditionExpressInfo> expressList = ruleConditionInfo.getConditionExpressList();
        // Holds the names of the defined condition expressions, which condition tokens are looked
        // up against.
        final Set<String> expressNameList =
            expressList.stream().map(ConditionExpressInfo::getName)
                .collect(Collectors.toSet());
        final String expressStr = ruleConditionInfo.getConditionExpressStr();
        // Accepts tokens of T followed by digits, each optionally wrapped in parentheses and
        // joined by "and" or "or". For example, "(T01 and T02) or T03" becomes "(T01andT02)orT03"
        // and matches. The grammar does not balance parentheses, which is why they are counted
        // below.
        final String pattern = "^\\(*T[0-9]+\\)*((and|or)\\(*T[0-9]+\\)*)*$";
        if (!Pattern.matches(pattern, expressStr.replaceAll(" ", ""))) {
            info.addMsg(ResManager.loadKDString("条件逻辑表达式配置错误。",
                "RuleValidateUtil_condition_7", "bos-ext-hr", new Object[0]));
        }
        // Splitting on single spaces means operands and parentheses must be separated by spaces.
        // "(T01" stays one token and is reported as an invalid character even though the grammar
        // above accepts it.
        final String[] str = expressStr.split(" ");
        int leftBracket = 0;
        int rightBracket = 0;
        for (final String s : str) {
            // Empty tokens, which come from repeated spaces, and the joiners are ignored.
            if (StringUtils.isEmpty(s) || "and".equals(s) || "or".equals(s)) {
                continue;
            }
            if ("(".equals(s)) {
                ++leftBracket;
            }
            else if (")".equals(s)) {
                ++rightBracket;
            }
            else if (Pattern.matches("^T\\d{2,}$", s)) {
                if (expressNameList.contains(s)) {
                    continue;
                }
                info.addMsg(String.format(
                    ResManager.loadKDString("获取条件%s失败，请删除后重新配置。",
                        "RuleValidateUtil_condition_8", "bos-ext-hr", new Object[0]),
                    s));
            }
            else {
                info.addMsg(String.format(
                    ResManager.loadKDString("条件逻辑表达式中存在无效字符%s。",
                        "RuleValidateUtil_condition_9", "bos-ext-hr", new Object[0]),
                    s));
            }
        }
        // Only the totals are compared, so the count check alone does not enforce order.
        if (leftBracket != rightBracket) {
            info.addMsg(ResManager.loadKDString("条件逻辑表达式的括号个数不匹配。",
                "RuleValidateUtil_condition_10", "bos-ext-hr", new Object[0]));
        }
    }

    /**
     * Any text the BigDecimal constructor accepts counts as numeric, including "+3", ".5" and
     * "1e5". Any exception, including the NullPointerException thrown for null, yields false.
     */
    public static boolean isNumeric(final String str) {
        try {
            new BigDecimal(str);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Adds at most one message per rule, in order: not numeric (after which nothing else runs),
     * more than 10 decimal places, and outside the range of a long. The decimal and range messages
     * can both be added for the same value.
     */
    protected static void validNumber(final RuleValidateInfo info, final String number, final String key,
        final int index, final String title) {
        final String numberTypeMsg = getNumberTypeMsg(key, index, title);
        if (!isNumeric(number)) {
            info.addMsg(numberTypeMsg);
            return;
        }
        // Messages are built before their checks, so one message text is formatted for every check
        // reached, whether or not it is used.
        final String numberDecimalPlacesMsg = getNumberDecimalPlacesMsg(key, index, title);
        // at most 10 digits after the decimal point
        if (number.contains(".") && number.length() - number.indexOf(46) > 11) {
            // indexOf(46) finds '.', 46 being its char code. For "1.12345678901" the length is 13
            // and the dot is at 1, giving 12 > 11 (11 decimals), so this message is added.
            // "1.1234567890" gives 11 and passes.
            info.addMsg(numberDecimalPlacesMsg);
        }
        final String numberScopeMsg = getNumberScopeMsg(key, index, title);
        // Parsing cannot fail here, because isNumeric has already accepted the same string.
        final BigDecimal num = new BigDecimal(number);
        // Values are compared as BigDecimal, so fractions are allowed inside the range.
        // "9223372036854775808" is one above Long.MAX_VALUE and is reported.
        if (num.compareTo(new BigDecimal(Long.MIN_VALUE)) < 0
            || num.compareTo(new BigDecimal(Long.MAX_VALUE)) > 0) {
            info.addMsg(numberScopeMsg);
        }
    }

    /**
     * Picks the "must be a number" wording for the context key. Some keys use index, title or
     * both, and others use neither; an unlisted key falls to the generic default.
     */
    private static String getNumberTypeMsg(final String key, final int index, final String title) {
        switch (key) {
            case "decisionTableCondition": {
                return String.format(ResManager.loadKDString("第%1$s个规则条件(%2$s)的值必须是数字。",
                    "RuleValidateUtil_decisionTable_bodyCondition_1", "bos-ext-hr", new Object[0]),
                    index, title);
            }
            case "decisionTableResult": {
                return String.format(ResManager.loadKDString("第%1$s个规则结果(%2$s)的值必须是数字。",
                    "RuleValidateUtil_decisionTable_bodyResult_1", "bos-ext-hr", new Object[0]),
                    index, title);
            }
            case "rosterResult": {
                return String.format(ResManager.loadKDString("第%s条特殊名单结果的值必须是数字",
                    "RuleValidateUtil_rosterResult_4", "bos-ext-hr", new Object[0]), index);
            }
            case "ruleResult": {
                return String.format(ResManager.loadKDString("第%s条规则结果的值必须是数字。",
                    "RuleValidateUtil_ruleResult_4", "bos-ext-hr", new Object[0]), index);
            }
            case "defaultResult": {
                return String.format(ResManager.loadKDString("第%s条默认结果的值必须是数字",
                    "RuleValidateUtil_defaultResult_4", "bos-ext-hr", new Object[0]), index);
            }
            case "targetResult": {
                return ResManager.loadKDString("结果的值必须是数字", "RuleValidateUtil_target_result_1",
                    "bos-ext-hr", new Object[0]);
            }
            case "targetElse": {
                return ResManager.loadKDString("否则的值必须是数字", "RuleValidateUtil_target_else_1",
                    "bos-ext-hr", new Object[0]);
            }
            case "ruleCondition": {
                return String.format(ResManager.loadKDString("条件%s的值必须是数字。",
                    "RuleValidateUtil_condition_5", "bos-ext-hr", new Object[0]), title);
            }
            case "ruleTest": {
                return String.format(ResManager.loadKDString("第%s个规则条件的值必须是数字",
                    "RuleValidateUtil_ruleTest_1", "bos-ext-hr", new Object[0]), index);
            }
            default: {
                return ResManager.loadKDString("值必须是数字", "RuleValidateUtil_number_0", "bos-ext-hr",
                    new Object[0]);
            }
        }
    }

    /**
     * Same key layout as getNumberTypeMsg, for the 10-decimal-place limit enforced in validNumber.
     */
    private static String getNumberDecimalPlacesMsg(final String key, final int index, final String title) {
        switch (key) {
            case "decisionTableCondition": {
                return String.format(ResManager.loadKDString("第%1$s个规则条件(%2$s)的值的小数位数最多10位。",
                    "RuleValidateUtil_decisionTable_bodyCondition_2", "bos-ext-hr", new Object[0]),
                    index, title);
            }
            case "decisionTableResult": {
                return String.format(ResManager.loadKDString("第%1$s个规则结果(%2$s)的值的小数位数最多10位。",
                    "RuleValidateUtil_decisionTable_bodyResult_2", "bos-ext-hr", new Object[0]),
                    index, title);
            }
            case "rosterResult": {
                return String.format(ResManager.loadKDString("第%s条特殊名单结果的值的小数位数最多10位。",
                    "RuleValidateUtil_rosterResult_5", "bos-ext-hr", new Object[0]), index);
            }
            case "ruleResult": {
                return String.format(ResManager.loadKDString("第%s条规则结果的值的小数位数最多10位。",
                    "RuleValidateUtil_ruleResult_5", "bos-ext-hr", new Object[0]), index);
            }
            case "defaultResult": {
                return String.format(ResManager.loadKDString("第%s条默认结果的值的小数位数最多10位。",
                    "RuleValidateUtil_defaultResult_5", "bos-ext-hr", new Object[0]), index);
            }
            case "targetResult": {
                return ResManager.loadKDString("结果的值的小数位数最多10位。",
                    "RuleValidateUtil_target_result_2", "bos-ext-hr", new Object[0]);
            }
            case "targetElse": {
                return ResManager.loadKDString("否则的值的小数位数最多10位。",
                    "RuleValidateUtil_target_else_2", "bos-ext-hr", new Object[0]);
            }
            case "ruleCondition": {
                return String.format(ResManager.loadKDString("条件%s的值的小数位数最多10位。",
                    "RuleValidateUtil_condition_6", "bos-ext-hr", new Object[0]), title);
            }
            case "ruleTest": {
                return String.format(ResManager.loadKDString("第%s个规则条件的值的小数位数最多10位。",
                    "RuleValidateUtil_ruleTest_3", "bos-ext-hr", new Object[0]), index);
            }
            default: {
                return ResManager.loadKDString("值的小数位数最多10位。", "RuleValidateUtil_decimalPlaces_0",
                    "bos-ext-hr", new Object[0]);
            }
        }
    }

    /**
     * The bounds written into these texts are Long.MIN_VALUE and Long.MAX_VALUE, matching the
     * comparison in validNumber; the two must change together.
     */
    private static String getNumberScopeMsg(final String key, final int index, final String title) {
        switch (key) {
            case "decisionTableCondition": {
                return String.format(
                    ResManager.loadKDString(
                        "第%1$s个规则条件(%2$s)的值范围必须位于-9223372036854775808 ~ 9223372036854775807之间。",
                        "RuleValidateUtil_decisionTable_bodyCondition_3", "bos-ext-hr", new Object[0]),
                    index, title);
            }
            case "decisionTableResult": {
                return String.format(
                    ResManager.loadKDString(
                        "第%1$s个规则结果(%2$s)的值范围必须位于-9223372036854775808 ~ 9223372036854775807之间。",
                        "RuleValidateUtil_decisionTable_bodyResult_3", "bos-ext-hr", new Object[0]),
                    index, title);
            }
            case "rosterResult": {
                return String.format(
                    ResManager.loadKDString(
                        "第%s条特殊名单结果的值范围必须位于-9223372036854775808 ~ 9223372036854775807之间。",
                        "RuleValidateUtil_rosterResult_6", "bos-ext-hr", new Object[0]),
                    index);
            }
            case "ruleResult": {
                return String.format(
                    ResManager.loadKDString(
                        "第%s条规则结果的值范围必须位于-9223372036854775808 ~ 9223372036854775807之间。",
                        "RuleValidateUtil_ruleResult_6", "bos-ext-hr", new Object[0]),
                    index);
            }
            case "defaultResult": {
                return String.format(
                    ResManager.loadKDString(
                        "第%s条默认结果的值范围必须位于-9223372036854775808 ~ 9223372036854775807之间。",
                        "RuleValidateUtil_defaultResult_6", "bos-ext-hr", new Object[0]),
                    index);
            }
            case "targetResult": {
                return ResManager.loadKDString(
                    "结果的值范围必须位于-9223372036854775808 ~ 9223372036854775807之间。",
                    "RuleValidateUtil_target_result_3", "bos-ext-hr", new Object[0]);
            }
            case "targetElse": {
                return ResManager.loadKDString(
                    "否则的值范围必须位于-9223372036854775808 ~ 9223372036854775807之间。",
                    "RuleValidateUtil_target_else_3", "bos-ext-hr", new Object[0]);
            }
            case "ruleCondition": {
                return String.format(
                    ResManager.loadKDString(
                        "条件%s的值范围必须位于-9223372036854775808 ~ 9223372036854775807之间。",
                        "RuleValidateUtil_condition_11", "bos-ext-hr", new Object[0]),
                    title);
            }
            case "ruleTest": {
                return String.format(ResManager.loadKDString(
                    "第%s个规则条件的值范围必须位于-9223372036854775808 ~ 9223372036854775807之间。",
                    "RuleValidateUtil_ruleTest_2", "bos-ext-hr", new Object[0]), index);
            }
            default: {
                return ResManager.loadKDString(
                    "值范围必须位于-9223372036854775808 ~ 9223372036854775807之间。",
                    "RuleValidateUtil_numberScope_0", "bos-ext-hr", new Object[0]);
            }
        }
    }

    /**
     * Whole-result message used when nothing is configured. It has no placeholder, unlike the
     * per-entry templates below.
     */
    private static String getResultMsg(final String key) {
        switch (key) {
            case "ruleResult": {
                return ResManager.loadKDString("请配置规则结果", "RuleValidateUtil_ruleResult_0", "bos-ext-hr",
                    new Object[0]);
            }
            case "defaultResult": {
                return ResManager.loadKDString("请配置默认结果", "RuleValidateUtil_defaultResult_0",
                    "bos-ext-hr", new Object[0]);
            }
            case "rosterResult": {
                return ResManager.loadKDString("请配置特殊名单结果", "RuleValidateUtil_rosterResult_0",
                    "bos-ext-hr", new Object[0]);
            }
            default: {
                return ResManager.loadKDString("请配置结果", "RuleValidateUtil_result_0", "bos-ext-hr",
                    new Object[0]);
            }
        }
    }

    /**
     * Returns an unformatted template; validResult fills its %s with the 1-based position.
     */
    private static String getResultParamMsg(final String key) {
        switch (key) {
            case "ruleResult": {
                return ResManager.loadKDString("请配置第%s条规则结果的参数", "RuleValidateUtil_ruleResult_1",
                    "bos-ext-hr", new Object[0]);
            }
            case "defaultResult": {
                return ResManager.loadKDString("请配置第%s条默认结果的参数。",
                    "RuleValidateUtil_defaultResult_1", "bos-ext-hr", new Object[0]);
            }
            case "rosterResult": {
                return ResManager.loadKDString("请配置第%s条特殊名单结果的参数", "RuleValidateUtil_rosterResult_1",
                    "bos-ext-hr", new Object[0]);
            }
            default: {
                return ResManager.loadKDString("请配置第%s条结果的参数。", "RuleValidateUtil_result_1",
                    "bos-ext-hr", new Object[0]);
            }
        }
    }

    /**
     * Template for a repeated parameter; the position filled in is that of the later occurrence.
     */
    private static String getResultParamRepeatMsg(final String key) {
        switch (key) {
            case "ruleResult": {
                return ResManager.loadKDString("第%s条规则结果的参数重复", "RuleValidateUtil_ruleResult_2",
                    "bos-ext-hr", new Object[0]);
            }
            case "defaultResult": {
                return ResManager.loadKDString("第%s条默认结果的参数重复。",
                    "RuleValidateUtil_defaultResult_2", "bos-ext-hr", new Object[0]);
            }
            case "rosterResult": {
                return ResManager.loadKDString("第%s条特殊名单结果的参数重复", "RuleValidateUtil_rosterResult_2",
                    "bos-ext-hr", new Object[0]);
            }
            default: {
                return ResManager.loadKDString("第%s条结果的参数重复。", "RuleValidateUtil_result_2", "bos-ext-hr",
                    new Object[0]);
            }
        }
    }

    /**
     * Template for a missing value. A value of only whitespace also triggers it, because
     * validResult trims first.
     */
    private static String getResultValueMsg(final String key) {
        switch (key) {
            case "ruleResult": {
                return ResManager.loadKDString("请配置第%s条规则结果的值。", "RuleValidateUtil_ruleResult_3",
                    "bos-ext-hr", new Object[0]);
            }
            case "defaultResult": {
                return ResManager.loadKDString("请配置第%s条默认结果的值", "RuleValidateUtil_defaultResult_3",
                    "bos-ext-hr", new Object[0]);
            }
            case "rosterResult": {
                return ResManager.loadKDString("请配置第%s条特殊名单结果的值", "RuleValidateUtil_rosterResult_3",
                    "bos-ext-hr", new Object[0]);
            }
            default: {
                return ResManager.loadKDString("请配置第%s条结果的值", "RuleValidateUtil_result_3",
                    "bos-ext-hr", new Object[0]);
            }
        }
    }

    /**
     * Null and empty strings are returned unchanged and others are trimmed, so callers can pass
     * the result straight to StringUtils.isEmpty.
     */
    protected static String trim(final String str) {
        return StringUtils.isNotEmpty(str) ? str.trim() : str;
    }

    /**
     * Returns false only for a non-empty operator that fully matches one of the patterns, such as
     * "is_null" or "is_not_null". A null or empty operator needs a value.
     */
    public static boolean isNeedValue(final String opt) {
        for (final String pattern : patterns) {
            if (StringUtils.isNotEmpty(opt) && Pattern.matches(pattern, opt)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Blank input returns true without parsing. Otherwise the JSON is parsed, and the condition
     * list is expected to be non-null.
     */
    public static boolean isDecisionSetConditionEmpty(final String condition) {
        if (StringUtils.isEmpty(condition)) {
            return true;
        }
        final RuleConditionInfo ruleConditionInfo =
            SerializationUtils.fromJsonString(condition, RuleConditionInfo.class);
        return ruleConditionInfo.getConditionList().isEmpty();
    }
}
