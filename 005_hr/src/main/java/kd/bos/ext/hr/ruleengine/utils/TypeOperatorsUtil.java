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

    public static Map<String, List<Map<String, String>>> getComparisonOperatorsMap() {
        Map<String, List<Map<String, String>>> map = new LinkedHashMap<>();
        List<Map<String, String>> nulls = new ArrayList<>();
        nulls.add(operator("is_null", ResManager.loadKDString("为空", "TypeOperatorsUtil_0", "bos-ext-hr")));
        nulls.add(operator("is_not_null", ResManager.loadKDString("不为空", "TypeOperatorsUtil_1", "bos-ext-hr")));
        List<Map<String, String>> equal = new ArrayList<>();
        equal.add(operator("=", ResManager.loadKDString("等于", "TypeOperatorsUtil_2", "bos-ext-hr")));
        equal.add(operator("!=", ResManager.loadKDString("不等于", "TypeOperatorsUtil_3", "bos-ext-hr")));
        List<Map<String, String>> compare = new ArrayList<>(equal);
        compare.add(operator(">", ResManager.loadKDString("大于", "TypeOperatorsUtil_4", "bos-ext-hr")));
        compare.add(operator(">=", ResManager.loadKDString("大于等于", "TypeOperatorsUtil_5", "bos-ext-hr")));
        compare.add(operator("<", ResManager.loadKDString("小于", "TypeOperatorsUtil_6", "bos-ext-hr")));
        compare.add(operator("<=", ResManager.loadKDString("小于等于", "TypeOperatorsUtil_7", "bos-ext-hr")));
        compare.addAll(nulls);
        List<Map<String, String>> in = new ArrayList<>(equal);
        in.add(operator("in", ResManager.loadKDString("包含于", "TypeOperatorsUtil_8", "bos-ext-hr")));
        in.add(operator("not_in", ResManager.loadKDString("不包含于", "TypeOperatorsUtil_9", "bos-ext-hr")));
        in.addAll(nulls);
        List<Map<String, String>> text = new ArrayList<>(in);
        text.add(operator("like", ResManager.loadKDString("包含", "TypeOperatorsUtil_10", "bos-ext-hr")));
        List<Map<String, String>> bool = new ArrayList<>(equal);
        map.put(ParamTypeEnum.STRING.getValue(), text);
        map.put(ParamTypeEnum.NUMBER.getValue(), compare);
        map.put(ParamTypeEnum.DATE.getValue(), compare);
        map.put(ParamTypeEnum.BOOLEAN.getValue(), bool);
        map.put(ParamTypeEnum.ENUM.getValue(), in);
        map.put(ParamTypeEnum.DYNAMICOBJECT.getValue(), in);
        return map;
    }

    private static Map<String, String> operator(String value, String text) {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("value", value);
        map.put("text", text);
        return map;
    }
}
