/*
 * Builds the entity type for a query-backed basedata property so that a query entity can be
 * referenced like ordinary basedata. When the framework hands the property its type,
 * setComplexType reads an app-level switch and fills in the type in one of two ways.
 * setComplexType3 copies the fields of the query's main entity, read from its stored metadata.
 * setComplexType2 resolves the full query entity type, with a per-trace depth counter that falls
 * back to an id-only type. The populated type then drives getBindingBasedataValue and
 * getDisplayValue, which turn a bound DynamicObject into number, name and edit-search text.
 */
package kd.bos.ext.hr.metadata.prop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.RefEntityTypeCache;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSMethod;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

@DataEntityTypeAttribute(name = "kd.bos.ext.hr.metadata.prop.QueryProp")
public class QueryProp extends BasedataProp implements IQueryProp {
    private static final Log LOGGER = LogFactory.getLog(QueryProp.class);
    private static final long serialVersionUID = -477548326973244564L;
    /**
     * Plain form id exposed to scripts and kept as a simple metadata attribute; nothing in this
     * class reads it.
     */
    private String billFormId;
    
    public QueryProp() {
        super();
        // Every instance is flagged db-ignored from construction on.
        setDbIgnore(true);
    }
    
    /**
     * Reads query_type_config from the app's custom parameters through the cached loader. A
     * missing key gives false, and Boolean.parseBoolean is true only for "true" in any case, so a
     * value like "yes" also selects the setComplexType3 path.
     */
    private static boolean getQueryTypeConfig() {
        Set<String> searchKeySet = new HashSet<>();
        searchKeySet.add("query_type_config");
        Map<String, String> configParams = SystemParamServiceHelper
            .loadAppCustomParameterFromCache(new AppCustomParam("XYRL3+A8Z+Z", searchKeySet));
        String flag = configParams.get("query_type_config");
        if (flag == null) {
            return false;
        }
        return Boolean.parseBoolean(flag);
    }
    
    @Override
    public void setComplexType(IDataEntityType dynamicObjectType) {
        // The switch is read again on every call, so a parameter change affects types resolved
        // afterwards without a restart.
        if (getQueryTypeConfig()) {
            setComplexType2(dynamicObjectType);
        } else {
            setComplexType3(dynamicObjectType);
        }

    }
    
    public void setComplexType3(IDataEntityType dynamicObjectType) {
        try {
            RefEntityType refEntityType = null;
            try {
                // Works on a clone so the type passed in is not changed; if cloning fails, the
                // original is filled in place. A type that is not a RefEntityType throws
                // ClassCastException, which the outer catch turns into the plain super call.
                refEntityType = (RefEntityType)dynamicObjectType.clone();
            } catch (CloneNotSupportedException e) {
                QueryProp.LOGGER.error("RefEntityType clone error!");
                refEntityType = (RefEntityType) dynamicObjectType;
            }
            // A null primary key means the type has not been populated yet; an already populated
            // type goes straight to super unchanged.
            if (refEntityType.getPrimaryKey() == null) {
                // 获取查询类
                String str = ServiceFactory.getService(MetadataService.class)
                        .loadEntityMeta(refEntityType.getName());
                // The stored query metadata is JSON whose EntityName entry names the main entity,
                // whose properties are then cloned onto this type one by one.
                Map<String, Object> jsonMap = (Map<String, Object>)SerializationUtils.fromJsonString(str, Map.class);
                // 获取主实体
                final RefEntityType mainRefEntityType = RefEntityTypeCache
                        .getRefEntityType((String) jsonMap.get("EntityName"), true);
                // 获取主实体字段并添加
                for (IDataEntityProperty prop : mainRefEntityType.getProperties()) {
                    refEntityType.addProperty((DynamicProperty) prop.clone());

                }
                // Alias and DB route are taken from the main entity only when the type has no
                // alias, so an existing alias and route are kept together.
                if (StringUtils.isEmpty(refEntityType.getAlias())) {
                    refEntityType.setAlias(mainRefEntityType.getAlias());
                    refEntityType.setDBRouteKey(mainRefEntityType.getDBRouteKey());
                }
                refEntityType.setNameProperty(getNameKey(refEntityType, getDisplayProp()));
                refEntityType.setNumberProperty(getNumberKey(refEntityType, getDisplayProp()));
            }
            super.setComplexType(refEntityType);
        } catch (Exception e) {
            QueryProp.LOGGER.error("setComplexType:", e);
            super.setComplexType(dynamicObjectType);
        }
    }
    
    /**
     * Collects into addProps clones of the main entity's properties named by mainEntityFields,
     * keyed on the first path segment, so "org.id" and "org.name" both yield a single "org".
     */
    private void handleMainProp(String mainEntityNumber, Set<String> mainEntityFields, List<DynamicProperty> addProps) throws CloneNotSupportedException {
        // 将添加过的属性名缓存在idkeys中，避免重复添加
        List<String> idKeys = new ArrayList<>(10);
        // 主实体（自定义实体）
        RefEntityType mainRefEntityType = RefEntityTypeCache.getRefEntityType(mainEntityNumber, true);
        // 遍历主实体字段，通过此类可以获得字段的一些属性
        for(String field : mainEntityFields) {
            // 字段名可能为复合字段，如：org.id，我们只要获得“org”即可
            String prop = field.split("\\.")[0];
            IDataEntityProperty property = mainRefEntityType.findProperty(prop);
            // The idKeys check stops duplicates, but a repeated or unknown field both reach the
            // else branch and log "not prop".
            if (null != property && !idKeys.contains(prop)) {
                idKeys.add(prop);
                // 直接克隆
                addProps.add((DynamicProperty) property.clone());
                // A basedata field also needs its id column; "prop_id" is preferred and "prop.id"
                // is the fallback, and neither is added if both are absent.
                if (property instanceof BasedataProp) {
                    if (null != mainRefEntityType.getProperty(prop + "_id")) {
                        addProps.add((DynamicProperty) mainRefEntityType.getProperty(prop + "_id").clone());
                    } else if (null != mainRefEntityType.getProperty(prop + ".id")) {
                        addProps.add((DynamicProperty) mainRefEntityType.getProperty(prop + ".id").clone());
                    }
                }
            } else {
                LOGGER.info("entity {} not prop {}", mainEntityNumber, prop);
            }
        }
        // An "id" field is always appended, as LongProp when the main entity's id is a LongProp
        // and as TextProp otherwise, including when the entity has no id at all.
        if (mainRefEntityType.getProperty("id") instanceof LongProp) {
            LongProp idProp = new LongProp();
            idProp.setName("id");
            addProps.add(idProp);
        } else {
            TextProp idProp = new TextProp();
            idProp.setName("id");
            addProps.add(idProp);
        }
 
        // Unlike id, masterid is added only when the main entity has one of Long or Text type.
        if (mainRefEntityType.getProperty("masterid") instanceof LongProp) {
            LongProp longProp = new LongProp();
            longProp.setName("masterid");
            addProps.add(longProp);
        } else if (mainRefEntityType.getProperty("masterid") instanceof TextProp) {
            TextProp textProp = new TextProp();
            textProp.setName("masterid");
            addProps.add(textProp);
        }
        if (null != mainRefEntityType.getProperty("multilanguagetext")) {
            addProps.add((DynamicProperty) mainRefEntityType.getProperty("multilanguagetext").clone());            
        }
    }
    
    /**
     * Works out which selected fields come from the main entity rather than a joined one. Each
     * join's foreign-key property counts, except "id". Each select alias counts unless it appears
     * in any join's IncludeFieldNames. Example: a join with IncludeFieldNames "dept.name" and
     * FKProperty "dept", plus select aliases "number" and "dept.name", gives {dept, number}.
     */
    private Set<String> getMainEntityFields(List<Map<String, Object>> selectFields, List<Map<String, Object>> joinEntitys) {
        Set<String> mainEntityFields = new HashSet<>(10);
        List<String> joinEntityFields = new ArrayList<>(10);
        for (Map<String, Object> joinEntity : joinEntitys) {
            // A join without IncludeFieldNames would throw a NullPointerException here.
            String[] fields = ((String) joinEntity.get("IncludeFieldNames")).split(",");
            joinEntityFields.addAll(Arrays.asList(fields));
            String field = (String) joinEntity.get("FKProperty");
            if (!"id".equals(field)) {
                mainEntityFields.add(field);
            }
        }
        for (Map<String, Object> selectField : selectFields) {
            String field = (String) selectField.get("Alias");
            if (!(joinEntityFields.contains(field))) {
                mainEntityFields.add(field);
            }
        }
        return mainEntityFields;
    }
    
    public void setComplexType2(IDataEntityType dynamicObjectType) {
        try {
            RefEntityType refEntityType = null;
            try {
                refEntityType = (RefEntityType)dynamicObjectType.clone();
            } catch (CloneNotSupportedException e) {
                QueryProp.LOGGER.error("RefEntityType clone error!");
                refEntityType = (RefEntityType) dynamicObjectType;
            }
            if (refEntityType.getPrimaryKey() == null) {
                String parentName = null != getParent() ? getParent().getName() : "null";
                String traceId = RequestContext.get().getTraceId();
                // The counter key combines the request trace id and the query entity name, so
                // nesting is tracked per request and per entity.
                String lockKey = "qp_" + traceId + "_" + refEntityType.getName();
                String lockValue = (String)QueryLocalCacheMgr.getCache(lockKey);
                // Tracks how deeply this entity's type is being resolved within one trace. An
                // empty value counts as 0. The first call stores 1 while getDataEntityType runs;
                // if that lookup re-enters here for the same entity, nested calls see 1 and then
                // 2. A call that sees 3 takes the id-only branch instead of recursing further.
                int count =  StringUtils.isEmpty(lockValue) ? 0 : Integer.parseInt(lockValue);
                LOGGER.info("parentName:{},propName:{},refEntityType.getName:{},traceId:{},count:{}", parentName, getName(), refEntityType.getName(), traceId, count);
                if(count < 3) {
                    count++;
                    QueryLocalCacheMgr.putCache(lockKey, String.valueOf(count));
                    final QueryEntityType queryEntityType;
                    try {
                        queryEntityType = (QueryEntityType)EntityMetadataCache.getDataEntityType(refEntityType.getName());
                    } finally {
                        count--;
                        QueryLocalCacheMgr.putCache(lockKey, String.valueOf(count));
                    }
                    addProperty(refEntityType, queryEntityType);
                    LOGGER.info("add all property,parentName:{},propName:{},refEntityType.getName:{},traceId:{},count:{}", parentName, getName(), refEntityType.getName(), traceId, count);
                    // As in setComplexType3, alias and route are copied only when the type has no
                    // alias.
                    if (StringUtils.isEmpty(refEntityType.getAlias())) {
                        refEntityType.setAlias(queryEntityType.getAlias());
                        refEntityType.setDBRouteKey(queryEntityType.getDBRouteKey());
                    }
                    refEntityType.setNameProperty(getNameKey(queryEntityType, getDisplayProp()));
                    refEntityType.setNumberProperty(getNumberKey(queryEntityType, getDisplayProp()));
                } else {
                    // Id-only fallback: the type gets a single Long id property, and its alias
                    // comes from the design metadata, read through MetadataReader, instead of from
                    // the runtime type under resolution.
                    LongProp idProp = new LongProp();
                    idProp.setName("id");
                    addProperty(refEntityType, idProp);
                    MetadataReader reader = new MetadataReader(false);
                    String entityId = reader.loadIdByNumber(refEntityType.getName(), MetaCategory.Entity);
                    EntityMetadata entityMetadata = (EntityMetadata) (Object) reader.readMeta(entityId, OrmUtils.getDataEntityType(DesignEntityMeta.class), true);
                    QueryEntity queryEntity = (QueryEntity) (Object) entityMetadata.getRootEntity();
                    refEntityType.setAlias(getTableName(queryEntity.getEntityAlias()));
                    refEntityType.setDBRouteKey(queryEntity.getdbRoute());
                    refEntityType.setNameProperty(getDisplayProp());
                    // Without an edit-search property, the display property also serves as the
                    // number property.
                    refEntityType.setNumberProperty(getEditSearchProp()!= null ?getEditSearchProp() : getDisplayProp());
                    LOGGER.info("only add id,parentName:{},propName:{},refEntityType.getName:{},traceId:{},count:{}", parentName, getName(), refEntityType.getName(), traceId, count);
                }
            }
            super.setComplexType(refEntityType);
        } catch (Exception e) {
            QueryProp.LOGGER.error("setComplexType:", e);
            super.setComplexType(dynamicObjectType);
        }
    }
    
    /**
     * Despite the parameter name, the value is matched against the id column of bos_entityobject.
     * When no row matches, "" is returned, which then becomes the alias.
     */
    private String getTableName(String queryEntityNumber) {
        DynamicObject dy = QueryServiceHelper.queryOne("bos_entityobject", "tablename", new QFilter[] { new QFilter("id", "=", queryEntityNumber) });
        if(null != dy) {
            return dy.getString("tablename");
        }
        return "";
    }
    
    @Override
    public synchronized void addProperty(IDataEntityType dynamicObjectType, DynamicProperty dynamicProperty) {
        if (dynamicObjectType != null && dynamicObjectType.getProperties() != null && dynamicProperty != null) {
            if (dynamicObjectType.getProperties().get(dynamicProperty.getName()) == null) {
                dynamicObjectType.getProperties().add(dynamicProperty);
            }
        }
    }
    
    /**
     * Returns a three-element array of number, name and edit-search text. An empty displayProp or
     * a value that is not a DynamicObject returns all three as "".
     */
    public Object getBindingBasedataValue(final Object val, String displayProp) {
        Object[] arr = { "", "", "" };
        if (StringUtils.isEmpty(displayProp)) {
            return arr;
        }
        if (!(val instanceof DynamicObject)) {
            return arr;
        }
        DynamicObject value = (DynamicObject) val;
        BasedataEntityType dt;
        // A value whose own type is not basedata falls back to this property's complex type; the
        // cast fails if that type is not basedata either.
        if (value.getDataEntityType() instanceof BasedataEntityType) {
            dt = (BasedataEntityType) value.getDataEntityType();
        } else {
            dt = (BasedataEntityType) getComplexType();
        }

        String nameKey = getNameKey(dt, displayProp);
        String numberKey = getNumberKey(dt, displayProp);

        IDataEntityProperty numberProp = dt.findProperty(numberKey);
        if (numberProp != null) {
            arr[0] = numberProp.getValueFast(val);
            if (arr[0] == null) {
                arr[0] = "";
            }
        } else {
            // Reading through value.get is the fallback when the key is not a known property;
            // unlike the branch above, a null result here is not replaced with "".
            arr[0] = value.get(numberKey);
        }
        // get localized value
        IDataEntityProperty nameProp = dt.findProperty(nameKey);
        if (nameProp != null) {
            arr[1] = nameProp.getValueFast(val);
        } else {
            arr[1] = value.get(nameKey);
        }
        // Localized names are turned into a plain string for the current locale before the null
        // check.
        if (arr[1] instanceof ILocaleString) {
            arr[1] = arr[1].toString();
        }
        if (arr[1] == null) {
            arr[1] = "";
        }
        // For these base entities the edit-search pattern is overwritten with the number key. The
        // change stays on the property and affects later calls.
        if (employees.contains(getBaseEntityId()) || depEmps.contains(getBaseEntityId())) {
            setEditSearchProp(numberKey);
        }
        //编辑检索列表
        if (StringUtils.isNotBlank(getEditSearchProp())) {
            String number = StringUtils.isBlank(arr[0]) ? "" : arr[0].toString();
            String name = StringUtils.isBlank(arr[1]) ? "" : arr[1].toString();
            // The edit-search pattern is a template in which the number and name keys are replaced
            // by their values. With keys "number" and "name", the pattern "number name" and values
            // "E001" and "Sales" gives "E001 Sales".
            arr[2] = StringUtils.replaceEach(getEditSearchProp(), new String[]{numberKey, nameKey}, new String[]{number, name});
        } else {
            arr[2] = arr[0];
        }
        return arr;
        
    }
    
    public String getNameKey(String displayProp) {
        // Passes a null entity type, so key resolution is left entirely to the two-argument
        // overload.
        return getNameKey(null,displayProp);
    }
    
    public String getNumberKey(String displayProp) {
        return getNumberKey(null,displayProp);
    }
    
    @KSMethod
    @SimplePropertyAttribute
    public String getBillFormId() {
        return billFormId;
    }
    
    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }
    
    @Override
    public String getDisplayValue(Object basedataObj) {
        if (basedataObj == null) {
            return null;
        }
        // A dotted display prop such as "org.name" is read directly as a path from the object,
        // skipping the parent's display logic; the cast assumes the value is a DynamicObject.
        if (getDisplayProp().contains(".")) {
            return ((DynamicObject) basedataObj).getString(getDisplayProp());
        }
        return super.getDisplayValue(basedataObj);
    }
}
