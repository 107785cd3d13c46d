/*
 * Shared defaults for rule controls that let a user pick base data through an F7 list. From a
 * dotted field path it resolves which entity to list, plus the org function and view scheme for
 * org fields. It builds list filters from enable/status properties, a JSON filter string and
 * per-entity filters from getFilterMap, then opens a modal list. On close, the selected rows
 * become aligned id, name and number lists for the control. openParamF7 builds the close callback
 * action id with FormatUtil.getActionId including the resolved entity number, and getF7CallBack
 * reads that number back as dot-separated segment index 3. Implementers must supply clear and
 * clearAll and may override getFilterMap.
 */
package kd.bos.ext.hr.ruleengine.controls;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.org.OrgViewSchemeProp;
import kd.bos.ext.hr.ruleengine.constants.RuleConstants;
import kd.bos.ext.hr.ruleengine.helper.RuleEngineHelper;
import kd.bos.ext.hr.ruleengine.utils.FormatUtil;
import kd.bos.ext.hr.ruleengine.utils.ParamsUtil;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.apache.commons.beanutils.ConvertUtils;

public interface IRule extends RuleConstants {
    Log logger = LogFactory.getLog(IRule.class);

    /**
     * 构建表字段的F7参数
     *
     * @param entityNumber 实体编码
     * @param field 字段标识
     * @return kd.bos.ext.hr.ruleengine.controls.IRule.F7Param
     */
    default F7Param getF7Param(String entityNumber, String field) {
        // If the field key is not among the entity's fields, prop is null, every instanceof test
        // fails and an empty F7Param is returned.
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        DynamicProperty prop = (DynamicProperty)mainEntityType.getAllFields().get(field);
        // Org fields are tested first so that they carry the org function and view scheme number;
        // the scheme number stays null when no view scheme is set.
        if ((Object)prop instanceof OrgProp) {
            OrgProp orgProp = (OrgProp)(Object)prop;
            OrgViewSchemeProp orgViewScheme = orgProp.getOrgViewScheme();
            return new F7Param(orgProp.getBaseEntityId(), orgProp.getOrgFunc(),
                orgViewScheme == null ? null : orgViewScheme.getNumber());
        } else if (prop instanceof BasedataProp) {
            return new F7Param(((BasedataProp)prop).getBaseEntityId());
        } else if (prop instanceof MulBasedataProp) {
            return new F7Param(((MulBasedataProp)prop).getBaseEntityId());
        } else if ((Object)prop instanceof RefBillProp) {
            return new F7Param(((RefBillProp)(Object)prop).getBillEntityId());
        }
        // Any other field type gives an F7Param whose three values are all null.
        return new F7Param();
    }

    /**
     * 构建表字段的F7参数
     *
     * @param entities 按“.”拆分的实体路径
     * @return kd.bos.ext.hr.ruleengine.controls.IRule.F7Param
     */
    default F7Param getF7Param(String[] entities) {
        F7Param f7Param;
        // The path length selects the lookup. With 6 segments, field [4] of entity [3] is used.
        // With 5, field [2] of entity [1] is followed to its referenced entity, whose field [3] is
        // used. With 4, field [2] of entity [1] is used. With 3, entity [1] itself is used, and
        // otherwise segment [0]. Example: "a.b.c.d" has 4 segments, so field c of entity b is
        // looked up.
        if (entities.length == 6) {
            f7Param = getF7Param(entities[3], entities[4]);
        } else if (entities.length == 5) {
            // This stays "" when field [2] is not base data or a bill reference, and the lookup
            // then runs with an empty entity number.
            String entityNumber = "";
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entities[1]);
            DynamicProperty prop = (DynamicProperty)mainEntityType.getAllFields().get(entities[2]);
            if (prop instanceof BasedataProp) {
                entityNumber = ((BasedataProp)prop).getBaseEntityId();
            } else if (prop instanceof MulBasedataProp) {
                entityNumber = ((MulBasedataProp)prop).getBaseEntityId();
            } else if ((Object)prop instanceof RefBillProp) {
                entityNumber = ((RefBillProp)(Object)prop).getBillEntityId();
            }
            f7Param = getF7Param(entityNumber, entities[3]);
        } else if (entities.length == 4) {
            f7Param = getF7Param(entities[1], entities[2]);
        } else if (entities.length == 3) {
            f7Param = new F7Param(entities[1]);
        } else {
            f7Param = new F7Param(entities[0]);
        }
        return f7Param;
    }

    default List<QFilter> getQFilters(MainEntityType mainEntityType, String filterStr) {
        List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(2);
        // Enabled and audited-status filters are added only when the entity actually has "enable"
        // or "status" properties.
        if (null != mainEntityType.findProperty("enable")) {
            qFilters.add(new QFilter("enable", "=", "1"));
        }
        if (null != mainEntityType.findProperty("status")) {
            qFilters.add(new QFilter("status", "=", "C"));
        }
        // 解析f7相关过滤
        handQFilter(qFilters, filterStr);
        // Per-entity filters are looked up by the entity's name, after the caller's filter string.
        qFilters.addAll(filterMap2QFilters(mainEntityType.getName()));
        return qFilters;
    }

    /**
     * 实体过滤
     *
     * @param entityNumber 实体编码
     * @return java.util.List<kd.bos.orm.query.QFilter>
     */
    default List<QFilter> filterMap2QFilters(String entityNumber) {
        List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(2);
        Map<String, String> filterMap = getFilterMap();
        // With the default null map no per-entity filters are added.
        if (null != filterMap) {
            handQFilter(qFilters, filterMap.get(entityNumber));
        }
        return qFilters;
    }

    /**
     * 返回指定实体过滤条件
     *
     * @return java.util.Map<java.lang.String, java.lang.String>
     */
    default Map<String, String> getFilterMap() {
        return null;
    }

    default void handQFilter(List<QFilter> qFilters, String filterStr) {
        if (StringUtils.isNotEmpty(filterStr)) {
            // The first element decides the format for all elements: strings go through
            // QFilter.fromSerializedString, and anything else makes the whole text be re-parsed as
            // a JSON list of QFilter objects.
            List<Object> qFilterList = SerializationUtils.fromJsonStringToList(filterStr, Object.class);
            if (!CollectionUtils.isEmpty(qFilterList)) {
                // 字符串反序列化
                if (qFilterList.get(0) instanceof String) {
                    qFilters.addAll(
                            qFilterList.stream().map(str -> QFilter.fromSerializedString((String)str)).collect(Collectors.toList()));
                } else {
                    qFilters.addAll(SerializationUtils.fromJsonStringToList(filterStr, QFilter.class));
                }
            }
        }
    }

    /**
     * 打开表参F7
     *
     * @param control 控件
     * @param argsJson 打开参数
     * @param actionId 打开标识
     */
    default void openParamF7(Control control, LinkedHashMap<String, Object> argsJson, String actionId) {
        // "entityNumber", "index" and "isMulti" must be present; a missing one throws before the
        // try block, so no notification is shown.
        String entityNumber = argsJson.get("entityNumber").toString();
        String index = argsJson.get("index").toString();
        boolean isMulti = Boolean.parseBoolean(argsJson.get("isMulti").toString());
        // A missing "value" becomes "", which later skips preselection.
        String selectedIdStr = null == argsJson.get("value") ? "" : argsJson.get("value").toString();
        String filterStr = (String)argsJson.get("filters");
        String[] entities = entityNumber.split("\\.");
        try {
            F7Param f7Param = getF7Param(entities);
            // From here entityNumber is the resolved list entity, not the dotted path, and it is
            // used in the action id, the metadata lookup and the error message.
            entityNumber = f7Param.getEntityNumber();
            ListShowParameter fsp = ShowFormHelper.createShowListForm(entityNumber, isMulti);
            // The callback is routed to the control's class, and the action id carries the control
            // key, actionId, row index and resolved entity number.
            fsp.setCloseCallBack(new CloseCallBack(control.getClass().getName(),
                FormatUtil.getActionId(control.getKey(), actionId, index, entityNumber)));
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setShowTitle(false);
            fsp.setHasRight(true);
            fsp.setCustomParam("orgFuncId", f7Param.getOrgFunId());
            fsp.setCustomParam("orgViewSchemeNumber", f7Param.getOrgViewSchemeNumber());
            // This metadata supplies both the list filters and the primary key type used for
            // preselection.
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            List<QFilter> qFilters = getQFilters(mainEntityType, filterStr);
            fsp.setListFilterParameter(new ListFilterParameter(qFilters, null));
            if (entityNumber.equals("haos_adminorghr")) {
                fsp.setCustomParam("struct_project_ids",
                    SerializationUtils.toJsonString(Collections.singletonList("1010")));
                // filterMap2QFilters deserializes fresh QFilter objects, so prefixing them with
                // "adminorg." does not alter the filters already set on the list. Example: a
                // filter on "number" becomes "adminorg.number" and is ANDed onto 1=1.
                List<QFilter> orgQFilters = filterMap2QFilters(mainEntityType.getName());
                QFilter qFilter = QFilter.of("1=1");
                orgQFilters.forEach(q -> {
                    q.setProperty("adminorg." + q.getProperty());
                    qFilter.and(q);
                });

                fsp.setCustomParam("bizQFilterKey", qFilter.toSerializedString());
                fsp.setF7ClickByFilter(true);
            }

            // 设置已选中行
            if (isMulti && StringUtils.isNotEmpty(selectedIdStr)) {
                String[] selectedIds = selectedIdStr.split(",");
                if (mainEntityType.getPrimaryKey() instanceof LongProp) {
                    fsp.setSelectedRows((Long[])ConvertUtils.convert(selectedIds, Long.class));
                } else {
                    fsp.setSelectedRows(selectedIds);
                }
            }
            fsp.setShowUsed(true);
            control.getView().showForm(fsp);
        } catch (Exception exc) {
            // Any failure while building or showing the list becomes a user notification naming
            // the entity, and the exception is logged.
            control.getView()
                .showErrorNotification(ResManager.loadKDString("打开实体%s列表异常", "IRule_0", "bos-ext-hr", entityNumber));
            logger.error(String.format(Locale.ROOT, "打开实体%s列表异常", entityNumber), exc);
        }
    }

    /**
     * 构建控件返回数据
     *
     * @param index 行索引
     * @param closedCallBackEvent 关闭回调事件
     * @return java.util.Map<java.lang.String, java.lang.Object>
     */
    default Map<String, Object> getF7CallBack(String index, ClosedCallBackEvent closedCallBackEvent) {
        ListSelectedRowCollection selectedCol = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
        // Null return data, for example when the list is closed without confirming, yields null,
        // and callers must handle it.
        if (null == selectedCol) {
            return null;
        }
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(32);

        List<String> idList = Lists.newArrayListWithExpectedSize(32);
        List<String> nameList = Lists.newArrayListWithExpectedSize(32);
        List<String> numberList = Lists.newArrayListWithExpectedSize(32);
        // Duplicate primary keys are skipped, so the id, name and number lists stay aligned by
        // position.
        for (ListSelectedRow select : selectedCol) {
            String id = select.getPrimaryKeyValue().toString();
            if (!idList.contains(id)) {
                idList.add(id);
                // 有单据编号时，名称与编码都取单据编号
                if (StringUtils.isNotEmpty(select.getBillNo())) {
                    nameList.add(select.getBillNo());
                    numberList.add(select.getBillNo());
                } else {
                    // Without a bill number the name falls back to the id when empty, while the
                    // number is taken as is.
                    nameList.add(StringUtils.isEmpty(select.getName()) ? id : select.getName());
                    numberList.add(select.getNumber());
                }
            }
        }
        // 行政组织的编码按结构编码重新获取
        String entityNumber = closedCallBackEvent.getActionId().split("\\.")[3];
        // For admin orgs the numbers are rebuilt from structure numbers keyed by id. The ids must
        // parse as longs, and an id with no entry gives a null number.
        if (ParamsUtil.isAdminOrg(entityNumber)) {
            numberList.clear();
            Map<String, String> result =
                RuleEngineHelper.getStructNumber(idList.stream().map(Long::parseLong).collect(Collectors.toList()));
            for (String id : idList) {
                numberList.add(result.get(id));
            }
        }
        resultMap.put("idList", idList);
        resultMap.put("nameList", nameList);
        resultMap.put("numberList", numberList);
        // Whether ids are strings is judged only from the first selected row's key type.
        resultMap.put("valueIdIsString", selectedCol.get(0).getPrimaryKeyValue() instanceof String);
        resultMap.put("index", index);
        return resultMap;
    }

    /**
     * 获取值参数
     */
    default Map<String, List<Map<String, String>>> getInputValueParam(Long sceneId) {
        return ParamsUtil.getInputValueParamMap(sceneId);
    }

    /**
     * 清除数据
     */
    void clear();

    /**
     * 清除所有数据
     */
    void clearAll();

    /**
     * Result of resolving a field path: the entity to list, plus the org function id and view
     * scheme number, which only the org-field branch sets. openParamF7 passes the latter two on as
     * custom params.
     */
    class F7Param {

        private String entityNumber;

        private String orgFunId;

        private String orgViewSchemeNumber;

        public F7Param() {
        }

        public F7Param(String entityNumber) {
            this.entityNumber = entityNumber;
        }

        public F7Param(String entityNumber, String orgFunId, String orgViewSchemeNumber) {
            this.entityNumber = entityNumber;
            this.orgFunId = orgFunId;
            this.orgViewSchemeNumber = orgViewSchemeNumber;
        }

        public String getEntityNumber() {
            return this.entityNumber;
        }

        public void setEntityNumber(String entityNumber) {
            this.entityNumber = entityNumber;
        }

        public String getOrgFunId() {
            return this.orgFunId;
        }

        public void setOrgFunId(String orgFunId) {
            this.orgFunId = orgFunId;
        }

        public String getOrgViewSchemeNumber() {
            return this.orgViewSchemeNumber;
        }

        public void setOrgViewSchemeNumber(String orgViewSchemeNumber) {
            this.orgViewSchemeNumber = orgViewSchemeNumber;
        }
    }

}
