/*
 * Builds the parameter descriptors that a rule-engine page shows for a scene, from the scene's
 * input or output parameter rows read through RuleEngineHelper. Each row is sorted by its type
 * value into one of four cases: an entity reference whose fields are expanded from metadata, a
 * base-data reference, an enum, or a plain typed value. Each parameter becomes a map of strings.
 * Nested levels are stored as JSON text under "children", so readers such as getAdminOrgParam must
 * deserialize them before they can recurse. The same rows come out in three shapes: a grouped tree
 * (getParamIdList), a flat list (getParamNumberList), and lists keyed by type (getParamIdMap). A
 * JSON selection string (dynProp), checked in isConfigProp, limits which entity fields appear and
 * whether a base-data field is expanded into its own fields.
 */
package kd.bos.ext.hr.ruleengine.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.list.JoinProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.ruleengine.enums.ParamTypeEnum;
import kd.bos.ext.hr.ruleengine.helper.RuleEngineHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;

/**
 * @description: 参数工具类
 */

public class ParamsUtil {

    /**
     * Used only when entity metadata cannot be loaded; the failing parameter is then skipped
     * instead of aborting the build.
     */
    private static final Log LOGGER = LogFactory.getLog(ParamsUtil.class);
    /**
     * Keys of every descriptor map. Values are always strings, so nested lists are stored under
     * CHILDREN as JSON text and booleans or flags are stored as text too.
     */
    private static final String ID = "id";
    private static final String TEXT = "text";
    private static final String CHILDREN = "children";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String LEVEL = "level";
    private static final String HAS_MORE = "hasMore";
    private static final String TYPE = "type";
    private static final String TYPE_DETAIL = "typeDetail";
    private static final String DATE_FORMAT = "dateFormat";
    private static final String ENTITY_NUMBER = "entityNumber";
    private static final String CATEGORY = "category";
    /**
     * Category value that getCategory returns for the admin-org entity; typeDetail switches to the
     * admin-org variants when a descriptor's category equals it.
     */
    private static final String CATEGORY_ADMINORG = "adminOrg";
    private static final String ENUM_LIST = "enumList";
    private static final String PARAM_MULTIPLE = "multiple";
    /**
     * Written as the multiple flag for multi-select properties; it is the same value that
     * isMultiple accepts as true.
     */
    private static final String MULTIPLE_TRUE = "1";
    /**
     * Field names of the scene's input parameter rows. getParamIdMap reads them directly, so it
     * only works on input rows.
     */
    private static final String INPUTOBJECT = "inputobject";
    private static final String INPUT_PARAMNUMBER = "inputnumber";
    private static final String INPUT_NAME = "inputname";
    private static final String INPUT_PARAMSTYPE = "inputparamstype";
    private static final String INPUT_MULTIPLE = "inputmultiple";
    private static final String INPUT_DATE_FORMAT = "inputdateformat";
    private static final String INPUT_DYN_PROP = "inputdynprop";

    /**
     * Only static helpers; no instance is ever created.
     */
    private ParamsUtil() {
    }

    /**
     * 输入参数-List 没去排序
     */
    public static List<Map<String, String>> getInputParam(Long sceneId) {
        // Same as the two-argument form with hasMore false, so no node is flagged as having more
        // levels.
        return getInputParam(sceneId, false);
    }

    /**
     * 输入参数-List 没去排序
     *
     * @param sceneId 场景id
     * @param hasMore 是否有更多
     */
    public static List<Map<String, String>> getInputParam(Long sceneId, boolean hasMore) {
        // 取出入参规则,用于页面显示;每一个parent都要拿出一级, 1级是名称
        DynamicObjectCollection inputParams = RuleEngineHelper.getInputParams(sceneId);
        // Passes the input-row field names so that the shared builder can also serve output rows,
        // which only use different column names.
        return getParamIdList(inputParams, "inputparamstype", "inputobject", "inputname", "inputnumber",
                "inputcombo", "inputmultiple", "inputdateformat", "inputdynprop", hasMore);
    }

    /**
     * 输出参数-List 没去排序
     */
    public static List<Map<String, String>> getOutputParam(Long sceneId) {
        // 取出出参规则,用于页面显示;每一个parent都要拿出一级, 1级是名称
        DynamicObjectCollection outputParams = RuleEngineHelper.getOutputParams(sceneId);
        // The nine-argument overload fixes hasMore to false for output parameters.
        return getParamIdList(outputParams, "outputparamstype", "outputobject", "outputname", "outputnumber",
                "outputcombo", "outputmultiple", "outputdateformat", "outputdynprop");
    }

    /**
     * 获取参数列表
     *
     * @param paramsType 参数类型
     * @param object     参数对象
     * @param name       参数名称
     * @param number     参数编码
     * @param combo      枚举列表 combo
     * @param multiple   是否多选 multiple
     * @param dateFormat 参数日期格式化 dateFormat
     * @param dynProp    选择属性 dynProp
     * @return 参数列表
     */
    public static List<Map<String, String>> getParamIdList(DynamicObjectCollection params, String paramsType,
                                                           String object, String name, String number, String combo, String multiple,
                                                           String dateFormat, String dynProp) {
        // Delegates with hasMore false.
        return getParamIdList(params, paramsType, object, name, number, combo, multiple, dateFormat, dynProp, false);
    }

    /**
     * 获取参数列表，重载方法
     *
     * @param params     参数集合
     * @param paramsType 参数类型
     * @param object     参数对象
     * @param name       参数名称
     * @param number     参数编码
     * @param combo      枚举列表 combo
     * @param multiple   是否多选 multiple
     * @param dateFormat 参数日期格式化 dateFormat
     * @param dynProp    选择属性 dynProp
     * @param hasMore    有更多
     * @return 参数列表
     */
    public static List<Map<String, String>> getParamIdList(DynamicObjectCollection params, String paramsType,
                                                           String object, String name, String number, String combo, String multiple,
                                                           String dateFormat, String dynProp, boolean hasMore) {
        // The result order is fixed: the basic-field group, then the base-data group, then one
        // root per entity parameter in row order. Groups that would be empty are left out.
        List<Map<String, String>> rootList = Lists.newArrayListWithExpectedSize(16);
        List<Map<String, String>> dynamicObjectList = Lists.newArrayListWithExpectedSize(16);
        List<Map<String, String>> baseFiledList = Lists.newArrayListWithExpectedSize(16);
        List<Map<String, String>> baseDataList = Lists.newArrayListWithExpectedSize(16);
        // Each row's type column is compared with the ParamTypeEnum values. Any value that matches
        // none of the first three cases falls into the plain-field branch.
        for (DynamicObject obj : params) {
            if (ParamTypeEnum.DYNAMICOBJECT.getValue().equals(obj.getString(paramsType))) {
                // 动态实体的话，提取实体id，递归放入子节点
                if (null == obj.get(object)) {
                    // An entity-typed row with no referenced object stops the whole build with a
                    // business exception that names the parameter number.
                    throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("%s编码对应的业务对象不存在。", "ParamsUtil_0", "bos-ext-hr", new Object[0]), obj.get(number)));
                }
                // The entity number comes from the "number" field of the referenced object and is
                // used to look up its metadata.
                String entityNumber = (((DynamicObject) obj.get(object))).get("number").toString();
                // When metadata lookup fails, null is returned after logging, and this row is
                // skipped.
                MainEntityType mainEntityType = getDataEntityType(entityNumber);
                if (mainEntityType == null) {
                    continue;
                }
                // The root node for one entity parameter. It has no id key; its fields sit under
                // CHILDREN as JSON built by initParamAndType.
                Map<String, String> rootMap = Maps.newHashMapWithExpectedSize(2);
                rootMap.put(TEXT, obj.getString(name));
                // hasMore is forwarded, but initParamAndType only applies it to first-level
                // base-data fields; expanded nested entities get false.
                rootMap.put(CHILDREN, SerializationUtils.toJsonString(ParamsUtil.initParamAndType(mainEntityType,
                        obj.getString(name), obj.getString(number), obj.getString(dynProp), hasMore)));
                rootMap.put(LEVEL, "1");
                rootMap.put(HAS_MORE, String.valueOf(hasMore));
                rootMap.put(NAME, obj.getString(name));
                // The root number joins the parameter number and the entity number. Parameter "p1"
                // pointing at entity "e1" gives "p1.e1", the same prefix its field keys start
                // with.
                rootMap.put(NUMBER, obj.getString(number) + "." + entityNumber);
                rootMap.put(ENTITY_NUMBER, entityNumber);
                dynamicObjectList.add(rootMap);
            } else if (ParamTypeEnum.BASEDATA.getValue().equals(obj.getString(paramsType))) {
                // 基础资料的话，转为动态实体进行处理
                baseDataList.add(getBaseDataMap(obj, object, name, number, multiple));
            } else if (ParamTypeEnum.ENUM.getValue().equals(obj.getString(paramsType))) {
                // 枚举的话，填入枚举列表
                baseFiledList.add(getEnumMap(obj, name, number, combo, multiple));
            } else {
                // 其余一级属性，直接填入
                baseFiledList.add(getParamMap(obj, paramsType, name, number, dateFormat));
            }
        }
        // The basic-field and base-data rows are each wrapped in one level-1 group node. An empty
        // params collection therefore yields an empty list.
        if (!baseFiledList.isEmpty()) {
            rootList.add(getBaseFieldMap(baseFiledList));
        }
        if (!baseDataList.isEmpty()) {
            rootList.add(getBaseDataMap(baseDataList));
        }
        if (!dynamicObjectList.isEmpty()) {
            rootList.addAll(dynamicObjectList);
        }
        // Level-1 nodes only. Deeper nodes exist only as JSON inside their CHILDREN values.
        return rootList;
    }

    /**
     * 输入参数编码
     *
     * @param sceneId 场景id
     */
    public static List<Map<String, String>> getInputParamData(Long sceneId) {
        // Same input rows as getInputParam, but flattened instead of grouped.
        DynamicObjectCollection inputParams = RuleEngineHelper.getInputParams(sceneId);
        // Each descriptor carries the full parameter path in number, for callers that look
        // parameters up by code.
        return getParamNumberList(inputParams, "inputparamstype", "inputobject", "inputname", "inputnumber",
                "inputcombo", "inputmultiple", "inputdateformat", "inputdynprop");
    }

    /**
     * 输出参数编码
     *
     * @param sceneId 场景id
     */
    public static List<Map<String, String>> getOutputParamData(Long sceneId) {
        DynamicObjectCollection outputParams = RuleEngineHelper.getOutputParams(sceneId);
        return getParamNumberList(outputParams, "outputparamstype", "outputobject", "outputname", "outputnumber",
                "outputcombo", "outputmultiple", "outputdateformat", "outputdynprop");
    }

    /**
     * 获取参数编码
     *
     * @param params     参数集合
     * @param paramsType 参数类型
     * @param object     参数对象
     * @param name       参数名称
     * @param number     参数编码
     * @param combo      枚举列表
     * @param multiple   是否多选
     * @param dateFormat 参数日期格式化
     * @param dynProp    选择属性
     * @return 参数编码
     */
    public static List<Map<String, String>> getParamNumberList(DynamicObjectCollection params, String paramsType,
                                                               String object, String name, String number, String combo, String multiple,
                                                               String dateFormat, String dynProp) {
        // There are no group nodes here. Entity fields are added directly alongside the other
        // parameters instead of under a root.
        List<Map<String, String>> paramList = Lists.newArrayListWithCapacity(16);
        for (DynamicObject param : params) {
            if (ParamTypeEnum.DYNAMICOBJECT.getValue().equals(param.getString(paramsType))) {
                // 动态实体的话，提取实体code，递归放入子节点
                if (null == param.get(object)) {
                    // Same abort rule as getParamIdList for an entity row with no referenced
                    // object.
                    throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("%s编码对应的业务对象不存在。", "ParamsUtil_0", "bos-ext-hr", new Object[0]), param.get(number)));
                }
                String entityNumber = (((DynamicObject) param.get(object))).get("number").toString();
                // A metadata failure skips the row, so the list may silently lack that parameter's
                // fields.
                MainEntityType mainEntityType = getDataEntityType(entityNumber);
                if (mainEntityType == null) {
                    continue;
                }
                // Uses the four-argument overload, so hasMore is false. A base-data field that is
                // expanded still keeps its own fields nested as JSON under CHILDREN.
                paramList.addAll(ParamsUtil.initParamAndType(mainEntityType, param.getString(name),
                        param.getString(number), param.getString(dynProp)));
            } else if (ParamTypeEnum.BASEDATA.getValue().equals(param.getString(paramsType))) {
                // 基础资料类型，转化为动态实体类型
                paramList.add(getBaseDataMap(param, object, name, number, multiple));
            } else if (ParamTypeEnum.ENUM.getValue().equals(param.getString(paramsType))) {
                // 枚举
                paramList.add(getEnumMap(param, name, number, combo, multiple));
            } else {
                // 其余一级属性，直接填入
                paramList.add(getParamMap(param, paramsType, name, number, dateFormat));
            }
        }
        // Order follows the rows, and for entity rows it follows the entity's field order.
        return paramList;
    }

    /**
     * 获取参数Map
     *
     * @param param      参数
     * @param paramsType 参数类型
     * @param name       参数名称
     * @param number     参数编码
     * @param dateFormat 参数日期格式化
     * @return 参数Map
     */
    private static Map<String, String> getParamMap(DynamicObject param, String paramsType, String name, String number,
                                                   String dateFormat) {
        // Leaf descriptor for a plain typed parameter. id and number both hold the parameter
        // number, and type and typeDetail both hold the row's type value unchanged.
        Map<String, String> paramMap = Maps.newHashMapWithExpectedSize(5);
        paramMap.put(ID, param.getString(number));
        paramMap.put(NUMBER, param.getString(number));
        paramMap.put(TEXT, param.getString(name));
        paramMap.put(NAME, param.getString(name));
        paramMap.put(TYPE, param.getString(paramsType));
        paramMap.put(TYPE_DETAIL, param.getString(paramsType));
        paramMap.put(DATE_FORMAT, param.getString(dateFormat));
        // Level 2 marks a direct child of a level-1 group.
        paramMap.put(LEVEL, "2");
        return paramMap;
    }

    /**
     * 获取枚举Map
     *
     * @param param    参数
     * @param name     参数名称
     * @param number   参数编码
     * @param combo    枚举列表
     * @param multiple 是否多选
     * @return 枚举Map
     */
    private static Map<String, String> getEnumMap(DynamicObject param, String name, String number, String combo, String multiple) {
        // The name field is read as a LocaleString and resolved to the current locale, which
        // differs from getParamMap's plain string read.
        Map<String, String> paramMap = Maps.newHashMapWithExpectedSize(8);
        paramMap.put(ID, param.getString(number));
        paramMap.put(NUMBER, param.getString(number));
        paramMap.put(TEXT, param.getLocaleString(name).getLocaleValue());
        paramMap.put(NAME, param.getLocaleString(name).getLocaleValue());
        // type is always the string type, and typeDetail records that the value is an enum. Rule
        // editors can then treat it as text while still offering its choices.
        paramMap.put(TYPE, ParamTypeEnum.STRING.getValue());
        paramMap.put(TYPE_DETAIL, ParamTypeEnum.ENUM.getValue());
        // enumList carries the combo column's stored text as it is; it is not parsed here.
        paramMap.put(ENUM_LIST, param.getString(combo));
        paramMap.put(LEVEL, "2");
        // The multiple key is written only when the row has a value. "1" gives the multi-enum
        // detail, and any other non-empty value keeps the single-enum detail.
        String multipleValue = param.getString(multiple);
        if (StringUtils.isNotEmpty(multipleValue)) {
            paramMap.put(PARAM_MULTIPLE, multipleValue);
            paramMap.put(TYPE_DETAIL, isMultiple(multipleValue) ? ParamTypeEnum.MUL_ENUM.getValue() : ParamTypeEnum.ENUM.getValue());
        }
        return paramMap;
    }

    /**
     * 获取基础数据Map
     *
     * @param param      参数
     * @param object     参数对象
     * @param name       参数名称
     * @param number     参数编码
     * @param multiple   是否多选
     * @return 基础数据Map
     */
    private static Map<String, String> getBaseDataMap(DynamicObject param, String object, String name, String number, String multiple) {
        // A row with no referenced object yields an empty map, and callers still add that map to
        // their results.
        Map<String, String> paramMap = Maps.newHashMapWithExpectedSize(16);
        if (null == param.get(object)) {
            return paramMap;
        }
        String entityNumber = (((DynamicObject) param.get(object))).get("number").toString();
        // The category is "adminOrg", "person" or an empty string, and decides the typeDetail
        // variant below.
        String category = getCategory(entityNumber);
        // The id points at the referenced record's id. Parameter "p1" with entity "e1" gives
        // "p1.e1.id".
        paramMap.put(ID, param.getString(number) + "." + entityNumber + ".id");
        paramMap.put(NUMBER, param.getString(number) + "." + entityNumber + ".id");
        paramMap.put(NAME, param.getString(name));
        paramMap.put(TEXT, param.getString(name));
        // type stays the generic entity type, while typeDetail narrows it to admin org when the
        // category matches.
        paramMap.put(TYPE, ParamTypeEnum.DYNAMICOBJECT.getValue());
        paramMap.put(TYPE_DETAIL, CATEGORY_ADMINORG.equals(category) ?
                ParamTypeEnum.ADMINORG.getValue() : ParamTypeEnum.DYNAMICOBJECT.getValue());
        paramMap.put(ENTITY_NUMBER, entityNumber);
        paramMap.put(CATEGORY, category);
        paramMap.put(LEVEL, "2");
        String multipleValue = param.getString(multiple);
        // Only a value of exactly "1" upgrades typeDetail to a multi-select variant, but any
        // non-empty value is copied into the multiple key.
        if (StringUtils.isNotEmpty(multipleValue)) {
            paramMap.put(PARAM_MULTIPLE, multipleValue);
            if (isMultiple(multipleValue)) {
                paramMap.put(TYPE_DETAIL, CATEGORY_ADMINORG.equals(category) ?
                        ParamTypeEnum.MUL_ADMINORG.getValue() : ParamTypeEnum.MUL_DYNAMICOBJECT.getValue());
            }
        }
        return paramMap;
    }

    /**
     * 是否多选
     *
     * @param multiple 是否多选
     * @return 是否多选
     */
    private static boolean isMultiple(String multiple) {
        // Only the exact text "1" counts as multi-select; null, empty or "0" mean single.
        return "1".equals(multiple);
    }

    /**
     * 获取数据实体类型
     *
     * @param entityNumber 实体编号
     * @return 数据实体类型
     */
    private static MainEntityType getDataEntityType(String entityNumber) {
        // Wraps the metadata cache lookup so that any exception becomes a logged error and a null
        // result, which callers treat as "skip this parameter".
        MainEntityType mainEntityType = null;
        try {
            mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        } catch (Exception e) {
            LOGGER.error("读取元数据失败！", e);
            return null;
        }

        return mainEntityType;
    }

    /**
     * 初始化参数、参数类型
     *
     * @param mainEntityType 主实体
     * @param name           父级参数的名称
     * @param number         父级父级的code
     * @param dynProp        选中的属性字段
     * @return 参数列表
     */
    private static List<Map<String, String>> initParamAndType(MainEntityType mainEntityType, String name, String number, String dynProp) {
        // Top-level expansion with no parent property and hasMore false.
        return initParamAndType(mainEntityType, name, number, dynProp, false);
    }

    /**
     * 初始化参数、参数类型
     *
     * @param mainEntityType 主实体
     * @param name           父级参数的名称
     * @param number         父级父级的code
     * @param dynProp        选中的属性字段
     * @param hasMore        是否有更多
     * @return 参数列表
     */
    private static List<Map<String, String>> initParamAndType(MainEntityType mainEntityType, String name, String number, String dynProp, boolean hasMore) {
        // With no parent property, no leading id descriptor is produced.
        return initParamAndType(mainEntityType, name, number, dynProp, null, hasMore);
    }

    /**
     * 初始化参数、参数类型
     *
     * @param mainEntityType 主实体
     * @param name           父级参数的名称
     * @param number         父级父级的code
     * @param dynProp        选中的属性字段
     * @param parentProp     父级属性
     */
    public static List<Map<String, String>> initParamAndType(MainEntityType mainEntityType, String name, String number,
                                                             String dynProp, DynamicProperty parentProp) {
        // Used for nested base data, where parentProp is the referencing field; hasMore is false.
        return initParamAndType(mainEntityType, name, number, dynProp, parentProp, false);
    }
    /**
     * 初始化参数、参数类型
     *
     * @param mainEntityType 主实体
     * @param name           父级参数的名称
     * @param number         父级父级的code
     * @param dynProp        选中的属性字段
     * @param parentProp     父级属性
     * @param hasMore        有更多
     */
    public static List<Map<String, String>> initParamAndType(MainEntityType mainEntityType, String name, String number, String dynProp,
                                                             DynamicProperty parentProp, boolean hasMore) {
        //字段格式化掩码
        Map<String, String> dateFormatMap = Maps.newHashMapWithExpectedSize(16);
        // Reads the entity's runtime form metadata, located through its entity name, only to
        // collect the display masks of field controls.
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainEntityType.getName(), MetaCategory.Form), MetaCategory.Form);
        for (ControlAp control : formMeta.getItems()) {
            if (control instanceof FieldAp) {
                String mask = ((FieldAp) control).getMask();
                if (StringUtils.isNotEmpty(mask)) {
                    // Masks are keyed by control key. Upper-case Y and D become lower case, so a
                    // mask "YYYY-MM-DD" is stored as "yyyy-MM-dd", matching Java date-pattern
                    // letters.
                    dateFormatMap.put(control.getKey(), mask.replaceAll("Y", "y").replaceAll("D", "d"));
                }
            }
        }
        List<Map<String, String>> paramList = Lists.newArrayListWithCapacity(16);

        // Only nested expansions add a leading id descriptor. Its key, such as "p1.e1.f1.id",
        // stands for the referenced record itself, and its entity is taken from parentProp.
        if (null != parentProp) {
            ParamsUtil.initParamType(mainEntityType, name, number + ".id", paramList, dynProp, dateFormatMap, parentProp, hasMore);
        }

        // Each field key is prefixed by the parent path and entity name. With parent "p1", entity
        // "e1" and field "f1" this gives "p1.e1.f1", three segments, which isConfigProp uses as
        // the depth.
        for (String key : mainEntityType.getAllFields().keySet()) {
            ParamsUtil.initParamType(mainEntityType, name, number + "." + mainEntityType.getName() + "." + key, paramList,
                    dynProp, dateFormatMap, parentProp, hasMore);
        }
        // One descriptor per accepted field, in field order, with the optional id descriptor
        // first.
        return paramList;
    }

    /**
     * Resolves a field label. It prefers the property's display name, then the display name of a
     * join property's complex type, and falls back to the raw field key when both are empty.
     */
    private static String getPropertyName(DynamicProperty property, String field, String name) {

        String fName = "";
        if (null != property.getDisplayName()) {
            fName = property.getDisplayName().getLocaleValue();
        } else if (property instanceof JoinProperty) {
            fName = ((JoinProperty) property).getDynamicComplexPropertyType().getDisplayName().getLocaleValue();
        }

        //id字段取父级名称的最后一段
        if ("id".equals(field)) {
            // For the id field the label is the last dot segment of the parent name. "Emp.Dept"
            // gives "Dept"; a name with no dot is returned whole, because lastIndexOf gives -1.
            return name.substring(name.lastIndexOf(".") + 1);
        }
        return StringUtils.isEmpty(fName) ? field : fName;
    }

    /**
     * 判断配置属性
     *
     * @param property     实体属性
     * @param dynProp      已经配置好的实体属性
     * @param key          当前描述符
     * @param resultMap 判断结果（HashMap）
     * @return true/false
     */
    private static boolean isConfigProp(DynamicProperty property, String dynProp, String key,
                                        Map<String, Object> resultMap) {
        // dynProp: [{"Name":"datecol","fDName":"test"}]
        if (StringUtils.isEmpty(dynProp)) {
            // With no selection, every property is accepted and resultMap stays empty. Callers
            // then default queryChildren to false, so base data is never expanded in this case.
            return true;
        }
        boolean queryChildren = false;
        String displayName = "";
        // Only the "Name" entries are used for matching; "fDName" is read later by getDisplayName.
        List<Map<String, String>> dynPropList = SerializationUtils.fromJsonStringToList(dynProp, Map.class);
        List<String> dynPropNumberList = dynPropList.stream()
                .map(map -> map.get("Name"))
                .collect(Collectors.toList());
        // 字段描述符按照"."拆分
        String[] keys = key.split("\\.");
        // Depth examples: a top-level field key "p1.e1.f1" has 3 segments; a field of an expanded
        // base-data field, "p1.e1.f1.e2.g1", has 5. A further nesting level would have 7 and is
        // rejected below.
        int keyLv = keys.length;
        // 超过5层，返回false
        if (keyLv > 5) return false;
        // 超过3层的属性按第3层与最后一层拼接判断，其余采取常规判断
        if (keyLv > 3) {
            // Nested keys are matched as the third segment plus the last one. "p1.e1.f1.e2.g1" is
            // checked as "f1.g1", and the nested id key "p1.e1.f1.id" as "f1.id".
            String propNumber;
            propNumber = keys[2] +"."+ keys[keyLv-1];
            if (!dynPropNumberList.contains(propNumber)) {
                return false;
            }
            // For nested keys queryChildren stays false, so expansion never goes past one nested
            // level.
            displayName = getDisplayName(dynPropList, propNumber);
        } else {
            if (property instanceof BasedataProp) {
                // 基础资料(N层)
                queryChildren = dynPropNumberList.stream().anyMatch(str -> str.startsWith(property.getName() + "."));
                // A base-data field is kept if it is selected itself, or if any selection starts
                // with its name and a dot. Selection "dept.name" keeps "dept" and sets
                // queryChildren, which makes the caller expand it.
                if (!dynPropNumberList.contains(property.getName()) && !queryChildren) {
                    return false;
                }
            } else if (!dynPropNumberList.contains(property.getName())) {
                // Non-base-data fields need an exact name match.
                return false;
            }
            // A custom label is looked up under the plain property name for top-level keys.
            displayName = getDisplayName(dynPropList, property.getName());
        }
        // Both results are always written on this path, so the callers' defaults only matter for
        // the empty-selection case.
        resultMap.put("queryChildren", queryChildren);
        resultMap.put("displayName", displayName);
        return true
                ;
    }

    /**
     * 获取自定义属性名称
     *
     * @param dynPropList 自定义属性列表
     * @param propNumber  属性编号
     * @return 自定义属性名称
     */
    private static String getDisplayName(List<Map<String, String>> dynPropList, String propNumber) {
        // Scans every entry, so when several entries share the name, the last one with a non-empty
        // fDName wins.
        String displayName = "";
        for (Map<String, String> dynPropMap : dynPropList) {
            if (propNumber.equals(dynPropMap.get("Name"))) {
                if (StringUtils.isNotEmpty(dynPropMap.get("fDName"))){
                    displayName = dynPropMap.get("fDName");
                    try {
                        // fDName may be a JSON map of locale values, which becomes the
                        // current-locale text. Text that fails to parse is kept exactly as stored.
                        displayName = LocaleString.fromMap(SerializationUtils.fromJsonString(displayName, Map.class)).getLocaleValue();
                    } catch (Exception ignored) {}

                }
            }
        }
        return displayName;
    }
    /**
     * 获取显示名称
     *
     * @param displayName 自定义名称
     * @param property 属性
     * @param field 字段名
     * @param name 参数名称
     * @return 全名称
     */
    private static String getText(String displayName, DynamicProperty property, String field, String name) {
        // Shown text: the custom label if set, otherwise the property's own label.
        String fName = getPropertyName(property, field, name);
        return StringUtils.isNotEmpty(displayName) ? displayName : fName;
    }

    /**
     * 获取显示名称
     *
     * @param displayName 自定义名称
     * @param property 属性
     * @param field 字段名
     * @param name 参数名称
     * @return 编码
     */
    private static String getName(String displayName, DynamicProperty property, String field, String name) {
        String fName = getPropertyName(property, field, name);
        // Without a custom label the name is the parent name, a dot and the field label; "Emp" and
        // "Dept" give "Emp.Dept". That value is passed into nested expansion, where
        // getPropertyName reuses its last segment for the id field.
        return StringUtils.isNotEmpty(displayName) ? displayName : name + "." + fName;
    }

    /**
     * 初始化参数类型
     *
     * @param mainEntityType 主实体
     * @param name           父级参数的名称
     * @param key            字段描述符
     * @param paramList      最终返回的参数list
     * @param dynProp        选中的
     * @param dateFormatMap  日期格式化信息
     * @param parentProp     父级属性
     */
    private static void initParamType(MainEntityType mainEntityType, String name, String key,
                                      List<Map<String, String>> paramList, String dynProp,
                                      Map<String, String> dateFormatMap, DynamicProperty parentProp,
                                      boolean hasMore) {
        // 添加基础资料的全编码(number.billhead.number)(number.billhead.id)
        String field = key.substring(key.lastIndexOf('.') + 1);
        // The last key segment is resolved against the current entity. A key whose segment is not
        // a property there produces no descriptor.
        DynamicProperty property = mainEntityType.getProperty(field);
        if (null == property) {
            return;
        }
        // isConfigProp fills resultMap only when a selection exists; the defaults below cover the
        // other case.
        Map<String, Object> resultMap = new HashMap<>();
        if (!isConfigProp(property, dynProp, key, resultMap)) {
            return;
        }
        boolean queryChildren = (Boolean) resultMap.getOrDefault("queryChildren", false);
        String displayName = (String) resultMap.getOrDefault("displayName", "");
        Map<String, String> paramMap = Maps.newHashMapWithExpectedSize(5);
        paramMap.put(ID, key);
        paramMap.put(NUMBER, key);
        // Field descriptors sit one level below their entity root; an expanded base-data field is
        // lowered to level 2 further down.
        paramMap.put(LEVEL, "3");
        String text = getText(displayName, property, field, name);
        // name is replaced by the composed name, so a nested expansion below receives the full
        // path label.
        name = getName(displayName, property, field, name);
        paramMap.put(TEXT, text);
        paramMap.put(NAME, name);
        // The property's Java type name selects the descriptor type; any type not listed falls
        // through to string.
        String type = property.getPropertyType().getTypeName();
        // The id field describes the referenced record of the parent base-data field. With no
        // parentProp the entity number and the category are both empty.
        if ("id".equals(field)) {
            String entityNumber = getEntityNumber(parentProp);
            String category = getCategory(entityNumber);
            paramMap.put(ID, key);
            paramMap.put(NUMBER, key);
            paramMap.put(TYPE, ParamTypeEnum.DYNAMICOBJECT.getValue());
            paramMap.put(TYPE_DETAIL, CATEGORY_ADMINORG.equals(category) ?
                    ParamTypeEnum.ADMINORG.getValue() : ParamTypeEnum.DYNAMICOBJECT.getValue());
            paramMap.put(ENTITY_NUMBER, entityNumber);
            paramMap.put(CATEGORY, category);
            // A multi-select parent makes the id descriptor multi-select too.
            if (parentProp instanceof MulBasedataProp) {
                paramMap.put(PARAM_MULTIPLE, MULTIPLE_TRUE);
                paramMap.put(TYPE_DETAIL, CATEGORY_ADMINORG.equals(category) ?
                        ParamTypeEnum.MUL_ADMINORG.getValue() : ParamTypeEnum.MUL_DYNAMICOBJECT.getValue());
            }
        } else if ("java.lang.String".equals(type)
                || "java.lang.Byte".equals(type)
                || "java.lang.Character".equals(type)
                || "kd.bos.dataentity.entity.ILocaleString".equals(type)) {
            // Text-like types start as string; setEnumList may then change typeDetail to an enum
            // detail when the field filters as an enum.
            paramMap.put(TYPE, ParamTypeEnum.STRING.getValue());
            paramMap.put(TYPE_DETAIL, ParamTypeEnum.STRING.getValue());
            // 枚举类型
            setEnumList(property, paramMap);
        } else if ("java.util.Date".equals(type)) {
            paramMap.put(TYPE, ParamTypeEnum.DATE.getValue());
            paramMap.put(TYPE_DETAIL, ParamTypeEnum.DATE.getValue());
            // 时间换算
            if (StringUtils.isNotEmpty(dateFormatMap.get(property.getName()))) {
                paramMap.put(DATE_FORMAT, dateFormatMap.get(property.getName()));
            }
        } else if ("java.lang.Short".equals(type)
                || "java.lang.Integer".equals(type)
                || "java.lang.Long".equals(type)
                || "java.lang.Float".equals(type)
                || "java.lang.Double".equals(type)
                || "java.math.BigDecimal".equals(type)) {
            // All numeric Java types share one number type.
            paramMap.put(TYPE, ParamTypeEnum.NUMBER.getValue());
            paramMap.put(TYPE_DETAIL, ParamTypeEnum.NUMBER.getValue());
        } else if ("java.lang.Boolean".equals(type) || "boolean".equals(type)) {
            paramMap.put(TYPE, ParamTypeEnum.BOOLEAN.getValue());
            paramMap.put(TYPE_DETAIL, ParamTypeEnum.BOOLEAN.getValue());
            // Booleans offer a fixed two-entry choice list, built by getBoolean and serialized as
            // JSON.
            paramMap.put(ENUM_LIST, SerializationUtils.toJsonString(getBoolean()));
        } else if ("kd.bos.dataentity.entity.DynamicObject".equals(type)) {
            // The referenced entity comes from the property's base entity id; it is empty when the
            // property is not a base-data property.
            String entityNumber = getEntityNumber(property);
            // When expanded, this descriptor becomes a level-2 node whose children are the
            // referenced entity's selected fields, led by an id descriptor because this property
            // is passed as parentProp.
            if (queryChildren) {
                MainEntityType childMainEntityType = getDataEntityType(entityNumber);
                if (childMainEntityType == null) {
                    return;
                }
                paramMap.put(LEVEL, "2");
                // The nested call uses the overload that fixes hasMore to false, so deeper nodes
                // never carry the flag.
                paramMap.put(CHILDREN, SerializationUtils.toJsonString(ParamsUtil.initParamAndType(childMainEntityType,
                        name, key, dynProp, property)));
                paramMap.put(HAS_MORE, String.valueOf(hasMore));
                paramMap.put(ENTITY_NUMBER, entityNumber);
                // The expanded node keeps number but drops id.
                paramMap.remove("id");
            } else {
                String category = getCategory(entityNumber);
                // Without expansion the field is a leaf pointing at the referenced record's id:
                // key "p1.e1.f1" becomes "p1.e1.f1.id".
                paramMap.put(ID, key + ".id");
                paramMap.put(NUMBER, key + ".id");
                paramMap.put(TYPE, ParamTypeEnum.DYNAMICOBJECT.getValue());
                paramMap.put(TYPE_DETAIL, CATEGORY_ADMINORG.equals(category) ?
                        ParamTypeEnum.ADMINORG.getValue() : ParamTypeEnum.DYNAMICOBJECT.getValue());
                paramMap.put(ENTITY_NUMBER, entityNumber);
                paramMap.put(CATEGORY, category);
                if (property instanceof MulBasedataProp) {
                    paramMap.put(PARAM_MULTIPLE, MULTIPLE_TRUE);
                    paramMap.put(TYPE_DETAIL, CATEGORY_ADMINORG.equals(category) ?
                            ParamTypeEnum.MUL_ADMINORG.getValue() : ParamTypeEnum.MUL_DYNAMICOBJECT.getValue());
                } else {
                    // 多选以外-内层有更多
                    paramMap.put(HAS_MORE, String.valueOf(hasMore));
                }
            }
        } else {
            // Unrecognised types are presented as strings.
            paramMap.put(TYPE, ParamTypeEnum.STRING.getValue());
            paramMap.put(TYPE_DETAIL, ParamTypeEnum.STRING.getValue());
        }
        // Every branch except the failed child-metadata case ends by adding exactly one
        // descriptor.
        paramList.add(paramMap);
    }


    /**
     * 判断是否是行政组织
     *
     * @param entityNumber 实体编号
     * @return 是否是行政组织
     */
    public static boolean isAdminOrg(String entityNumber) {
        // Matches the admin-org entity number exactly; getCategory relies on it.
        return "haos_adminorghr".equals(entityNumber);
    }

    /**
     * 判断是否是人员
     *
     * @param entityNumber 实体编号
     * @return true/false
     */
    private static boolean isPerson(String entityNumber) {
        // Two entity numbers count as person; the comparison is exact and case-sensitive.
        return "hsas_personhr".equals(entityNumber) || "bos_user".equals(entityNumber);
    }

    /**
     * 获取类别
     *
     * @param entityNumber 实体编号
     * @return 类别
     */
    private static String getCategory(String entityNumber) {
        // Admin org is checked first. An unmatched, empty or null number yields an empty category.
        if (isAdminOrg(entityNumber)) {
            return CATEGORY_ADMINORG;
        }
        if (isPerson(entityNumber)) {
            return "person";
        }
        return "";
    }

    /**
     * 获取实体编号
     *
     * @param property 属性
     * @return 编号
     */
    private static String getEntityNumber(Object property) {
        // Accepts an entity number string or a base-data property. Anything else, including null,
        // gives an empty string instead of failing.
        String entityNumber;
        if (property instanceof String) {
            entityNumber = (String) property;
        } else if (property instanceof BasedataProp) {
            entityNumber = ((BasedataProp) property).getBaseEntityId();
        } else if (property instanceof MulBasedataProp) {
            entityNumber = ((MulBasedataProp) property).getBaseEntityId();
        } else {
            entityNumber = "";
        }
        return entityNumber;
    }

    /**
     * A fresh list on every call: "yes" maps to true and "no" to false, with labels as
     * LocaleStrings from the resource bundle.
     */
    private static List<Map<String, Object>> getBoolean() {
        List<Map<String, Object>> booleanList = Lists.newArrayListWithExpectedSize(2);
        Map<String, Object> trueMap = Maps.newHashMapWithExpectedSize(2);
        LocaleString trueString = new LocaleString(ResManager.loadKDString("是", "ParamsUtil_1", "bos-ext-hr", new Object[0]));
        trueMap.put("name", trueString);
        trueMap.put("value", Boolean.TRUE);
        booleanList.add(trueMap);
        Map<String, Object> falseMap = Maps.newHashMapWithExpectedSize(2);
        LocaleString falseString = new LocaleString(ResManager.loadKDString("否", "ParamsUtil_2", "bos-ext-hr", new Object[0]));
        falseMap.put("name", falseString);
        falseMap.put("value", Boolean.FALSE);
        booleanList.add(falseMap);
        return booleanList;
    }

    /**
     * 获取输入参数 ，按照参数类型key
     *
     * @param sceneId 场景id
     * @return 输入参数
     */
    public static Map<String, List<Map<String, String>>> getInputValueParamMap(Long sceneId) {
        // 取出入参规则,用于页面显示;每一个parent都要拿出一级, 1级是名称
        DynamicObjectCollection inputParams = RuleEngineHelper.getInputParams(sceneId);
        // Same input rows as getInputParam, grouped by type key instead of by category.
        return getParamIdMap(inputParams);
    }


    /**
     * 获取参数列表，按照参数类型放入不同的集合
     *
     * @param params 参数
     * @return 参数列表，按照参数类型放入不同的集合
     */
    private static Map<String, List<Map<String, String>>> getParamIdMap(DynamicObjectCollection params) {
        // Three maps are filled while scanning rows (entity roots, basic fields, base data) and
        // are then merged into paramMap under the same type keys.
        Map<String, List<Map<String, String>>> paramMap = Maps.newHashMapWithExpectedSize(100);
        Map<String, List<Map<String, String>>> dynamicObjectMap = Maps.newHashMapWithExpectedSize(100);
        Map<String, List<Map<String, String>>> baseObjectParamMap = Maps.newHashMapWithExpectedSize(100);
        Map<String, List<Map<String, String>>> baseDataParamMap = Maps.newHashMapWithExpectedSize(100);
        for (DynamicObject obj : params) {
            // The raw type also becomes the grouping key for plain parameters in the final branch.
            String type = obj.getString(ParamsUtil.INPUT_PARAMSTYPE);
            if (ParamTypeEnum.DYNAMICOBJECT.getValue().equals(obj.getString(ParamsUtil.INPUT_PARAMSTYPE))) {
                // 动态实体的话，提取实体code，递归放入子节点
                Map<String, List<Map<String, String>>> dynamicObjectParamMap = Maps.newHashMapWithExpectedSize(100);
                if (null == obj.get(ParamsUtil.INPUTOBJECT)) {
                    throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("%s编码对应的业务对象不存在。", "ParamsUtil_0", "bos-ext-hr", new Object[0]), obj.get(ParamsUtil.INPUT_PARAMNUMBER)));
                }
                String entityNumber = (((DynamicObject) obj.get(ParamsUtil.INPUTOBJECT))).get(ParamsUtil.NUMBER).toString();
                MainEntityType mainEntityType = getDataEntityType(entityNumber);
                if (mainEntityType == null) {
                    continue;
                }
                // parentProp is null, so the root id descriptor added by initParamAndTypeMap has
                // no entity number and falls under the plain typeDetail key.
                initParamAndTypeMap(mainEntityType, obj.getString(ParamsUtil.INPUT_NAME),
                        obj.getString(ParamsUtil.INPUT_PARAMNUMBER), dynamicObjectParamMap,
                        obj.getString(ParamsUtil.INPUT_DYN_PROP), null);
                // One root node is made per type key, holding only that key's fields. A single
                // entity parameter can therefore appear under several keys, each time with its
                // parameter name as text.
                for (Map.Entry<String, List<Map<String, String>>> entry : dynamicObjectParamMap.entrySet()) {
                    Map<String, String> rootMap = Maps.newHashMapWithExpectedSize(2);
                    rootMap.put(TEXT, obj.getString(ParamsUtil.INPUT_NAME));
                    rootMap.put(CHILDREN, SerializationUtils.toJsonString(entry.getValue()));
                    // The new list from getOrDefault is only kept because of the put that follows;
                    // this pattern repeats throughout.
                    List<Map<String, String>> typeList = dynamicObjectMap.getOrDefault(entry.getKey(), Lists.newArrayListWithCapacity(100));
                    typeList.add(rootMap);
                    dynamicObjectMap.put(entry.getKey(), typeList);
                }
            } else if (ParamTypeEnum.BASEDATA.getValue().equals(obj.getString(ParamsUtil.INPUT_PARAMSTYPE))) {
                // 基础资料的话，转为动态实体进行处理
                Map<String, String> baseDataRow = getBaseDataMap(obj, ParamsUtil.INPUTOBJECT, ParamsUtil.INPUT_NAME,
                        ParamsUtil.INPUT_PARAMNUMBER, ParamsUtil.INPUT_MULTIPLE);
                // Key example: a single-select base-data row referencing "e1" is stored under its
                // typeDetail value, "_" and "e1".
                String typeKey = baseDataRow.get(TYPE_DETAIL) + "_" + baseDataRow.get(ENTITY_NUMBER);
                List<Map<String, String>> typeList = baseDataParamMap.getOrDefault(typeKey, Lists.newArrayListWithCapacity(100));
                typeList.add(baseDataRow);
                baseDataParamMap.put(typeKey, typeList);
                // A single-select base-data parameter is also listed under the "mul_" form of its
                // key, so it is offered where a multi-select of that entity is looked up.
                if (!isMultiple(obj.getString(ParamsUtil.INPUT_MULTIPLE))) {
                    // 基础资料单选时，放入多选节点
                    typeKey = "mul_" + typeKey;
                    typeList = baseDataParamMap.getOrDefault(typeKey, Lists.newArrayListWithCapacity(100));
                    typeList.add(baseDataRow);
                    baseDataParamMap.put(typeKey, typeList);
                }
            } else if (ParamTypeEnum.ENUM.getValue().equals(obj.getString(ParamsUtil.INPUT_PARAMSTYPE))) {
                // "1" in the multiple column gives the multi-enum detail; anything else gives the
                // single-enum detail.
                String typeDetail = isMultiple(obj.getString(ParamsUtil.INPUT_MULTIPLE)) ?
                        ParamTypeEnum.MUL_ENUM.getValue() : ParamTypeEnum.ENUM.getValue();
                // Unlike getEnumMap, this descriptor carries no enumList and no multiple flag.
                Map<String, String> map = Maps.newHashMapWithExpectedSize(5);
                map.put(ID, obj.getString(ParamsUtil.INPUT_PARAMNUMBER));
                map.put(NUMBER, obj.getString(ParamsUtil.INPUT_PARAMNUMBER));
                map.put(TEXT, obj.getLocaleString(ParamsUtil.INPUT_NAME).getLocaleValue());
                map.put(NAME, obj.getLocaleString(ParamsUtil.INPUT_NAME).getLocaleValue());
                map.put(TYPE, ParamTypeEnum.STRING.getValue());
                map.put(TYPE_DETAIL, typeDetail);
                List<Map<String, String>> typeList = baseObjectParamMap.getOrDefault(typeDetail, Lists.newArrayListWithCapacity(100));
                typeList.add(map);
                baseObjectParamMap.put(typeDetail, typeList);
                // A single-select enum is also filed under "mul_" plus the single-enum value.
                if (ParamTypeEnum.ENUM.getValue().equals(typeDetail)) {
                    // 单选枚举，放入多选节点
                    typeDetail = "mul_" + typeDetail;
                    typeList = baseObjectParamMap.getOrDefault(typeDetail, Lists.newArrayListWithCapacity(100));
                    typeList.add(map);
                    baseObjectParamMap.put(typeDetail, typeList);
                }
            } else {
                // 其余一级属性，直接填入
                Map<String, String> map = Maps.newHashMapWithExpectedSize(5);
                map.put(ID, obj.getString(ParamsUtil.INPUT_PARAMNUMBER));
                map.put(NUMBER, obj.getString(ParamsUtil.INPUT_PARAMNUMBER));
                map.put(TEXT, obj.getString(ParamsUtil.INPUT_NAME));
                map.put(NAME, obj.getString(ParamsUtil.INPUT_NAME));
                // Plain parameters are keyed by their raw type value, with type and typeDetail
                // equal to it.
                map.put(TYPE, type);
                map.put(TYPE_DETAIL, type);
                map.put(DATE_FORMAT, obj.getString(ParamsUtil.INPUT_DATE_FORMAT));
                List<Map<String, String>> typeList = baseObjectParamMap.getOrDefault(type, Lists.newArrayListWithCapacity(100));
                typeList.add(map);
                baseObjectParamMap.put(type, typeList);
            }
        }
        // Each basic-field key gets one group node wrapping its entries. Because this merge runs
        // first, group nodes precede entity roots in any shared key's list.
        if (!baseObjectParamMap.isEmpty()) {

            for (Map.Entry<String, List<Map<String, String>>> entry : baseObjectParamMap.entrySet()) {
                List<Map<String, String>> typeList = paramMap.getOrDefault(entry.getKey(), Lists.newArrayListWithCapacity(100));
                typeList.add(getBaseFieldMap(entry.getValue()));
                paramMap.put(entry.getKey(), typeList);
            }

        }
        // Each base-data key gets one base-data group node wrapping its entries.
        if (!baseDataParamMap.isEmpty()) {
            for (Map.Entry<String, List<Map<String, String>>> entry : baseDataParamMap.entrySet()) {
                List<Map<String, String>> typeList = paramMap.getOrDefault(entry.getKey(), Lists.newArrayListWithCapacity(100));
                typeList.add(getBaseDataMap(entry.getValue()));
                paramMap.put(entry.getKey(), typeList);
            }
        }
        // Entity roots are appended as they are, after any group nodes already stored under the
        // same key.
        if (!dynamicObjectMap.isEmpty()) {
            for (Map.Entry<String, List<Map<String, String>>> entry : dynamicObjectMap.entrySet()) {
                List<Map<String, String>> typeList = paramMap.getOrDefault(entry.getKey(), Lists.newArrayListWithCapacity(100));
                typeList.addAll(entry.getValue());
                paramMap.put(entry.getKey(), typeList);
            }
        }
        // Keys with no matching parameters are simply absent.
        return paramMap;
    }

    /**
     * 获取基础属性集合
     *
     * @param childRen 基础属性
     * @return 基础属性map
     */
    private static Map<String, String> getBaseFieldMap(List<Map<String, String>> childRen) {
        // A level-1 group node labelled with the localized basic-properties text; its entries are
        // stored as JSON.
        Map<String, String> baseFieldMap = Maps.newHashMapWithExpectedSize(2);
        baseFieldMap.put(TEXT, ResManager.loadKDString("基本属性", "ParamsUtil_3", "bos-ext-hr", new Object[0]));
        baseFieldMap.put(CHILDREN, SerializationUtils.toJsonString(childRen));
        baseFieldMap.put(LEVEL, "1");
        return baseFieldMap;
    }

    /**
     * 获取基础数据集合
     *
     * @param childRen 基础数据
     * @return 基础数据map
     */
    private static Map<String, String> getBaseDataMap(List<Map<String, String>> childRen) {
        // A level-1 group node labelled with the localized base-data text. This overload takes a
        // list, unlike the row-based getBaseDataMap above.
        Map<String, String> baseDataMap = Maps.newHashMapWithExpectedSize(2);
        baseDataMap.put(TEXT, ResManager.loadKDString("基础资料", "ParamsUtil_4", "bos-ext-hr", new Object[0]));
        baseDataMap.put(CHILDREN, SerializationUtils.toJsonString(childRen));
        baseDataMap.put(LEVEL, "1");
        return baseDataMap;
    }

    /**
     * 获取参数列表
     *
     * @param mainEntityType 主实体
     * @param name           父级参数的名称
     * @param number         父级父级的code
     * @param paramMap       参数列表
     * @param dynProp        已选选择属性
     * @param parentProp     父级属性
     */
    private static void initParamAndTypeMap(MainEntityType mainEntityType, String name, String number,
                                            Map<String, List<Map<String, String>>> paramMap, String dynProp,
                                            DynamicProperty parentProp) {
        // Unlike initParamAndType, the id descriptor is attempted even at top level, where
        // parentProp is null and its entity number is empty.
        initParamTypeMap(mainEntityType, name, number + ".id", paramMap, dynProp, parentProp);

        // Field keys are built as in initParamAndType, so the depth rules in isConfigProp apply in
        // the same way.
        for (String key : mainEntityType.getAllFields().keySet()) {
            ParamsUtil.initParamTypeMap(mainEntityType, name, number + "." + mainEntityType.getName() + "." + key,
                    paramMap, dynProp, parentProp);
        }
    }

    /**
     * 初始化参数类型
     *
     * @param mainEntityType 主实体
     * @param name           父级参数的名称
     * @param key            字段描述符
     * @param typeMap        参数列表
     * @param dynProp        已选选择属性
     * @param parentProp     父级属性
     */
    private static void initParamTypeMap(MainEntityType mainEntityType, String name, String key,
                                         Map<String, List<Map<String, String>>> typeMap, String dynProp,
                                         DynamicProperty parentProp) {
        // 添加基础资料的全编码(number.billhead.number)(number.billhead.id)
        String field = key.substring(key.lastIndexOf('.') + 1);
        // Field resolution and filtering match initParamType. The descriptor gets no level key
        // here, and date fields get no dateFormat.
        DynamicProperty property = mainEntityType.getProperty(field);
        if (null == property) {
            return;
        }
        Map<String, Object> resultMap = new HashMap<>();
        if (!isConfigProp(property, dynProp, key, resultMap)) {
            return;
        }
        // Defaults apply when no selection was configured.
        boolean queryChildren = (Boolean) resultMap.getOrDefault("queryChildren", false);
        String displayName = (String) resultMap.getOrDefault("displayName", "");
        Map<String, String> paramMap = Maps.newHashMapWithExpectedSize(16);
        paramMap.put(ID, key);
        paramMap.put(NUMBER, key);
        String text = getText(displayName, property, field, name);
        // The composed name is passed down when a base-data field is expanded.
        name = getName(displayName, property, field, name);
        paramMap.put(TEXT, text);
        paramMap.put(NAME, name);
        String type = property.getPropertyType().getTypeName();
        // The id field takes its entity from parentProp; a multi-select parent gives a
        // multi-select detail.
        if ("id".equals(field)) {
            String entityNumber = getEntityNumber(parentProp);
            String category = getCategory(entityNumber);
            paramMap.put(ID, key);
            paramMap.put(NUMBER, key);
            paramMap.put(TYPE, ParamTypeEnum.DYNAMICOBJECT.getValue());
            paramMap.put(TYPE_DETAIL, CATEGORY_ADMINORG.equals(category) ?
                    ParamTypeEnum.ADMINORG.getValue() : ParamTypeEnum.DYNAMICOBJECT.getValue());
            paramMap.put(ENTITY_NUMBER, entityNumber);
            paramMap.put(CATEGORY, category);
            if (parentProp instanceof MulBasedataProp) {
                paramMap.put(PARAM_MULTIPLE, MULTIPLE_TRUE);
                paramMap.put(TYPE_DETAIL, CATEGORY_ADMINORG.equals(category) ?
                        ParamTypeEnum.MUL_ADMINORG.getValue() : ParamTypeEnum.MUL_DYNAMICOBJECT.getValue());
            }
        } else if ("java.lang.String".equals(type)
                || "java.lang.Byte".equals(type)
                || "java.lang.Character".equals(type)
                || "kd.bos.dataentity.entity.ILocaleString".equals(type)) {
            // setEnumList may change typeDetail to an enum detail, which changes the key it is
            // filed under.
            paramMap.put(TYPE, ParamTypeEnum.STRING.getValue());
            paramMap.put(TYPE_DETAIL, ParamTypeEnum.STRING.getValue());
            // 枚举类型
            setEnumList(property, paramMap);
        } else if ("java.util.Date".equals(type)) {
            paramMap.put(TYPE, ParamTypeEnum.DATE.getValue());
            paramMap.put(TYPE_DETAIL, ParamTypeEnum.DATE.getValue());
        } else if ("java.lang.Short".equals(type)
                || "java.lang.Integer".equals(type)
                || "java.lang.Long".equals(type)
                || "java.lang.Float".equals(type)
                || "java.lang.Double".equals(type)
                || "java.math.BigDecimal".equals(type)) {
            paramMap.put(TYPE, ParamTypeEnum.NUMBER.getValue());
            paramMap.put(TYPE_DETAIL, ParamTypeEnum.NUMBER.getValue());
        } else if ("java.lang.Boolean".equals(type) || "boolean".equals(type)) {
            paramMap.put(TYPE, ParamTypeEnum.BOOLEAN.getValue());
            paramMap.put(TYPE_DETAIL, ParamTypeEnum.BOOLEAN.getValue());
            // The same fixed yes/no list as in initParamType.
            paramMap.put(ENUM_LIST, SerializationUtils.toJsonString(ParamsUtil.getBoolean()));
        } else if ("kd.bos.dataentity.entity.DynamicObject".equals(type)) {
            String entityNumber = getEntityNumber(property);
            // An expanded base-data field adds no descriptor of its own. Its child entity's
            // fields, led by an id descriptor for this property, go into the same typeMap with
            // this key as their prefix.
            if (queryChildren) {
                MainEntityType childMainEntityType = getDataEntityType(entityNumber);
                if (childMainEntityType == null) {
                    return;
                }
                ParamsUtil.initParamAndTypeMap(childMainEntityType, name, key, typeMap, dynProp, property);
                return;
            } else {
                String category = getCategory(entityNumber);
                // An unexpanded reference points at the record id, for example "p1.e1.f1.id".
                paramMap.put(ID, key + ".id");
                paramMap.put(NUMBER, key + ".id");
                paramMap.put(TYPE, ParamTypeEnum.DYNAMICOBJECT.getValue());
                paramMap.put(TYPE_DETAIL, CATEGORY_ADMINORG.equals(category) ?
                        ParamTypeEnum.ADMINORG.getValue() : ParamTypeEnum.DYNAMICOBJECT.getValue());
                paramMap.put(ENTITY_NUMBER, entityNumber);
                paramMap.put(CATEGORY, category);
                if (property instanceof MulBasedataProp) {
                    paramMap.put(PARAM_MULTIPLE, MULTIPLE_TRUE);
                    paramMap.put(TYPE_DETAIL, CATEGORY_ADMINORG.equals(category) ?
                            ParamTypeEnum.MUL_ADMINORG.getValue() : ParamTypeEnum.MUL_DYNAMICOBJECT.getValue());
                }
            }
        } else {
            paramMap.put(TYPE, ParamTypeEnum.STRING.getValue());
            paramMap.put(TYPE_DETAIL, ParamTypeEnum.STRING.getValue());
        }
        // Descriptors with an entity are keyed by typeDetail, "_" and the entity number; others by
        // typeDetail alone. So references to different entities never share a list.
        String typeDetail = paramMap.get(TYPE_DETAIL);
        String typeKey = StringUtils.isNotEmpty(paramMap.get(ENTITY_NUMBER))
                ? typeDetail + "_" + paramMap.get(ENTITY_NUMBER) : typeDetail;
        List<Map<String, String>> typeList = typeMap.getOrDefault(typeKey, Lists.newArrayListWithCapacity(100));
        typeList.add(paramMap);
        typeMap.put(typeKey, typeList);
        // Single-select enum, entity and admin-org descriptors are also filed under the "mul_"
        // key, as the row-level branches of getParamIdMap do.
        if (ParamTypeEnum.ENUM.getValue().equals(typeDetail)
                || ParamTypeEnum.DYNAMICOBJECT.getValue().equals(typeDetail)
                || ParamTypeEnum.ADMINORG.getValue().equals(typeDetail)) {
            // 单选枚举、单选动态实体、单选行政组织 放入多选节点
            typeKey = "mul_" + typeKey;
            List<Map<String, String>> mulTypeList = typeMap.getOrDefault(typeKey, Lists.newArrayListWithCapacity(100));
            mulTypeList.add(paramMap);
            typeMap.put(typeKey, mulTypeList);
        }
    }


    /**
     * 设置枚举值
     *
     * @param property 属性
     * @param paramMap 参数Map
     */
    private static void setEnumList(DynamicProperty property, Map<String, String> paramMap) {
        // Only properties whose filter control type is "enum" are treated as combos; for every
        // other string-like field the map is left unchanged.
        String controlType = ((FieldProp) property).getFilterControlType();
        if ("enum".equals(controlType)) {
            List<ValueMapItem> mapItemList = ((ComboProp) property).getComboItems();
            // The combo items are serialized in full as JSON under enumList.
            paramMap.put(ENUM_LIST, SerializationUtils.toJsonString(mapItemList));
            paramMap.put(TYPE_DETAIL, ParamTypeEnum.ENUM.getValue());
            // A multi-select combo gets the multiple flag and the multi-enum detail, replacing the
            // single-enum detail set just above.
            if (property instanceof MulComboProp) {
                paramMap.put(PARAM_MULTIPLE, MULTIPLE_TRUE);
                paramMap.put(TYPE_DETAIL, ParamTypeEnum.MUL_ENUM.getValue());
            }
        }
    }

    /**
     * 获取入参中行政组织类型的参数，编码 : 名称
     *
     * @param sceneId 场景id
     * @return 行政组织参数的编码与名称
     */
    public static Map<String, String> getAdminOrgParam(Long sceneId) {
        // Builds on the flat input list; the map links each admin-org parameter path to its name.
        Map<String, String> orgParamMap = Maps.newHashMapWithExpectedSize(8);
        List<Map<String, String>> inputParamList = getInputParamData(sceneId);
        getAdminOrgParam(inputParamList, orgParamMap);
        return orgParamMap;
    }

    /**
     * 递归收集入参中行政组织类型的参数，编码 : 名称
     *
     * @param inputParamList 入参集合
     * @param orgParamMap orgParamMap
     */
    private static void getAdminOrgParam(List<Map<String, String>> inputParamList, Map<String, String> orgParamMap) {
        // Admin-org descriptors are recorded and not searched further. Other descriptors with
        // children have their JSON parsed and searched recursively, which reaches fields of
        // expanded base data.
        for (Map<String, String> inputParam : inputParamList) {
            if (ParamTypeEnum.ADMINORG.getValue().equals(inputParam.get(TYPE_DETAIL))) {
                // A later descriptor with the same number overwrites the earlier name.
                orgParamMap.put(inputParam.get(NUMBER), inputParam.get(NAME));
            } else if (inputParam.containsKey(CHILDREN)) {
                // Children are stored as JSON text, so they must be parsed back into maps before
                // the recursive search.
                List<Map<String, String>> childrenMap = SerializationUtils.fromJsonStringToList(inputParam.get(CHILDREN), Map.class);
                getAdminOrgParam(childrenMap, orgParamMap);
            }
        }
    }
}
