/*
 * Builds, on each call, the table of operators the client may choose per parameter type: each type
 * maps to a list of value and text pairs, the text loaded in the current language. The four fixed
 * arrays decide which operators a type gets, operators turns an array into pairs, and text picks
 * each label.
 */
package kd.bos.ext.hr.ruleengine.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.hr.ruleengine.enums.ParamTypeEnum;

/**
 * The comparison operators the client offers per parameter type.
 */
public class TypeOperatorsUtil {

    private static final String[] EQUAL = {"=", "!="};

    private static final String[] COMPARE = {"=", "!=", ">", ">=", "<", "<=", "is_null", "is_not_null"};

    private static final String[] IN = {"=", "!=", "in", "not_in", "is_null", "is_not_null"};

    private static final String[] TEXT = {"=", "!=", "in", "not_in", "is_null", "is_not_null", "like"};

    /**
     * Only six types get an entry; enum and dynamic object share one set, number and date another,
     * and a type such as basedata or any mul_ type finds no key.
     */
    public static Map<String, List<Map<String, String>>> getComparisonOperatorsMap() {
        // Linked so the types reach the client in the order they are put.
        Map<String, List<Map<String, String>>> map = new LinkedHashMap<>();
        map.put(ParamTypeEnum.STRING.getValue(), operators(TEXT));
        map.put(ParamTypeEnum.NUMBER.getValue(), operators(COMPARE));
        map.put(ParamTypeEnum.DATE.getValue(), operators(COMPARE));
        // Boolean gives two pairs: value "=" with its label, then value "!=" with its label.
        map.put(ParamTypeEnum.BOOLEAN.getValue(), operators(EQUAL));
        map.put(ParamTypeEnum.ENUM.getValue(), operators(IN));
        map.put(ParamTypeEnum.DYNAMICOBJECT.getValue(), operators(IN));
        return map;
    }

    private static List<Map<String, String>> operators(String[] values) {
        List<Map<String, String>> list = new ArrayList<>();
        for (String value : values) {
            // Linked so each pair keeps value before text.
            Map<String, String> operator = new LinkedHashMap<>();
            operator.put("value", value);
            operator.put("text", text(value));
            list.add(operator);
        }
        return list;
    }

    private static String text(String operator) {
        switch (operator) {
            case "=":
                return ResManager.loadKDString("等于", "TypeOperatorsUtil_2", "bos-ext-hr");
            case "!=":
                return ResManager.loadKDString("不等于", "TypeOperatorsUtil_3", "bos-ext-hr");
            case ">":
                return ResManager.loadKDString("大于", "TypeOperatorsUtil_4", "bos-ext-hr");
            case ">=":
                return ResManager.loadKDString("大于等于", "TypeOperatorsUtil_5", "bos-ext-hr");
            case "<":
                return ResManager.loadKDString("小于", "TypeOperatorsUtil_6", "bos-ext-hr");
            case "<=":
                return ResManager.loadKDString("小于等于", "TypeOperatorsUtil_7", "bos-ext-hr");
            case "in":
                return ResManager.loadKDString("包含于", "TypeOperatorsUtil_8", "bos-ext-hr");
            case "not_in":
                return ResManager.loadKDString("不包含于", "TypeOperatorsUtil_9", "bos-ext-hr");
            case "like":
                return ResManager.loadKDString("包含", "TypeOperatorsUtil_10", "bos-ext-hr");
            case "is_null":
                return ResManager.loadKDString("为空", "TypeOperatorsUtil_0", "bos-ext-hr");
            // is_not_null is the only code in the arrays without its own case, so it lands here;
            // any other unmatched code would get this label too.
            default:
                return ResManager.loadKDString("不为空", "TypeOperatorsUtil_1", "bos-ext-hr");
        }
    }
}
