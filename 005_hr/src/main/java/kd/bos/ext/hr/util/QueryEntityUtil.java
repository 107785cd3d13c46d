/*
 * Turns a query entity's metadata into field name lists and a field tree for choosing report
 * fields. Names come from the query's select fields: a field reached through a joined entity is
 * rewritten to go through the foreign key property that links to it, and only its name and number
 * are kept. getDisplayFieldNames builds such a list with display texts and caches it as JSON per
 * entity. buildBillTreeNodes uses the name list as a filter while walking the entity's fields and
 * the base data types they reference, producing nested TreeNodes whose ids are dotted property
 * paths.
 */
package kd.bos.ext.hr.util;

import com.google.common.collect.Lists;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.query.QueryEntityTreeBuildParameter;
import kd.bos.designer.query.QueryEntityTreeNode;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.RefEntityTypeCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.util.CollectionUtils;

/**
 * 通过报表主体构建查询条件
 */
public class QueryEntityUtil {

    /**
     * Shared cache for serialized display field lists; both getDisplayFieldNames variants read and
     * write the same keys.
     */
    private static final IAppCache iAppCache = AppCache.get("bos-ext-hr");

    public static List<String> getFieldNames(String baseEntityId){
        // The id must name a query entity, otherwise the cast throws ClassCastException.
        QueryEntityType queryEntityType = (QueryEntityType)EntityMetadataCache.getDataEntityType(baseEntityId);
        return getFieldNames(queryEntityType, false);
    }

    public static List<String> getFieldNames(QueryEntityType queryEntityType, boolean isShowId){
        List<JoinEntity> joinEntitys = queryEntityType.getJoinEntitys();
        // Keyed by joined entity name; when two joins share an entity name, the later one wins.
        Map<String, JoinEntity> joinEntityMap = joinEntitys.stream().collect(Collectors.toMap(JoinEntity::getEntityName, Function.identity(), (x, y) -> y));
        List<String> fieldNames = Lists.newArrayListWithExpectedSize(queryEntityType.getSelectFields().size());
        for (QuerySelectField querySelectField : queryEntityType.getSelectFields()) {
            // Splits only at the first dot, so "dept.parent.name" gives "dept" and "parent.name".
            String[] aliass = querySelectField.getAlias().split("\\.", 2);
            JoinEntity joinEntity = joinEntityMap.get(aliass[0]);
            if(null != joinEntity){
                // The FK id path is added once per joined entity, before its first name or number
                // field. For example, with join entity "dept" linked by FK property "org", alias
                // "dept.name" yields "org.id" and then "org.name".
                if(isShowId && !fieldNames.contains(joinEntity.getFKProperty() + ".id")){
                    fieldNames.add(joinEntity.getFKProperty() + ".id");
                }
                // Other fields of a joined entity are dropped; only name and number survive, with
                // their first segment replaced by the FK property.
                if("name".equalsIgnoreCase(aliass[1]) || "number".equalsIgnoreCase(aliass[1])){
                    fieldNames.add(querySelectField.getAlias().replaceFirst(aliass[0],joinEntity.getFKProperty()));
                }
            }else{
                // Main-entity fields keep their alias unchanged.
                fieldNames.add(querySelectField.getAlias());
            }
        }
        return fieldNames;
    }

    public static List<QuerySelectField> getDisplayFieldNames(String baseEntityId){
        // A cached non-empty list is returned as is; a missing or empty entry falls through and is
        // rebuilt.
        String cache = iAppCache.get("displayFieldNames_" + baseEntityId, String.class);
        if(StringUtils.isNotEmpty(cache)){
            List<QuerySelectField> displayFieldNamesCache = SerializationUtils.fromJsonStringToList(cache, QuerySelectField.class);
            if(CollectionUtils.isNotEmpty(displayFieldNamesCache)){
                return displayFieldNamesCache;
            }
        }
        QueryEntityType queryEntityType = (QueryEntityType)EntityMetadataCache.getDataEntityType(baseEntityId);
        List<QuerySelectField> fieldNames = Lists.newArrayListWithExpectedSize(queryEntityType.getSelectFields().size());
        Map<String, JoinEntity> joinEntityMap = queryEntityType.getJoinEntitys().stream().collect(Collectors.toMap(JoinEntity::getEntityName, Function.identity(), (x, y) -> y));
        handerFieldNames(queryEntityType.getSelectFields(), fieldNames, joinEntityMap, queryEntityType.getEntityName());
        // Sorted by alias before caching, so cached and freshly built results come back in the
        // same order.
        fieldNames.sort(Comparator.comparing(QuerySelectField::getAlias));
        // The key does not say which variant built it, so whichever runs first fills the entry the
        // other one then reads.
        iAppCache.put("displayFieldNames_" + baseEntityId, SerializationUtils.toJsonString(fieldNames));
        return fieldNames;
    }

    public static List<QuerySelectField> getDisplayFieldNames4Designer(String baseEntityId){
        String cache = iAppCache.get("displayFieldNames_" + baseEntityId, String.class);
        if(StringUtils.isNotEmpty(cache)){
            List<QuerySelectField> displayFieldNamesCache = SerializationUtils.fromJsonStringToList(cache, QuerySelectField.class);
            if(CollectionUtils.isNotEmpty(displayFieldNamesCache)){
                return displayFieldNamesCache;
            }
        }
        // Reads the stored runtime metadata instead of the entity type cache and takes its first
        // item as the query entity.
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(baseEntityId, MetaCategory.Entity);
        QueryEntity queryEntity = (QueryEntity) entityMetadata.getItems().get(0);
        List<QuerySelectField> fieldNames = Lists.newArrayListWithExpectedSize(queryEntity.getSelectFields().size());
        Map<String, JoinEntity> joinEntityMap = queryEntity.getJoinEntitys().stream().collect(Collectors.toMap(JoinEntity::getEntityName, Function.identity(), (x, y) -> y));
        handerFieldNames(queryEntity.getSelectFields(), fieldNames, joinEntityMap, queryEntity.getEntityName());
        fieldNames.sort(Comparator.comparing(QuerySelectField::getAlias));
        iAppCache.put("displayFieldNames_" + baseEntityId, SerializationUtils.toJsonString(fieldNames));
        return fieldNames;
    }

    private static void handerFieldNames(List<QuerySelectField> selectFields, List<QuerySelectField> fieldNames, Map<String, JoinEntity> joinEntityMap, String entityName){
        for (QuerySelectField querySelectField : selectFields) {
            String alias = querySelectField.getAlias();
            // Top-level name and number fields are copied with just their alias and display name;
            // every other main-entity field is left out of this list.
            if ("name".equalsIgnoreCase(alias)
                    || "number".equalsIgnoreCase(alias)) {
                QuerySelectField field = new QuerySelectField();
                field.setAlias(querySelectField.getAlias());
                field.setDisplayName(querySelectField.getDisplayName());
                fieldNames.add(field);
                continue;
            }
            String[] aliass = querySelectField.getAlias().split("\\.", 2);
            JoinEntity joinEntity = joinEntityMap.get(aliass[0]);
            if(null != joinEntity){
                if("name".equalsIgnoreCase(aliass[1]) || "number".equalsIgnoreCase(aliass[1])){
                    // Looks up the FK property on the query entity's reference type; the field is
                    // skipped when that property is absent.
                    DynamicProperty dynamicProperty = RefEntityTypeCache.getRefEntityType(entityName, true).getProperty(joinEntity.getFKProperty());
                    if(dynamicProperty == null) {
                        continue;
                    }
                    // Falls back to the property name when the property has no display name.
                    String displayName = null == dynamicProperty.getDisplayName() ? dynamicProperty.getName() : dynamicProperty.getDisplayName().getLocaleValue();
                    QuerySelectField field = new QuerySelectField();
                    field.setAlias(querySelectField.getAlias().replaceFirst(aliass[0],joinEntity.getFKProperty()));
                    // Replaces the joined entity's display name inside the field text with the FK
                    // property's name, quoted so both are treated literally. For example,
                    // "Department.Name" with an FK property shown as "Owning org" becomes "Owning
                    // org.Name".
                    field.setDisplayName(querySelectField.getDisplayName().replaceFirst(Pattern.quote(joinEntity.getDisplayName()), Matcher.quoteReplacement(displayName)));
                    fieldNames.add(field);
                }
            }
        }
    }

    /**
     * 构建树结构
     * @param arg 未使用
     */
    public static TreeNode buildBillTreeNodes(EntityMetadata entityMetadata, boolean isShowId, String arg){
        // The third argument is ignored.
        return buildBillTreeNodes(entityMetadata, isShowId);
    }

    /**
     * 构建树结构
     */
    public static TreeNode buildBillTreeNodes(EntityMetadata entityMetadata, boolean isShowId) {
        // The root entity must be a QueryEntity; its key fetches the matching runtime type from
        // the cache.
        QueryEntity queryEntity = (QueryEntity) entityMetadata.getRootEntity();
        List<QueryEntityTreeNode> queryEntityList = getQueryEntityConditionRelation(queryEntity);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(queryEntity.getKey());
        QueryEntityTreeBuildParameter parameter = new QueryEntityTreeBuildParameter(mainEntityType, queryEntityList);
        // Asks the build parameter to include the primary key field.
        parameter.setIncludePKField(true);
        return buildBillTreeNodes(parameter, isShowId);
    }

    /**
     * 构建dynamicObjectType树形结构
     *
     * @return TreeNode
     */
    private static TreeNode buildBillTreeNodes(QueryEntityTreeBuildParameter parameter, boolean isShowId) {
        // Expects the parameter's main type to be a QueryEntityType.
        QueryEntityType queryEntityType = (QueryEntityType)parameter.getMainType();
        List<String> fieldNames = getFieldNames(queryEntityType, isShowId);
        // Root node with an empty parent id; the header node under it holds the field nodes, with
        // an "id" node first when isShowId is set.
        TreeNode billNode = new TreeNode("", queryEntityType.getName(), queryEntityType.getDisplayName().toString());
        billNode.setIsOpened(true);
        TreeNode entityNode = new TreeNode(queryEntityType.getName(), "_headNode_", ResManager.loadKDString("单据头", "QueryEntityUtil_0", "bos-ext-hr"));
        entityNode.setIsOpened(false);
        if(isShowId){
            TreeNode idNode = new TreeNode(queryEntityType.getName(), "id", ResManager.loadKDString("内码(id)", "QueryEntityUtil_1", "bos-ext-hr"));
            entityNode.addChild(idNode);
        }
        // Called with no prefix and no match constraints, so top-level fields are filtered only by
        // fieldNames.
        List<TreeNode> refNodes = buildBDFldRefPropNodes(queryEntityType, isShowId,
                null, null, billNode,
                null, parameter.isDynamicText(), fieldNames);
        entityNode.addChildren(refNodes);
        billNode.addChild(entityNode);

        return billNode;
    }

    /**
     * 构建基础资料字段下属性树形结构
     *
     * @param isDynamicText 是否生成动态属性文本（含'{}'）
     */
    private static List<TreeNode> buildBDFldRefPropNodes(MainEntityType bdType, boolean isShowId,
                                                        IDataEntityProperty matchedProperty,
                                                        Class<?> matchedClassType, TreeNode bdFldNode, String prefix, boolean isDynamicText,List fieldNames) {
        List<TreeNode> refNodes = Lists.newArrayListWithExpectedSize(16);
        for (IDataEntityProperty property : bdType.getFields().values()) {
            // At the top level (a query entity type), a base data field passes if its name,
            // name.name or name.number is listed, and other fields pass if their name is listed.
            // Inside a referenced type, the full path prefix.name must be listed. Every field must
            // also be a non-system field handle with a non-blank alias. For example, with
            // fieldNames ["org.name"], field "org" passes at the top, and inside its type only
            // "name" passes.
            if(
                    ((bdType instanceof QueryEntityType) ?(
                            (property instanceof BasedataProp) ?(
                                    fieldNames.contains(property.getName()) || fieldNames.contains(property.getName() + ".name") || fieldNames.contains(property.getName() + ".number")
                            ):(fieldNames.contains(property.getName()))
                            ):(
                            fieldNames.contains(prefix + "." + property.getName())
                    )
                            ) && (property instanceof IFieldHandle) &&
                            !((IFieldHandle) property).isSysField() &&
                            StringUtils.isNotBlank(property.getAlias())
            ) {
                // Entry and multi-select base data fields are never shown, even when listed.
                if (property instanceof EntryProp || property instanceof MulBasedataProp) {
                    continue;
                }
                TreeNode fldNode = buildFldTreeNode(property, matchedProperty,
                        matchedClassType, bdFldNode, prefix, isDynamicText);
                if (property instanceof BasedataProp) {
                    if (fldNode == null) {
                        // Retried without match constraints so a base data field still gets a node
                        // to hold its children.
                        fldNode = buildFldTreeNode(property, null, null, bdFldNode, prefix, isDynamicText);
                    }
                    BasedataProp bdProp2 = (BasedataProp) property;
                    MainEntityType bdType2 = (MainEntityType) bdProp2.getComplexType();
                    if (bdType2 != null) {
                        // Extends the dotted path: a null prefix with "org" gives "org", then
                        // "org" with "name" gives "org.name".
                        String prefix2 = StringUtils.isBlank(prefix) ? property.getName() : prefix + "." + property.getName();
                        if(isShowId){
                            // The id node's path uses the property name alone, not the full
                            // prefix.
                            TreeNode idNode = new TreeNode(bdProp2.getName(), bdProp2.getName() + ".id", String.format(ResManager.loadKDString("%s.内码(id)", "QueryEntityUtil_2", "bos-ext-hr"), bdProp2.getDisplayName().getLocaleValue()));
                            fldNode.addChild(idNode);
                        }
                        List<TreeNode> refNodes2 = buildBDFldRefPropNodes(bdType2, isShowId,
                                matchedProperty, matchedClassType, fldNode, prefix2, isDynamicText, fieldNames);
                        // A base data node is added even when none of its children are listed, but
                        // only when its referenced type is known.
                        if (refNodes2.size() > 0) {
                            fldNode.addChildren(refNodes2);
                        }
                        refNodes.add(fldNode);
                    }
                } else {
                    if (fldNode != null) {
                        refNodes.add(fldNode);
                    }
                }
            }
        }
        return refNodes;
    }

    /**
     * 构建字段树形节点
     * @param isDynamicText 是否生成动态属性文本（含'{}'）
     */
    private static TreeNode buildFldTreeNode(IDataEntityProperty fldProperty,
                                             IDataEntityProperty matchedProperty, Class<?> matchedClassType,
                                             TreeNode parentNode, String prefix, boolean isDynamicText) {
        TreeNode fldNode = null;
        boolean isMatch = isMatchType(fldProperty, matchedProperty,
                matchedClassType);
        DynamicProperty prop = (DynamicProperty) fldProperty;
        if (isMatch && prop != null) {
            // The node id is the full dotted path, wrapped in braces when dynamic text is asked
            // for, e.g. "{org.name}".
            String fullPropName = StringUtils.isBlank(prefix) ? prop
                    .getName() : prefix + "." + prop.getName();
            String fldNodeId = fullPropName;
            if (isDynamicText) {
                fldNodeId = "{" + fullPropName + "}";
            }
            String fldNodeName = prop.getDisplayName() == null ? prop.getName() : prop
                    .getDisplayName().toString();

            // Nested nodes take the parent's text up to its first "(" as a prefix. For example,
            // parent "Org(org)" and child "Name" give "Org.Name(name)". Top-level ids have no
            // prefix and take the other branch.
            if(fldNodeId.contains(".")){
                String parentNodeText = parentNode.getText();
                String parentNodeName = parentNodeText.substring(0, parentNodeText.indexOf("("));
                fldNodeName = parentNodeName + "." + fldNodeName + "(" + prop.getName() + ")";
            }else{
                fldNodeName = fldNodeName + "(" + prop.getName() + ")";
            }

            // The parent's id links the new node to the node it is built under.
            fldNode = new TreeNode(parentNode.getId(), fldNodeId, fldNodeName);
            fldNode.setIsOpened(false);
        }
        return fldNode;
    }

    /**
     * 判断字段类型是否匹配传入的属性对象、类型
     */
    private static boolean isMatchType(IDataEntityProperty fldProperty,IDataEntityProperty matchedProperty,
                                       Class<?> matchedClassType){
        // Starts as a match and is cleared by either constraint; every call in this class passes
        // null for both, so the result here is true.
        boolean isMatch = true;
        if (matchedClassType != null
                && !matchedClassType.isInstance(fldProperty)) {
            isMatch = false;
        }
        if (matchedProperty != null) {
            if (matchedProperty instanceof BasedataProp) {
                if (!((BasedataProp) matchedProperty)
                        .isFromSampleMaster(fldProperty)) {
                    isMatch = false;
                }
            } else if (!matchedProperty.getClass()
                    .isInstance(fldProperty)) {
                isMatch = false;
            }
        }
        return isMatch;
    }

    /**
     * 构建查询实体及其关联实体的节点列表
     */
    private static List<QueryEntityTreeNode> getQueryEntityConditionRelation(QueryEntity queryEntity) {
        // The returned list holds only the main entity node; joined entities hang under it as
        // direct children, one level deep.
        QueryEntityTreeNode mainEntityNode = new QueryEntityTreeNode();
        mainEntityNode.setEntityAlias(queryEntity.getEntityAlias());
        mainEntityNode.setEntityNumber(queryEntity.getEntityName());
        List<QueryEntityTreeNode> list = Lists.newArrayListWithExpectedSize(16);
        list.add(mainEntityNode);
        List<JoinEntity> joinEntityList = queryEntity.getJoinEntitys();
        for (JoinEntity joinEntity : joinEntityList){
            addChildQueryEntityToParentQuery(joinEntity, mainEntityNode);
        }
        return list;
    }

    private static void addChildQueryEntityToParentQuery(JoinEntity joinEntity, QueryEntityTreeNode parentNode){
        QueryEntityTreeNode childNode = new QueryEntityTreeNode();
        childNode.setEntityAlias(joinEntity.getAlias());
        childNode.setEntityNumber(joinEntity.getEntityName());
        childNode.setParent(parentNode);
        // The child list is created on the first join added.
        if(parentNode.getChildList() == null){
            List<QueryEntityTreeNode> childList = Lists.newArrayListWithExpectedSize(16);
            parentNode.setChildList(childList);
        }
        parentNode.getChildList().add(childNode);
    }
}
