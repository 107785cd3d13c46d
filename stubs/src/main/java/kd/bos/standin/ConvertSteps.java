// Stand-in for the host platform: runs a scenario's "convert" step: a conversion from source bills to new target bills through the rule's field maps and the conversion plug-ins' events.
package kd.bos.standin;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.GroupByPolicy;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildGroupModeEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * {"step": "convert", "source": entity, "target": entity, "ids": [source bill ids], "plugins": [class],
 * "option": {name: value}, "rule": {"id", "autoSave", "groupByMode2", "groupByField2",
 * "fieldMaps": [{"target", "type": "SourceField|Formula|ByCondition|CONSTANT", "source", "formula", "items", "expression"}]}}.
 * Plug-in events in the host's order on one shared option: initVariable, afterBuildQueryParemeter,
 * beforeBuildRowCondition (its filters select the source rows), beforeBuildGroupMode, afterFieldMapping, afterConvert.
 * Each source bill gives one new target (id 0): header fields from its first source row, an entry row per
 * source row for entry fields; SourceField and CONSTANT maps are applied. Each target carries its source rows
 * as "ConvertSource". Prints the row condition, the option's variables and the targets.
 */
public final class ConvertSteps {
    private ConvertSteps() {
    }

    public static List<String> run(JSONObject step) {
        ConvertRuleElement rule = rule(step.getJSONObject("rule") == null ? new JSONObject() : step.getJSONObject("rule"));
        MainEntityType tgt = type(step.getString("target"));
        BillEntityType srcType = billType(type(step.getString("source")));
        BillEntityType tgtType = billType(tgt);
        OperateOption option = OperateOption.create();
        JSONObject vars = step.getJSONObject("option");
        if (vars != null) {
            vars.forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
        }
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        JSONArray classes = step.getJSONArray("plugins");
        for (int i = 0; classes != null && i < classes.size(); i++) {
            try {
                AbstractConvertPlugIn p = (AbstractConvertPlugIn) Class.forName(classes.getString(i)).getDeclaredConstructor().newInstance();
                p.setContext(rule, srcType, tgtType, option);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        List<String> out = new ArrayList<>();
        plugins.forEach(p -> p.initVariable(new InitVariableEventArgs()));
        AfterBuildQueryParemeterEventArgs query = new AfterBuildQueryParemeterEventArgs();
        plugins.forEach(p -> p.afterBuildQueryParemeter(query));
        BeforeBuildRowConditionEventArgs condition = new BeforeBuildRowConditionEventArgs();
        plugins.forEach(p -> p.beforeBuildRowCondition(condition));
        if (condition.getCustFilterExpression() != null) {
            out.add("row condition: " + condition.getCustFilterExpression());
        }
        plugins.forEach(p -> p.beforeBuildGroupMode(new BeforeBuildGroupModeEventArgs()));

        DynamicObjectCollection rows = sourceRows(step, rule, type(step.getString("source")), query.getSrcFields(), condition.getCustQFilters());
        Map<Object, List<DynamicObject>> bySource = new LinkedHashMap<>();
        // Source rows are grouped by source bill id alone, so each source bill yields exactly one
        // target; the groupByMode2 and groupByField2 values set on the rule are never read here,
        // whereas the host's conversion merges or splits targets by the rule's grouping policy.
        for (DynamicObject row : rows) {
            bySource.computeIfAbsent(DataStore.key(row.get("id")), k -> new ArrayList<>()).add(row);
        }
        List<ExtendedDataEntity> targets = new ArrayList<>();
        for (List<DynamicObject> sourceRows : bySource.values()) {
            DynamicObject target = new DynamicObject(tgt);
            mapFields(rule, tgt, target, sourceRows);
            ExtendedDataEntity ext = new ExtendedDataEntity(target, targets.size(), 0, null);
            ext.setValue("ConvertSource", sourceRows);
            targets.add(ext);
        }
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        set.AddExtendedDataEntities(tgt.getName(), targets);
        Map<String, DynamicProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : rows.getDynamicObjectType().getProperties()) {
            fields.put(p.getName(), (DynamicProperty) p);
        }
        plugins.forEach(p -> p.afterFieldMapping(new AfterFieldMappingEventArgs(set, fields)));
        plugins.forEach(p -> p.afterConvert(new AfterConvertEventArgs(set)));
        if (!option.getVariables().isEmpty()) {
            out.add("option: " + JSON.toJSONString(option.getVariables()));
        }
        for (ExtendedDataEntity t : targets) {
            out.add("target " + tgt.getName() + " " + JSON.toJSONString(compact(t.getDataEntity())));
        }
        return out;
    }

    private static MainEntityType type(String name) {
        MainEntityType t = DataStore.type(name);
        if (t == null) {
            throw new IllegalArgumentException("Entity type not known: " + name);
        }
        return t;
    }

    /** The type as the plug-ins see it: a bill type of that name (and display name). */
    private static BillEntityType billType(MainEntityType t) {
        if (t instanceof BillEntityType) {
            return (BillEntityType) t;
        }
        BillEntityType b = new BillEntityType(t.getName());
        b.setDisplayName(t.getDisplayName().getLocaleValue());
        return b;
    }

    static ConvertRuleElement rule(JSONObject r) {
        ConvertRuleElement rule = new ConvertRuleElement();
        rule.setId(r.getString("id"));
        rule.setAutoSave(r.getBooleanValue("autoSave"));
        rule.getGroupByPolicy().setGroupByMode2(new GroupByPolicy.GroupByMode(r.containsKey("groupByMode2") ? r.getIntValue("groupByMode2") : 1));
        rule.getGroupByPolicy().setGroupByField2(r.getString("groupByField2"));
        JSONArray maps = r.getJSONArray("fieldMaps");
        for (int i = 0; maps != null && i < maps.size(); i++) {
            JSONObject m = maps.getJSONObject(i);
            FieldMapItem item = new FieldMapItem();
            item.setTargetFieldKey(m.getString("target"));
            item.setSourceFieldKey(m.getString("source"));
            item.setConvertType(m.getString("type") == null ? "SourceField" : m.getString("type"));
            item.setFormula(m.getString("formula"));
            if (m.containsKey("items")) {
                item.setValByConditions(new FieldMapItem.ValByConditions());
                item.getValByConditions().getItems().addAll(m.getJSONArray("items"));
            }
            if (m.containsKey("expression")) {
                item.setConstant(new FieldMapItem.Constant(m.getString("expression")));
            }
            rule.getFieldMapPolicy().getFieldMaps().add(item);
        }
        return rule;
    }

    /** The source rows: the bills' id, the mapped and added source fields, and the ids of the entries they lie in. */
    private static DynamicObjectCollection sourceRows(JSONObject step, ConvertRuleElement rule, MainEntityType src, Set<String> added,
            List<QFilter> conditions) {
        Set<String> select = new LinkedHashSet<>();
        select.add("id");
        for (FieldMapItem m : rule.getFieldMapPolicy().getFieldMaps()) {
            if ("SourceField".equals(m.getConvertType()) && m.getSourceFieldKey() != null) {
                select.add(m.getSourceFieldKey());
            }
        }
        select.addAll(added);
        for (String f : new ArrayList<>(select)) {
            int dot = f.indexOf('.');
            if (dot > 0 && src.getProperty(f.substring(0, dot)) instanceof DynamicCollectionProperty) {
                select.add(f.substring(0, dot) + ".id");
            }
        }
        List<QFilter> filters = new ArrayList<>(conditions);
        JSONArray ids = step.getJSONArray("ids");
        if (ids != null) {
            filters.add(new QFilter("id", "in", new ArrayList<>(ids)));
        }
        return QueryServiceHelper.query(src.getName(), String.join(",", select), filters.toArray(new QFilter[0]));
    }

    private static void mapFields(ConvertRuleElement rule, MainEntityType tgt, DynamicObject target, List<DynamicObject> rows) {
        Map<String, List<DynamicObject>> entryRows = new LinkedHashMap<>();
        for (FieldMapItem m : rule.getFieldMapPolicy().getFieldMaps()) {
            boolean constant = "CONSTANT".equals(m.getConvertType()) && m.getConstant() != null;
            // Formula and ByCondition maps are skipped here, so their target fields stay empty,
            // whereas the host's conversion works out a value for them.
            if (!constant && !"SourceField".equals(m.getConvertType())) {
                continue;
            }
            String key = m.getTargetFieldKey();
            if (tgt.getProperty(key) != null) {
                target.set(key, constant ? m.getConstant().getExpression() : rows.get(0).get(m.getSourceFieldKey()));
                continue;
            }
            for (IDataEntityProperty p : tgt.getProperties()) {
                if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType().getProperty(key) != null) {
                    List<DynamicObject> made = entryRows.computeIfAbsent(p.getName(), k -> newRows(target, p.getName(), rows.size()));
                    for (int i = 0; i < rows.size(); i++) {
                        made.get(i).set(key, constant ? m.getConstant().getExpression() : rows.get(i).get(m.getSourceFieldKey()));
                    }
                }
            }
        }
    }

    private static List<DynamicObject> newRows(DynamicObject target, String entry, int count) {
        DynamicObjectCollection c = target.getDynamicObjectCollection(entry);
        for (int i = 0; i < count; i++) {
            DynamicObject row = new DynamicObject(c.getDynamicObjectType());
            row.set("seq", i + 1);
            c.add(row);
        }
        return c;
    }

    /** Non-empty values only: references by id, entries as rows, decimals plain, dates as days. */
    static Map<String, Object> compact(DynamicObject o) {
        Map<String, Object> m = new LinkedHashMap<>();
        DynamicObjectType t = o.getDataEntityType();
        for (IDataEntityProperty ip : t.getProperties()) {
            Object v = o.get((DynamicProperty) ip);
            if (v == null && ip instanceof DynamicComplexProperty) {
                v = o.getRefId((DynamicProperty) ip);
            }
            if (v instanceof DynamicObjectCollection) {
                List<Object> list = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    list.add(compact(row));
                }
                v = list.isEmpty() ? null : list;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof LocaleString) {
                v = ((LocaleString) v).getLocaleValue();
            } else if (v instanceof BigDecimal) {
                v = ((BigDecimal) v).signum() == 0 ? null : ((BigDecimal) v).toPlainString();
            } else if (v instanceof Date) {
                v = new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
            }
            if (v != null && !"".equals(v) && !Boolean.FALSE.equals(v) && !Long.valueOf(0L).equals(v) && !Integer.valueOf(0).equals(v)) {
                m.put(ip.getName(), v);
            }
        }
        return m;
    }
}
