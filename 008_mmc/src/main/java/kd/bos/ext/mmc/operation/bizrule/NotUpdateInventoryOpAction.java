/*
 * Marks entry and sub-entry rows so that configured fields can be set to null when the row's
 * requirement type is set not to update inventory. The bd_manustrconfig cache supplies field maps
 * per bill, and only maps that contain a GZ009 requirement-type field are used. onPreparePropertys
 * makes sure those fields and the noupdateinvfields/noupdateinvfields1 columns are loaded.
 * beginOperationTransaction then looks up requirement types and writes JSON such as
 * {"setnull":["changelotid","changesn"]} into each matching row. Rows are processed only when the
 * requirement-type field lies in an entry, not in the head.
 */
package kd.bos.ext.mmc.operation.bizrule;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.ext.mmc.business.helper.RequireTypeHelper;
import kd.bos.ext.mmc.cache.ManustrConfigCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

public class NotUpdateInventoryOpAction extends AbstractOpBizRuleAction {
    private static final Log log = LogFactory.getLog(NotUpdateInventoryOpAction.class);

    public static final String CONFIG_ENTITY = "bd_manustrconfig";

    private static final String GZ009 = "GZ009";// 规则码，需求类型字段名称

    private static final String GZ010 = "GZ010";// 规则码，更新时调整的字段名称

    // 需求类型不更新库存字段名称(单据体)，该字段以json格式记录需要置空的字段
    private static final String NOUPDATEINVFIELDS = "noupdateinvfields";

    private static final String NOUPDATEINVFIELDS1 = "noupdateinvfields1";// 需求类型不更新库存字段名称(子单据体)

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The head-level column is requested before any config check, so it is loaded even for
        // bills without a configuration.
        e.getFieldKeys().add(NOUPDATEINVFIELDS);
        Long startTime = System.currentTimeMillis();
        log.warn("--------NotUpdateInventoryOpAction BEGIN------------");
        String billid = billEntityType.getName();
        Map<String, Object> manustrConfigFieldMap = ManustrConfigCache.getManustrConfigFieldMap(billid);
        if (manustrConfigFieldMap == null || manustrConfigFieldMap.isEmpty()) {
            return;
        }
        // The cache stores the list under the key "filedMapList"; if the key is missing the
        // default is an empty list, which ends the method.
        List<Map<String, String>> fieldMapList =
            (List<Map<String, String>>)manustrConfigFieldMap.getOrDefault("filedMapList", new ArrayList<>());
        if (fieldMapList.isEmpty()) {
            return;
        }
        // The bill metadata is used to tell whether the first segment of a field path names an
        // entry.
        MainEntityType appBillMainType = MetadataServiceHelper.getDataEntityType(billid);
        DataEntityPropertyCollection entry = appBillMainType.getProperties();
        for (Map<String, String> fieldMap : fieldMapList) {
            if (!fieldMap.containsKey(GZ009)) {
                continue;
            }
            // Every non-blank value of a qualifying map is loaded, not only the GZ009 field,
            // because the GZ010 target and the fields to null are needed later.
            for (String field : fieldMap.values()) {
                if (StringUtils.isBlank(field)) {
                    continue;
                }
                if (e.getFieldKeys().contains(field)) {
                    continue;
                }
                // A trailing ".id" is cut at the last dot, so "entry.material.id" is requested as
                // "entry.material".
                if (field.endsWith(".id")) {
                    e.getFieldKeys().add(field.substring(0, field.lastIndexOf(".")));
                } else {
                    e.getFieldKeys().add(field);
                }
                // 单据体字段需额外加载不更新库存字段
                int index = field.indexOf(".");
                // A path without a dot is a head field, so no entry-level columns are needed for
                // it.
                if (index == -1) {
                    continue;
                }
                String name = field.substring(0, index);
                // For a path such as "billentry.subentry.reqtype" where billentry is an entry,
                // this adds "billentry.noupdateinvfields". Further down, if subentry is a
                // sub-entry of billentry, it also adds "subentry.noupdateinvfields1".
                if (entry.get(name) instanceof EntryProp) {
                    e.getFieldKeys().add(name + '.' + NOUPDATEINVFIELDS);
                    // 获取单据体实体
                    DynamicObjectType propertyType =
                        ((EntryProp)entry.get(name)).getDynamicCollectionItemPropertyType();
                    DataEntityPropertyCollection entryProp = propertyType.getProperties();
                    if (field.length() < index + 1) {
                        continue;
                    }
                    String substring = field.substring(index + 1, field.length());
                    // A remainder without a dot is a field directly on the entry, so there is no
                    // sub-entry column to add.
                    if (substring.indexOf(".") == -1) {
                        continue;
                    }
                    if (entryProp.get(substring.substring(0, substring.indexOf("."))) instanceof SubEntryProp) {
                        e.getFieldKeys().add(substring.substring(0, substring.indexOf(".")) + "." + NOUPDATEINVFIELDS1);
                    }
                }
            }
        }
        // Logs the time spent in milliseconds; the early returns above skip this line.
        log.warn("--------NotUpdateInventoryOpAction END------------" + (System.currentTimeMillis() - startTime));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        log.warn("--------NotUpdateInventoryOpAction beginOperationTransaction BEGIN------------");
        // 单据标识
        String billid = billEntityType.getName();
        // Only requirement types with status "C" and enable "1" that have at least one
        // noupdateinvdim value are considered.
        QFilter qf = new QFilter("status", "=", "C");
        QFilter qf1 = new QFilter("enable", "=", "1");
        // 获取单据标识所有配置
        Map<String, Object> manustrConfigFieldMap = ManustrConfigCache.getManustrConfigFieldMap(billid);
        if (manustrConfigFieldMap == null || manustrConfigFieldMap.isEmpty()) {
            return;
        }
        List<Map<String, String>> fieldMapList =
            (List<Map<String, String>>)manustrConfigFieldMap.getOrDefault("filedMapList", new ArrayList<>());
        if (fieldMapList.isEmpty()) {
            return;
        }
        QFilter qf3 = new QFilter("noupdateinvdim.fbasedataid", "is not null", null);
        List<QFilter> qfs = new ArrayList<>(4);
        qfs.add(qf);
        qfs.add(qf1);
        qfs.add(qf3);
        DynamicObject[] load = BusinessDataServiceHelper.load("bd_requiretype", "id,noupdateinvdim", qfs.toArray(new QFilter[0]));
        // Maps each requirement type's primary key to the numbers of its noupdateinvdim base data.
        // These numbers are matched against the keys of the config maps below.
        Map<Object, List<String>> map = new HashMap<>(load.length);
        for (DynamicObject obj : load) {
            List<String> invisolationSet = obj.getDynamicObjectCollection("noupdateinvdim").stream()
                .map(x -> x.getString("fbasedataid.number")).collect(Collectors.toList());
            map.put(obj.getPkValue(), invisolationSet);
        }
        // With no qualifying requirement type there is nothing to write, so rows are left
        // untouched.
        if (map.isEmpty()) {
            return;
        }
        // 获取实体元数据
        MainEntityType appBillMainType = MetadataServiceHelper.getDataEntityType(billid);
        DataEntityPropertyCollection properties = appBillMainType.getProperties();
        for (Map<String, String> fieldMap : fieldMapList) {
            if (!fieldMap.containsKey(GZ009)) {
                continue;
            }
            Map<String, String> headMap = new HashMap<>(8);
            Map<String, String> entryMap = new HashMap<>(8);
            // 区分表头和表体字段
            Map<String, String> entryEntityMap = getEntryFields(headMap, entryMap, fieldMap, properties);
            // 根据需求类型，将需要置空的字段以json格式写入不更新库存字段
            // 格式如{"setnull":["changelotid","changesn"]}
            DynamicObject[] objArr = e.getDataEntities();
            String entryName = entryEntityMap.get("entry");
            String subentryName = entryEntityMap.get("subentry");
            // The entry and sub-entry names come from the current config map, so every bill in the
            // batch is processed with the same paths.
            for (DynamicObject obj : objArr) {
                // When the requirement-type field is in the head, this map is skipped for every
                // bill.
                if (!headMap.containsKey(GZ009)) {// 表头没有需求类型
                    DynamicObjectCollection col = obj.getDynamicObjectCollection(entryName);
                    // fieldList and data are shared by all rows and cleared before each fill, so
                    // the JSON of one row never carries fields from another.
                    List<String> fieldList = new ArrayList<>(2);
                    Map<String, List<String>> data = new HashMap<>(1);
                    col.forEach(entry -> {
                        if ("".equals(subentryName)) {
                            // A GZ010 entry in the config replaces the default target column name.
                            String noupdateinvfield = entryMap.get(GZ010);
                            if (StringUtils.isBlank(noupdateinvfield)) {
                                noupdateinvfield = NOUPDATEINVFIELDS;
                            }
                            // Inside forEach, return moves on to the next row; rows whose type
                            // lacks the target column are left unchanged.
                            if (!entry.getDataEntityType().getProperties().containsKey(noupdateinvfield)) {
                                return;
                            }
                            // The path is made relative to the entry row and normalised with
                            // RequireTypeHelper.removeIdSuffix before it is used as a property
                            // name.
                            String requireTypeField = entryMap.get(GZ009);
                            if (requireTypeField.startsWith(entryName)) {
                                requireTypeField = requireTypeField.replace(entryName + ".", "");
                            }
                            requireTypeField = RequireTypeHelper.removeIdSuffix(requireTypeField);
                            if (!entry.getDataEntityType().getProperties().containsKey(requireTypeField)) {
                                return;
                            }
                            Object requireType = RequireTypeHelper.getId(entry.get(requireTypeField));
                            // The column is cleared before the lookup. A row whose requirement
                            // type is not configured, or whose dimensions match no config key,
                            // therefore ends with "" instead of an older value.
                            entry.set(noupdateinvfield, "");
                            if (map.get(requireType) == null) {
                                return;
                            }
                            List<String> list = map.get(requireType);
                            data.clear();// 需要先清空
                            fieldList.clear();
                            // For example, if a requirement type has numbers ["A","B"] and the
                            // config map has key "A" mapped to "lotfield" but no key "B",
                            // fieldList becomes ["lotfield"] and the row stores
                            // {"setnull":["lotfield"]}.
                            for (String number : list) {
                                if (entryMap.get(number) != null) {
                                    fieldList.add(RequireTypeHelper.removeIdSuffix(entryMap.get(number)));
                                }
                            }
                            if (fieldList.isEmpty()) {
                                return;
                            }
                            data.put("setnull", fieldList);
                            String jsonString = JSON.toJSONString(data);
                            entry.set(noupdateinvfield, jsonString);
                        } else {
                            // In sub-entry mode the default target is noupdateinvfields1. A
                            // configured "subentry.col" is cut to "col", because rows of the
                            // sub-entry hold the column without the prefix.
                            String noupdateinvfield1 = entryMap.get(GZ010);
                            if (StringUtils.isBlank(noupdateinvfield1)) {
                                noupdateinvfield1 = NOUPDATEINVFIELDS1;
                            }
                            if (noupdateinvfield1.startsWith(subentryName + ".")) {
                                noupdateinvfield1 = noupdateinvfield1.substring(subentryName.length() + 1);
                            }
                            DynamicObjectCollection subCol = entry.getDynamicObjectCollection(subentryName);
                            // Each sub-entry row is handled like an entry row above, with continue
                            // skipping a row that lacks the column or the requirement-type field.
                            for (DynamicObject subEntry : subCol) {
                                if (!subEntry.getDataEntityType().getProperties().containsKey(noupdateinvfield1)) {
                                    continue;
                                }
                                String requireTypeField = entryMap.get(GZ009);
                                if (requireTypeField.startsWith(subentryName)) {
                                    requireTypeField = requireTypeField.replace(subentryName + ".", "");
                                }
                                requireTypeField = RequireTypeHelper.removeIdSuffix(requireTypeField);
                                if (!subEntry.getDataEntityType().getProperties().containsKey(requireTypeField)) {
                                    continue;
                                }
                                Object requireType = RequireTypeHelper.getId(subEntry.get(requireTypeField));
                                // As with entry rows, this clears the old value first, so an
                                // unconfigured requirement type leaves "".
                                subEntry.set(noupdateinvfield1, "");
                                if (map.get(requireType) == null) {
                                    continue;
                                }
                                List<String> list = map.get(requireType);
                                data.clear();// 需要先清空
                                fieldList.clear();
                                for (String number : list) {
                                    if (entryMap.get(number) != null) {
                                        // 去掉子单据体前缀
                                        fieldList.add(RequireTypeHelper
                                            .removeIdSuffix(entryMap.get(number).replace(subentryName + ".", "")));
                                    }
                                }
                                if (fieldList.isEmpty()) {
                                    continue;
                                }
                                data.put("setnull", fieldList);
                                String jsonString = JSON.toJSONString(data);
                                subEntry.set(noupdateinvfield1, jsonString);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * 区分表头和表体字段，返回单据体和子单据体标识
     */
    private Map<String, String> getEntryFields(Map<String, String> headMap, Map<String, String> entryMap,
        Map<String, String> filedMap, DataEntityPropertyCollection properties) {
        // Names stay "" when no value points into an entry, and the caller relies on that for its
        // subentryName check.
        String entryEntityName = "";
        String subEntryEntityName = "";
        String name = "";
        for (Map.Entry<String, String> en : filedMap.entrySet()) {
            if (en == null || StringUtils.isBlank(en.getValue())) {
                continue;
            }
            // 判断是单头，还是单体
            int index = en.getValue().indexOf(".");
            // A value without a dot always goes to headMap, as does a dotted value whose first
            // segment is not an entry.
            if (index < 0) {
                headMap.put(en.getKey(), en.getValue());
                continue;
            }
            String substring = en.getValue().substring(0, index);
            if (properties.get(substring) instanceof EntryProp) {
                // For example, "billentry.subentry.qty" stores "subentry.qty" under its key, sets
                // the entry to "billentry" and, because subentry is a SubEntryProp of billentry,
                // sets the sub-entry to "subentry".
                entryMap.put(en.getKey(), en.getValue().substring(index + 1, en.getValue().length()));
                // If values point into different entries, the one iterated last wins, and the
                // iteration order depends on the map passed in.
                entryEntityName = substring;
                name = en.getValue().substring(index + 1, en.getValue().length());
                // 获取单据体实体
                DynamicObjectType propertyType = ((EntryProp)properties.get(substring)).getDynamicCollectionItemPropertyType();
                DataEntityPropertyCollection entryProp = propertyType.getProperties();
                // The segment after the entry is tested, or the whole remainder when it has no
                // dot. The sub-entry name, once set, is kept even if later values are plain entry
                // fields.
                if (entryProp.get(name.indexOf(".") != -1 ? name.substring(0, name.indexOf(".")) : name) instanceof SubEntryProp) {
                    subEntryEntityName = name.indexOf(".") != -1 ? name.substring(0, name.indexOf(".")) : name;
                }
            } else {
                headMap.put(en.getKey(), en.getValue());
            }
        }
        Map<String, String> map = new HashMap<>(2);
        map.put("entry", entryEntityName);
        map.put("subentry", subEntryEntityName);
        return map;
    }

}
