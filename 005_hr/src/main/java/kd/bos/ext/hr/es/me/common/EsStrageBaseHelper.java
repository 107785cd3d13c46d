/*
 * Builds Elasticsearch batch documents from query-entity data and deletes such documents from the
 * "hr" storage. parseSelectField splits the query's select fields into main and nested property
 * names. buildBatchBaseValue then calls queryJoinDynamicObjects to load the joined entities' rows
 * for all main objects at once, grouped by join key and with encrypted fields swapped for
 * ciphertext. For each main object, readPropValue reads its own values and buildPropertyValue
 * attaches the matching joined rows as nested values. A one-to-many join entity produces one
 * document per joined row, with the id "mainId-joinId".
 */
package kd.bos.ext.hr.es.me.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QSConditionRow;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.mulentities.QuerySourceJoinRelation;
import kd.bos.entity.mulentities.expr.QSIdentifierExpr;
import kd.bos.ext.hr.es.api.EsBatchValue;
import kd.bos.ext.hr.es.api.EsDataType;
import kd.bos.ext.hr.es.api.EsPropertyValue;
import kd.bos.ext.hr.es.api.storage.EsFilterField;
import kd.bos.ext.hr.es.api.storage.EsStorage;
import kd.bos.ext.hr.es.api.storage.EsStorageFactory;
import kd.bos.ext.hr.es.me.dao.EntityEsConfigService;
import kd.bos.ext.hr.es.me.dao.HrBusinessEncryptDataDao;
import kd.bos.ext.hr.es.me.utils.QFilterUtilHR;
import kd.bos.ext.hr.es.me.vo.JoinEntityDO;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * es 共通方法工具类
 *
 */
public class EsStrageBaseHelper {

    /**
     * Joins a main object's id and a joined row's id into a document id, so main id 100 with
     * joined row 7 gives "100-7".
     */
    public static String IDS_SEPARATOR = "-";

    private static final Log logger = LogFactory.getLog(EsStrageBaseHelper.class);

    public static void optEndLog(String opt, long startTime) {
        // Elapsed wall-clock time in milliseconds since the caller's startTime.
        final long ms = System.currentTimeMillis() - startTime;
        final String msg = "----optEndLog----" + opt + "------" + ms + "ms----\r\n";
        logger.info(msg);
    }

    public static QueryEntity getQueryEntity(String entityName) {

        // Returns null when no form is registered under this number; otherwise the entity metadata
        // is read and its root entity is cast to a QueryEntity.
        final String queryFormId = MetadataDao.getIdByNumber(entityName, MetaCategory.Form);
        if (StringUtils.isEmpty(queryFormId)) {
            return null;
        }
        EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readMeta(queryFormId, MetaCategory.Entity);
        return (QueryEntity) entityMeta.getRootEntity();

    }

    /**
     * Splits a dotted path and returns the property for the first segment that the type knows. For
     * "org.name" this is "org" when the type has it, otherwise "name"; it returns null if no
     * segment matches.
     */
    public static IDataEntityProperty findProperty(MainEntityType relationEntityType, String propertyName) {
        IDataEntityProperty dataEntityProperty = null;
        String[] nameKeys = propertyName.split("\\.");
        for (int i = 0; i < nameKeys.length; i++) {
            dataEntityProperty = relationEntityType.getProperty(nameKeys[i]);
            if (null != dataEntityProperty) {
                break;
            }
        }
        return dataEntityProperty;
    }

    public static List<EsBatchValue> buildBatchBaseValue(String builderEntityName, QueryEntity queryEntity,
                                                         DynamicObject[] mainArray, Set<String> mainPropertys, Set<String> nestPropertys) {
        return buildBatchBaseValue(builderEntityName, queryEntity, mainArray, mainPropertys, nestPropertys, null);
    }

    /**
     * 关联实体读取
     *
     * @param mainEntityType
     * @param queryEntity
     * @param mainArray
     * @param builderEntityName 主实体
     * @param nestPropertys
     * @param multiEntityId     多级实体的
     * @return
     */
    public static JoinEntityDO queryJoinDynamicObjects(MainEntityType mainEntityType, final QueryEntity queryEntity,
                                                       DynamicObject[] mainArray, String builderEntityName, Set<String> nestPropertys,
                                                       Object multiEntityId) {
        //子实体，dynamicObjectMap(pk,原生值dynamicObjectList)
        Map<String, Map<String, List<DynamicObject>>> joinEntityDataMap = new HashMap<>(16);
        //子实体，相关要创建的字段map(主属性,子属性)
        Map<String, Map<String, String>> joinEntityPropertyMap = new HashMap<>(16);

        // Names of the join entities configured as one-to-many for this builder entity; these fan
        // out into one document per row.
        final List<String> multiEntitys = EntityEsConfigService.getOneToManyEntity(builderEntityName);

        for (JoinEntity joinEntity : queryEntity.getJoinEntitys()) {
            String entityName = joinEntity.getEntityName();

            Set<Object> fKPropertys = new HashSet<>(16);
            // The main-side foreign-key name, with a base-data reference turned into "<prop>_id",
            // so that it can be read straight from each main object.
            String fKProperty = transferBaseData(mainEntityType, joinEntity.getFKProperty(), Boolean.FALSE);
            for (DynamicObject object : mainArray) {
                Object objectJoin = object.get(fKProperty);
                fKPropertys.add(objectJoin);
            }
            boolean isMultiEntity = multiEntitys.contains(entityName);
            // The nested properties of this join entity, with the "entity." prefix removed; join
            // entities with none selected are not loaded at all.
            List<String> joinSelectListNew = filterPropertys(nestPropertys, entityName);

            if (null != joinSelectListNew && joinSelectListNew.size() > 0) {
                MainEntityType relationEntityType = EntityMetadataCache.getDataEntityType(entityName);
                String joinPropertys = transferBaseData(relationEntityType, joinEntity.getProperty(), Boolean.FALSE);
                //子实体的查询条件
                List<QFilter> listJoinFilter = new ArrayList<>();
                QFilter joinFilter = new QFilter(joinPropertys, "in", fKPropertys);
                listJoinFilter.add(joinFilter);
                // The join property is always selected, because the loaded rows are grouped by its
                // value below.
                joinSelectListNew.add(joinPropertys);
                // When a single one-to-many row is being rebuilt, the load is narrowed to that
                // row's id.
                if (isMultiEntity && multiEntityId != null) {
                    QFilter multiEntityIdFilter = new QFilter(entityName + ".id", "=", multiEntityId);
                    listJoinFilter.add(multiEntityIdFilter);
                }
                //处理子实体的条件
                addOnAndJoinFilter(listJoinFilter, queryEntity, entityName);

                QFilter[] joinFilters = new QFilter[listJoinFilter.size()];
                joinFilters = listJoinFilter.toArray(joinFilters);
                final DynamicObject[] joinEntityArray =
                        BusinessDataServiceHelper.load(entityName, StringUtils.join(joinSelectListNew, ','), joinFilters);
                // A join entity with no matching rows is left out of both result maps, so
                // buildPropertyValue adds nothing for it.
                if (ArrayUtils.isEmpty(joinEntityArray)) {
                    continue;
                }
                List<String> pkValueList = new ArrayList<>(10);
                DynamicObjectType joinDynamicObjectType = null;
                Map<String, List<DynamicObject>> dynamicObjectDataMap = new HashMap<>();
                for (DynamicObject dynamicObject : joinEntityArray) {
                    // 原值数据
                    Object objectJoinValue = dynamicObject.get(joinPropertys);
                    String strJoinValue = null;
                    // Grouping uses the text form of the join value, the same form
                    // buildPropertyValue uses to read main objects' foreign keys. Rows whose join
                    // value is null or empty are not grouped, but their keys still go to the
                    // encryption lookup.
                    if (objectJoinValue != null) {
                        strJoinValue = String.valueOf(objectJoinValue);
                    }
                    if (StringUtils.isNotEmpty(strJoinValue)) {
                        List<DynamicObject> dataList = dynamicObjectDataMap.get(strJoinValue);
                        if (CollectionUtils.isEmpty(dataList)) {
                            dataList = new ArrayList<>();
                            dynamicObjectDataMap.put(strJoinValue, dataList);
                        }
                        if (joinDynamicObjectType == null) {
                            // The type of the first grouped row is taken as the type for the whole
                            // join entity when encrypted data is fetched.
                            joinDynamicObjectType = (DynamicObjectType) dynamicObject.getDataEntityType();
                        }
                        dataList.add(dynamicObject);
                    }
                    String pkValue = String.valueOf(dynamicObject.getPkValue());
                    pkValueList.add(pkValue);
                }
                //子实体脱敏处理
                Map<String, Map<String, String>> mapEncryptData = null;
                if (!CollectionUtils.isEmpty(pkValueList) && joinDynamicObjectType != null) {
                    mapEncryptData = HrBusinessEncryptDataDao
                            .getEncryptData(joinDynamicObjectType, pkValueList.toArray(new Object[pkValueList.size()]));
                }
                if (!CollectionUtils.isEmpty(mapEncryptData)) {
                    // The rows are changed in place, so the lists already grouped in
                    // dynamicObjectDataMap hold the ciphertext versions.
                    EncryptionBusinessDataServiceHelper.processEncryptData(mapEncryptData, joinDynamicObjectType, joinEntityArray);
                }
                joinEntityDataMap.put(entityName, dynamicObjectDataMap);

                Map<String, String> pkPropertyMap = new HashMap<>(16);
                // Holds a single entry, from the main foreign-key name to the join property name,
                // which buildPropertyValue uses to look up the main object's key.
                pkPropertyMap.put(fKProperty, joinPropertys);
                joinEntityPropertyMap.put(entityName, pkPropertyMap);
            }
        }

        JoinEntityDO joinEntityDO = new JoinEntityDO();
        joinEntityDO.setJoinEntityDataMap(joinEntityDataMap);
        joinEntityDO.setJoinEntityPropertyMap(joinEntityPropertyMap);

        return joinEntityDO;
    }

    public static List<EsBatchValue> buildBatchBaseValue(String builderEntityName, QueryEntity queryEntity,
                                                         DynamicObject[] mainArray, Set<String> mainPropertys, Set<String> nestPropertys, Object multiEntityId) {

        // The main type comes from the query's own entity name, while the one-to-many list is
        // keyed by builderEntityName.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(queryEntity.getEntityName());

        final List<String> multiEntitys = EntityEsConfigService.getOneToManyEntity(builderEntityName);

        JoinEntityDO joinEntityDO =
                queryJoinDynamicObjects(mainEntityType, queryEntity, mainArray, builderEntityName, nestPropertys, multiEntityId);

        List<EsBatchValue> batchValues = new ArrayList<>(10);
        Set<String> privacyEnpPropCache = new HashSet<>(16);
        for (DynamicObject object : mainArray) {
            List<EsPropertyValue> properyValues = new ArrayList<>(10);
            readPropValue(object, properyValues, mainPropertys, privacyEnpPropCache);
            // Non-one-to-many nested values are appended to properyValues here. This must happen
            // before properyValues is copied for each fanned-out document.
            Map<Object, EsPropertyValue> multiNests = buildPropertyValue(object, multiEntitys, properyValues, nestPropertys, joinEntityDO);
            if (multiNests != null) {
                if (multiNests.size() > 0) {
                    // Each one-to-many row becomes its own document: main id 100 with rows 7 and 8
                    // gives "100-7" and "100-8". Each carries the main values plus that one row's
                    // nested value.
                    for (Entry<Object, EsPropertyValue> multiNest : multiNests.entrySet()) {
                        List<EsPropertyValue> docValues = new ArrayList<>(properyValues);
                        docValues.add(multiNest.getValue());
                        EsBatchValue batchValue = new EsBatchValue(object.get("id") + IDS_SEPARATOR + multiNest.getKey(),
                                docValues.toArray(new EsPropertyValue[docValues.size()]));
                        batchValues.add(batchValue);
                    }
                } else {
                    EsBatchValue batchValue = new EsBatchValue(object.get("id"), properyValues.toArray(new EsPropertyValue[properyValues.size()]));
                    batchValues.add(batchValue);
                }
            }
        }
        return batchValues;
    }

    public static Map<Object, EsPropertyValue> buildPropertyValue(DynamicObject object, List<String> multiEntitys,
                                                                  List<EsPropertyValue> properyValues, Set<String> nestPropertys, JoinEntityDO joinEntityDO) {
        Map<Object, EsPropertyValue> multiNests = new HashMap<>();//charu EsBatchValue
        Map<String, Map<String, List<DynamicObject>>> mapJoinEntityData = joinEntityDO.getJoinEntityDataMap();
        if (mapJoinEntityData == null) { // joinSelectList 无值
            // A null return makes the caller skip this main object, so no document is added for
            // it.
            return null;
        }
        Set<String> privacyEnpPropCache = new HashSet<>(16);
        for (Entry<String, Map<String, List<DynamicObject>>> entry : mapJoinEntityData.entrySet()) {
            boolean isMultiEntity = multiEntitys.contains(entry.getKey());
            EsPropertyValue properyValue = new EsPropertyValue(entry.getKey(), EsDataType.NESTED, null);

            Map<String, String> pkPropertyMap = joinEntityDO.getJoinEntityPropertyMap().get(entry.getKey());
            Object objectMain = null;
            // Takes the first non-null foreign-key value on the main object; the map holds one
            // entry, put by queryJoinDynamicObjects.
            for (Entry<String, String> pkProperty : pkPropertyMap.entrySet()) {
                objectMain = object.get(pkProperty.getKey());
                if (objectMain != null) {
                	break;
                }
            }
            if (null != objectMain) {
                Map<String, List<DynamicObject>> dynamicObjectMap = entry.getValue();
                // The lookup uses the text form of the key, matching how queryJoinDynamicObjects
                // grouped the rows.
                List<DynamicObject> joinObjectList = dynamicObjectMap.get(String.valueOf(objectMain));

                if (CollectionUtils.isEmpty(joinObjectList))
                    continue;

                for (DynamicObject joinObject : joinObjectList) {
                    List<EsPropertyValue> nestProperyValues = new ArrayList<>(10);
                    readPropValue(joinObject, nestProperyValues, nestPropertys, privacyEnpPropCache);
                    // Only the first matching row is nested for an ordinary join entity, and it
                    // goes into the shared main property list.
                    if (!isMultiEntity) {//非多对多的关联实体
                        properyValue.nests.add(nestProperyValues);
                        break;
                    }
                    // A fresh nested value is made for each one-to-many row and keyed by that
                    // row's id. Each document then gets exactly one row; rows from several
                    // one-to-many entities share this map.
                    properyValue = new EsPropertyValue(entry.getKey(), EsDataType.NESTED, null);
                    properyValue.nests.add(nestProperyValues);
                    multiNests.put(joinObject.get("id"), properyValue);
                }
                if (!isMultiEntity)
                    properyValues.add(properyValue);
            }
        }
        return multiNests;
    }

    private static void addOnAndJoinFilter(List<QFilter> listJoinFilter, QueryEntity queryEntity, String entityName) {
        if (queryEntity == null || StringUtils.isEmpty(entityName) || listJoinFilter == null) {
            return;
        }
        // Only the first join relation whose related entity is this entity is used; the break
        // after the inner loop ends the search.
        for (QuerySourceJoinRelation relation : queryEntity.getJoinRelations()) {
            List<QSConditionRow> listQSConditionRow = relation.getCondition();
            if (!entityName.equals(relation.getRelEntityNumber())) {
                continue;
            }
            for (QSConditionRow qSConditionRow : listQSConditionRow) {
                Object objLeftItem = qSConditionRow.getLeftItem();
                Object objRightItem = qSConditionRow.getRightItem();
                if (objLeftItem == null || objRightItem == null) {
                    continue;
                }
                if (objLeftItem instanceof QSIdentifierExpr && objRightItem instanceof QSIdentifierExpr) {
                    QSIdentifierExpr leftItem = (QSIdentifierExpr) objLeftItem;
                    QSIdentifierExpr rightItem = (QSIdentifierExpr) objRightItem;
                    String leftItemName = leftItem.getExpr();
                    String rightItemName = rightItem.getExpr();
                    if (StringUtils.isEmpty(rightItemName) || StringUtils.isEmpty(leftItemName)) {
                        continue;
                    }
                    //leftItemName 为本侧属性
                    if (rightItemName.startsWith(entityName + ".")) {
                        continue;
                    }
                    String compareOp = qSConditionRow.getCompareOp();
                    // Only equality conditions become filters; every other operator is ignored.
                    if (StringUtils.isEmpty(compareOp) || !"=".equals(compareOp)) {
                        continue;
                    }
                    // A quoted literal is unquoted: a left side of "e1.status" and a right side of
                    // "'A'" give the filter e1.status = A.
                    if (rightItemName.startsWith("'") && rightItemName.endsWith("'")) {
                        rightItemName = rightItemName.substring(1, rightItemName.length() - 1);
                    }
                    QFilter qFilter = new QFilter(leftItemName, compareOp, rightItemName);
                    listJoinFilter.add(qFilter);
                } else {
                    continue;
                }
            }
            break;
        }
    }

    /**
     * 转换属性
     *
     * @param queryEntity
     * @param mainPropertys 主实体属性
     * @param nestPropertys
     * @param isMapping     是否基础资料存ID
     */
    public static void parseSelectField(QueryEntity queryEntity, Set<String> mainPropertys, Set<String> nestPropertys, boolean isMapping) {
        for (QuerySelectField selectField : queryEntity.getSelectFields()) {
            String fieldName = selectField.getAlias();
            if (StringUtils.isBlank(fieldName)) {
                continue;
            }
            boolean mainFlags = Boolean.FALSE;
            // A null result means the alias belongs to the main entity; otherwise it names the
            // joined entity that owns the field.
            String entityName = QFilterUtilHR.getSubEntityName(fieldName, queryEntity);
            if (entityName == null) {
                entityName = queryEntity.getEntityName();
                mainFlags = Boolean.TRUE;
            }
            MainEntityType relationEntityType = EntityMetadataCache.getDataEntityType(entityName);
            // A base-data field without a sub-path becomes "<field>_id", or "<field>.id" when
            // isMapping is set; "org" gives "org_id" when isMapping is false.
            fieldName = transferBaseData(relationEntityType, fieldName, isMapping);

            if (mainFlags) {
                mainPropertys.add(fieldName);
                continue;
            }
            //处理一对多关联实体
            if (!fieldName.startsWith(entityName + ".")) {
                fieldName = entityName + "." + fieldName;
            }
            nestPropertys.add(fieldName);
        }
        //增加主实体ID，后续根据ID关联
        mainPropertys.add("id");
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(queryEntity.getEntityName());

        for (JoinEntity joinEntity : queryEntity.getJoinEntitys()) {
            String fieldName = transferBaseData(mainEntityType, joinEntity.getFKProperty(), isMapping);
            mainPropertys.add(fieldName);
            // Each joined row's id is selected so that readPropValue can write it into the nested
            // value.
            nestPropertys.add(joinEntity.getEntityName() + ".id");//增加关联实体ID
        }
    }

    /**
     * 过滤获取关联属性
     *
     * @param nestPropertys
     * @param entityName
     * @return
     */
    public static List<String> filterPropertys(Set<String> nestPropertys, String entityName) {
        // An empty list, never null, is returned when nothing matches, so callers only need to
        // check the size.
        List<String> joinSelectListNew = new ArrayList<>(10);
        // Only properties qualified as "entity." for this entity are picked. The
        // "entity." prefix is then removed, so "e1.name" gives "name".
        List<String> joinSelectList = nestPropertys.stream().filter(property -> {
            return property.startsWith(entityName + ".");
        }).collect(Collectors.toList());
        if (joinSelectList.size() == 0) {
            return joinSelectListNew;
        }
        for (String joinSelect : joinSelectList) {
            joinSelectListNew.add(joinSelect.replace(entityName + ".", ""));
        }
        return joinSelectListNew;
    }

    /**
     * findProperty resolves the path; a complex, base-data property is rewritten to its id column
     * unless the path already goes into it. So "org.name" is kept as it is, and "org" gives
     * "org_id" or "org.id".
     */
    public static String transferBaseData(MainEntityType entityType, String property, boolean isMapping) {
        IDataEntityProperty joinProperty = findProperty(entityType, property);
        if (joinProperty instanceof IComplexProperty) {
            String propertyName = joinProperty.getName();
            if (!property.startsWith(propertyName + ".")) {
                property = propertyName + (isMapping ? ".id" : "_id");
            }
        }
        return property;
    }

    public static void readPropValue(DynamicObject dataEntity, List<EsPropertyValue> properyValues,
                                     Set<String> propertys, Set<String> privacyEnpPropCache) {
        IDataEntityType dType = dataEntity.getDataEntityType();
        for (IDataEntityProperty property : dType.getProperties()) {
            // Cache key made of the parent type name and the property name, so that each encrypted
            // simple field is checked with the privacy center only once per cache.
            String propStr = property.getParent().getName() + "_" + property.getName();
            if (property instanceof ISimpleProperty
                    && (privacyEnpPropCache.contains(propStr) || PrivacyCenterServiceHelper.isEncryptField(property))) {
                privacyEnpPropCache.add(propStr);
                continue;
            }
            Object object = dataEntity.get(property);
            // An encrypted field's plain value is null; its ciphertext is written below.
            if (null == object && !(property instanceof DynamicSimpleProperty && ((DynamicSimpleProperty) property).isEncrypt())) {
                continue;
            }
            String propertyName = property.getName();
            // A property is written only if it is selected, either qualified by its type name or
            // bare.
            if (!(propertys.contains(dType.getName() + "." + propertyName)
                    || propertys.contains(propertyName))) {
                continue;
            }
            if (propertyName.contains("_")) {
                // Underscores become dots in the document field name, so "org_id" is stored as
                // "org.id".
                propertyName = propertyName.replace("_", ".");
            }
            if (property instanceof ICollectionProperty) {
                DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(property);
                if (null == rows) {
                    continue;
                }
                for (DynamicObject row : rows) {
                    // Collection rows are read with the same selected set and cache, and their
                    // values go flat into the same list.
                    readPropValue(row, properyValues, propertys, privacyEnpPropCache);
                }
            } else if (property instanceof IComplexProperty) {
                dataEntity.getDynamicObject(property);
                continue; // 基础资料类字段存在Id 已存
            } else if (property instanceof ILocaleProperty) {
                OrmLocaleValue dy = (OrmLocaleValue) object;
                // Writes one field per locale as "<name>_l.<locale>", then the current locale's
                // value under the plain name; for locales zh_CN and en, "name" gives
                // "name_l.zh_CN", "name_l.en" and "name".
                for (String key : dy.keySet()) {
                    properyValues.add(new EsPropertyValue(propertyName + "_l." + key, dy.get(key)));
                }
                properyValues.add(new EsPropertyValue(propertyName, dy.getLocaleValue()));
            } else if (property instanceof DynamicSimpleProperty) {
                DynamicSimpleProperty dynamicSimpleProperty = (DynamicSimpleProperty) property;
                boolean isEncrypt = dynamicSimpleProperty.isEncrypt();
                if (isEncrypt) {
                    // The plain field is written as null and the ciphertext is written to
                    // "<name>_enp". The "_enp" value is read under the original property name,
                    // before underscores were turned into dots.
                    properyValues.add(new EsPropertyValue(propertyName, null));
                    properyValues.add(new EsPropertyValue(propertyName + "_enp", dataEntity.get(property.getName() + "_enp")));// 密文
                } else {
                    properyValues.add(new EsPropertyValue(propertyName, object));// 明文
                }
            }
        }

    }

    public static List<EsBatchValue> buildBatchValue(QueryEntity queryEntity, DynamicObject[] dynamicObjects) {
        return buildBatchValue(queryEntity, dynamicObjects, null);
    }

    public static List<EsBatchValue> buildBatchValue(QueryEntity queryEntity, DynamicObject[] dynamicObjects,
                                                     Object multiEntityId) {
        Set<String> mainPropertys = new HashSet<>(16);
        Set<String> nestPropertys = new HashSet<>(16);
        // Base-data references are read as "<field>_id" (isMapping false), and
        // queryEntity.getKey() is used as the builder entity name.
        parseSelectField(queryEntity, mainPropertys, nestPropertys, Boolean.FALSE);
        return buildBatchBaseValue(queryEntity.getKey(), queryEntity, dynamicObjects, mainPropertys, nestPropertys, multiEntityId);
    }

    public static void deleteEsDataById(EsStorage storage, String indexName, String type, String id) {
        if (StringUtils.isEmpty(id)) {
            return;
        }
        storage.delete(indexName, type, id);
    }

    public static void deleteEsDataByIds(EsStorage storage, String indexName, String type, List<String> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        List<EsFilterField> listEsFilterField = new ArrayList<>();
        // Deletes by the Elasticsearch document _id, so one-to-many documents must be given by
        // their full "mainId-joinId" ids.
        EsFilterField esFilterField = new EsFilterField(null, "_id", "in", ids.toArray());
        listEsFilterField.add(esFilterField);
        storage.deleteByQuery(indexName, type, listEsFilterField);
    }

    public static void deleteEsDataByMainEntityId(EsStorage storage, String indexName, String type, String mainEntityId) {
        if (StringUtils.isEmpty(mainEntityId)) {
            return;
        }
        List<EsFilterField> listEsFilterField = new ArrayList<>();
        // Matches on the stored "id" field rather than the document _id, so every document written
        // with this main id as its id value is removed.
        EsFilterField esFilterField = new EsFilterField(null, "id", "=", new Object[]{mainEntityId});
        listEsFilterField.add(esFilterField);
        storage.deleteByQuery(indexName, type, listEsFilterField);
    }

    public static EsStorage init() {
        // All helpers here act on the storage registered as "hr".
        return EsStorageFactory.getStorage("hr");
    }

}
