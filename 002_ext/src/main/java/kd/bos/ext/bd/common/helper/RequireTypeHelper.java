/*
 * Resolves which approved, enabled require types a production strategy group allows, finds the
 * strategy group of material inventory records, and reads a production strategy configuration to
 * learn which bill fields hold the material, org, material info and require type dimensions.
 * queryRequireTypeRange chains three private queries: group to strategies, strategy to require
 * type, then require types filtered to enabled ones. Each DataSet query filters on status "C" and
 * enable "1" and turns null ids into 0L. The public parsingManuStrategyDimKey builds one dimension
 * map per matching configuration entry and returns the map whose require-type field path contains
 * the requested key.
 */
package kd.bos.ext.bd.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 需求类型Helper
 *
 */
public class RequireTypeHelper {

    /**
     * Passed as the algo key to every queryDataSet call in this class.
     */
    private static final String ALGO_KEY = RequireTypeHelper.class.getName();

    /**
     * Keys of the dimension maps built by the private parsingManuStrategyDimKey; each such map
     * holds all four keys, with "" for a dimension the configuration entry does not set.
     */
    public static final String DIM_MATERIAL_KEY = "materialKey";
    public static final String DIM_ORG_KEY = "orgKey";
    public static final String DIM_MATERIAL_INV_KEY = "materialInvKey";
    public static final String DIM_REQUIRE_TYPE_KEY = "requireTypeKey";

    // 控制组织维度
    public static final String GZ004 = "GZ004";
    // 物料维度
    public static final String GZ005 = "GZ005";
    // 物料信息维度
    public static final String GZ007 = "GZ007";
    // 需求类型维度
    public static final String GZ009 = "GZ009";

    /**
     * 查询需求类型的范围
     *
     * @param manuStrGroupIdSet bd_manustrategygroup.id
     * @return key = bd_manustrategygroup.id，value = set bd_requiretype.id
     */
    public static Map<Long, Set<Long>> queryRequireTypeRange(Set<Long> manuStrGroupIdSet) {
        // Only groups that end up with at least one enabled require type get an entry; the others
        // are absent rather than mapped to an empty set.
        Map<Long, Set<Long>> requireTypeRangeMap = new HashMap<>(manuStrGroupIdSet.size());

        // Groups that are not approved and enabled return no rows, so they have no entry here and
        // are skipped in the final loop.
        Map<Long, Set<Long>> manuStrategyMap = queryManuStrategyMap(manuStrGroupIdSet);

        // Strategy ids from all groups are merged so that the next two steps each run one query
        // for the whole batch.
        Set<Long> allManuStrategyIdSet = new HashSet<>(manuStrGroupIdSet.size());
        for (Set<Long> manuStrategyIdSet : manuStrategyMap.values()) {
            allManuStrategyIdSet.addAll(manuStrategyIdSet);
        }
        // Returning early here and at the next two checks avoids running a query with an empty
        // "in" list.
        if (allManuStrategyIdSet.isEmpty()) {
            return requireTypeRangeMap;
        }

        // 获取生产策略对应的需求类型
        Map<Long, Long> requireTypeMap = queryRequireTypeMap(allManuStrategyIdSet);
        // Require types shared by several strategies collapse into one id in this set.
        Set<Long> allRequireTypeIdSet = new HashSet<>(requireTypeMap.size());
        allRequireTypeIdSet.addAll(requireTypeMap.values());
        if (allRequireTypeIdSet.isEmpty()) {
            return requireTypeRangeMap;
        }

        // 获取启用的需求类型
        Set<Long> enableRequireTypeIdSet = queryEnableRequireTypeIdSet(allRequireTypeIdSet);
        if (enableRequireTypeIdSet.isEmpty()) {
            return requireTypeRangeMap;
        }

        for (Long manuStrGroupId : manuStrGroupIdSet) {

            // Null when the group was filtered out by status or enable, or is not in the input.
            Set<Long> manuStrategyIdSet = manuStrategyMap.get(manuStrGroupId);
            if (manuStrategyIdSet == null || manuStrategyIdSet.isEmpty()) {
                continue;
            }

            for (Long manuStrategyId : manuStrategyIdSet) {

                // Null when the strategy failed the status or enable filter in
                // queryRequireTypeMap; HashSet.contains(null) is false, so it is skipped. For
                // example, group 10 has strategies {1, 2}, strategy 1 maps to type 7, which is
                // enabled, and strategy 2 is not in requireTypeMap, so the result is {10: {7}}.
                Long requireTypeId = requireTypeMap.get(manuStrategyId);
                if (!enableRequireTypeIdSet.contains(requireTypeId)) {
                    // 没有启用的需求类型，跳过
                    continue;
                }

                // 如果map中没有key，创建集合保存到map中
                Set<Long> requireTypeIdSet = requireTypeRangeMap.computeIfAbsent(manuStrGroupId, v -> new HashSet<>(16));
                requireTypeIdSet.add(requireTypeId);
            }
        }

        return requireTypeRangeMap;
    }

    /**
     * 查询启用的需求类型的id
     *
     * @param requireTypeIdSet bd_requiretype.id
     * @return bd_requiretype.id
     */
    private static Set<Long> queryEnableRequireTypeIdSet(Set<Long> requireTypeIdSet) {
        // Holds only the input ids that also pass the status and enable filter.
        Set<Long> enableRequireTypeIdSet = new HashSet<>(requireTypeIdSet.size());

        // 查询
        QFilter[] requireTypeFilters = new QFilter[]{new QFilter("id", "in", requireTypeIdSet),
                new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")};
        try (DataSet requireTypeDataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, "bd_requiretype", "id",
                requireTypeFilters, null)) {
            for (Row row : requireTypeDataSet) {
                // 需求类型.id
                Long requireTypeId = row.getLong("id");
                enableRequireTypeIdSet.add(requireTypeId);
            }
        }

        return enableRequireTypeIdSet;
    }

    /**
     * 查询生产策略对应的需求类型
     *
     * @param manuStrategyIdSet bd_manustrategy.id
     * @return key = bd_manustrategy.id，value = bd_requiretype.id
     */
    private static Map<Long, Long> queryRequireTypeMap(Set<Long> manuStrategyIdSet) {
        // Maps each strategy to a single require type; if a strategy id came back twice, the later
        // row would replace the earlier one.
        Map<Long, Long> requireTypeMap = new HashMap<>(manuStrategyIdSet.size());

        // 查询
        QFilter[] manuStrategyFilters = new QFilter[]{new QFilter("id", "in", manuStrategyIdSet),
                new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")};
        try (DataSet manuStrategyDataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, "bd_manustrategy",
                "id, requiretype", manuStrategyFilters, null)) {
            for (Row row : manuStrategyDataSet) {
                // 生产策略.id
                Long manuStrategyId = row.getLong("id");
                // Null ids are stored as 0L here and in the other query helpers, so callers see
                // 0L, not null, for an empty reference.
                manuStrategyId = manuStrategyId == null ? 0L : manuStrategyId;

                // 需求类型.id
                Long requireTypeId = row.getLong("requiretype");
                requireTypeId = requireTypeId == null ? 0L : requireTypeId;

                requireTypeMap.put(manuStrategyId, requireTypeId);
            }
        }

        return requireTypeMap;
    }

    /**
     * 查询生产策略组对应的生产策略
     *
     * @param manuStrGroupIdSet bd_manustrategygroup.id
     * @return key = bd_manustrategygroup.id，value = bd_manustrategy.id
     */
    private static Map<Long, Set<Long>> queryManuStrategyMap(Set<Long> manuStrGroupIdSet) {
        // Each strategy group is read with one row per entry row, so the same group id repeats and
        // the loop merges its strategies into one set.
        Map<Long, Set<Long>> manuStrategyMap = new HashMap<>(manuStrGroupIdSet.size());

        QFilter[] manuStrGroupFilters = new QFilter[]{new QFilter("id", "in", manuStrGroupIdSet),
                new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")};
        try (DataSet manuStrGroupDataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, "bd_manustrategygroup",
                "id, entryentity.manustrategy", manuStrGroupFilters, null)) {
            for (Row row : manuStrGroupDataSet) {
                // 生产策略组.id
                Long manuStrGroupId = row.getLong("id");
                manuStrGroupId = manuStrGroupId == null ? 0L : manuStrGroupId;

                // 生产策略.id
                Long manuStrategyId = row.getLong("entryentity.manustrategy");
                manuStrategyId = manuStrategyId == null ? 0L : manuStrategyId;

                // Creates the set the first time a group id appears; later rows of the same group
                // add to it, and the set drops duplicate strategy ids.
                Set<Long> idSet = manuStrategyMap.computeIfAbsent(manuStrGroupId, v -> new HashSet<>(16));
                idSet.add(manuStrategyId);
            }
        }

        return manuStrategyMap;
    }

    /**
     * 查询物料信息对应的生产策略组
     *
     * @param materialInvSet 物料信息的ID的集合
     * @return 生产策略组的对应关系(key:物料信息的ID, value:对应的生产策略组的ID)
     */
    public static Map<Long, Long> queryManuStrGroup(Set<Long> materialInvSet) {
        // Records that are not approved and enabled get no key in the result, so a caller's get
        // returns null for them, while a record with no group maps to 0L.
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", materialInvSet),
                new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")};
        String selectFields = "id, manustrategygroup";
        Map<Long, Long> manuStrGroupMap = new HashMap<>(16);
        try (DataSet materialInvDataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, "bd_materialinventoryinfo",
                selectFields, filters, null)) {
            for (Row row : materialInvDataSet) {

                // 物料信息的ID
                Long materialInvId = row.getLong("id");
                materialInvId = materialInvId == null ? 0L : materialInvId;

                // 生产策略组ID
                Long manuStrGroupId = row.getLong("manustrategygroup");
                manuStrGroupId = manuStrGroupId == null ? 0L : manuStrGroupId;

                // 物料信息的ID -> 生产策略组的ID
                manuStrGroupMap.put(materialInvId, manuStrGroupId);
            }
        }

        return manuStrGroupMap;
    }

    /**
     * 查询物料信息对应的生产策略组
     *
     * @param orgId         控制组织的ID
     * @param materialIdSet 物料的ID的集合
     * @return 生产策略组的对应关系(key:orgId_materialId, value:对应的生产策略组的ID)
     */
    public static Map<String, Long> queryManuStrGroup(Long orgId, Set<Long> materialIdSet) {
        // Limits the rows to material inventory records that the given org can use under the base
        // data control rules, so one material can match several records created by different orgs.
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", orgId);
        QFilter[] filters = new QFilter[]{baseDataFilter, new QFilter("masterid", "in", materialIdSet),
                new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")};
        String selectFields = "id, createorg, masterid, manustrategygroup";
        Map<String, Long> manuStrGroupMap = new HashMap<>(16);
        try (DataSet materialInvDataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, "bd_materialinventoryinfo",
                selectFields, filters, null)) {
            for (Row row : materialInvDataSet) {
                // 物料信息的创建于组织
                Long createOrgId = row.getLong("createorg");
                createOrgId = createOrgId == null ? 0L : createOrgId;

                // 物料ID
                Long materialId = row.getLong("masterid");
                materialId = materialId == null ? 0L : materialId;

                // 生产策略组ID
                Long manuStrGroupId = row.getLong("manustrategygroup");
                manuStrGroupId = manuStrGroupId == null ? 0L : manuStrGroupId;

                // The key is built from the requested orgId, not from createOrgId, so all visible
                // records of one material compete for the same key; orgId must not be null because
                // it is unboxed here and compared on the next line.
                String keyStr = buildMapKey(orgId, materialId);

                // A record created by orgId always writes its group, and a record from another org
                // only fills an empty key. For example, with orgId 1 and material 5, a row from
                // org 2 with group 20 followed by a row from org 1 with group 10 leaves "1_5" =
                // 10; in the reverse order, the org 2 row is skipped. Between two rows from other
                // orgs, the first row read wins.
                if (!orgId.equals(createOrgId) && manuStrGroupMap.containsKey(keyStr)) {
                    // 租户内指定组织优先
                    continue;
                }

                manuStrGroupMap.put(keyStr, manuStrGroupId);
            }
        }

        return manuStrGroupMap;
    }

    /**
     * 构建map的key（orgId_materialId）
     *
     * @param orgId      组织ID
     * @param materialId 物料ID
     * @return orgId_materialId
     */
    public static String buildMapKey(long orgId, long materialId) {
        // Gives keys such as "1_5" for org 1 and material 5; callers must build lookup keys with
        // this method for get to match.
        return String.format("%1$s_%2$s", orgId, materialId);
    }

    /**
     * 解析物料信息的标识
     *
     * @param entityName      表单标识
     * @param manuStrConfig   生产策略设置
     * @param requireTypeKey  需求类型字段
     * @return dimMap 包含维度的值，key：materialInvKey|materialKey|orgKey|requireTypeKey，value：字段
     */
    public static Map<String, String> parsingManuStrategyDimKey(String entityName,
                                                                DynamicObject manuStrConfig, String requireTypeKey) {

        // When manuStrConfig is null, the configuration is looked up through the parent bill of
        // entityName.
        List<Map<String, String>> dimKeyList = parsingManuStrategyDimKey(entityName, manuStrConfig);

        for (Map<String, String> dimMap : dimKeyList) {
            String fieldKey = dimMap.getOrDefault(DIM_REQUIRE_TYPE_KEY, "");

            // 支持数据包层级
            String[] splitKeyArr = fieldKey.split("\\.");
            for (String splitKey : splitKeyArr) {
                if (splitKey.equals(requireTypeKey)) {
                    return dimMap;
                }
            }
        }

        // No configuration entry matched, so callers get an empty map and get returns null for
        // every dimension key.
        Map<String, String> dimMap = new HashMap<>(8);
        return dimMap;
    }

    /**
     * 解析物料信息的标识
     *
     * @param entityName    表单标识|生产任务单
     * @param manuStrConfig 生产策略设置
     * @return dimMap key：materialInvKey|materialKey|orgKey|requireTypeKey，value：字段
     */
    private static List<Map<String, String>> parsingManuStrategyDimKey(String entityName,
                                                                       DynamicObject manuStrConfig) {

        /*
         * 物料信息
         * materialInvKey -> materialKey -> orgKey
         *
         * 需求类型
         * requireTypeKey
         */
        List<Map<String, String>> dimList = new ArrayList<>(10);

        // Bill names whose configuration entries are accepted; it holds entityName, plus the
        // parent bill when the configuration has to be found through the parent.
        List<String> billTypes = new ArrayList<>(3);
        billTypes.add(entityName);
        if (manuStrConfig == null) {
            // The configuration is looked up only through the parent bill; entries for entityName
            // are used only when they appear in the configuration found that way.
            String billTypeId = MetadataDao.getIdByNumber(entityName, MetaCategory.Form);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(billTypeId, "bos_formmeta",
                    "parentid");
            if (dynamicObject == null) {
                return dimList;
            }

            // Reads the id of the referenced parent form from the "parentid" field loaded above.
            String parentBillTypeId = dynamicObject.getString("parentid_id");
            // 父单
            String parentBillType = MetadataDao.getNumberById(parentBillTypeId);
            // A form with no parent has no configuration to fall back to, so an empty list is
            // returned.
            if (StringUtils.isBlank(parentBillType)) {
                return dimList;
            }

            // 生产策略设置
            QFilter[] filters = new QFilter[]{new QFilter("status", "=", "C"), new QFilter("enable", "=", "1"),
                    new QFilter("entryentity.billentity", "=", parentBillType)};
            String selectFields =
                    "id, entryentity.billentity, subentryentity.dimension, subentryentity.field";
            manuStrConfig = BusinessDataServiceHelper.loadSingleFromCache("bd_manustrconfig",
                    selectFields, filters);
            if (manuStrConfig == null) {
                return dimList;
            }

            // 关联父单
            billTypes.add(parentBillType);
        }

        DynamicObjectCollection entryEntity = manuStrConfig.getDynamicObjectCollection("entryentity");
        for (DynamicObject entryRow : entryEntity) {

            DynamicObject billEntity = entryRow.getDynamicObject("billentity");
            if (billEntity == null) {
                continue;
            }

            // 指定单据类型
            String billEntityName = billEntity.getPkValue().toString();
            if (!billTypes.contains(billEntityName)) {
                continue;
            }

            DynamicObjectCollection subEntryEntity = entryRow.getDynamicObjectCollection("subentryentity");

            // 判断单据是否有需求类型(包含GZ009)
            boolean isMatchDim = false;
            // First pass: an entry counts only if at least one of its dimension rows is GZ009; the
            // second pass then reads the field of each dimension.
            for (DynamicObject subEntryRow : subEntryEntity) {

                DynamicObject dimension = subEntryRow.getDynamicObject("dimension");
                if (dimension == null) {
                    continue;
                }

                String dimNumber = dimension.getString("number");
                if (GZ009.equals(dimNumber)) {
                    isMatchDim = true;
                    break;
                }
            }
            if (!isMatchDim) {
                // 当前行不包含需求类型，跳过
                continue;
            }

            // 解析维度
            String materialKey = "";
            String orgKey = "";
            String materialInvKey = "";
            String requireTypeKey = "";
            // If a dimension appears on more than one row, the field of the last row wins; a
            // dimension with no row keeps "".
            for (DynamicObject subEntryRow : subEntryEntity) {

                DynamicObject dimension = subEntryRow.getDynamicObject("dimension");
                if (dimension == null) {
                    continue;
                }

                String dimNumber = dimension.getString("number");
                if (GZ007.equals(dimNumber)) {
                    // 物料信息
                    materialInvKey = subEntryRow.getString("field");
                } else if (GZ005.equals(dimNumber)) {
                    // 物料
                    materialKey = subEntryRow.getString("field");
                } else if (GZ004.equals(dimNumber)) {
                    // 控制组织
                    orgKey = subEntryRow.getString("field");
                } else if (GZ009.equals(dimNumber)) {
                    // 需求类型
                    requireTypeKey = subEntryRow.getString("field");
                }
            }

            Map<String, String> dimMap = new HashMap<>(8);
            dimMap.put(DIM_MATERIAL_INV_KEY, materialInvKey);
            dimMap.put(DIM_MATERIAL_KEY, materialKey);
            dimMap.put(DIM_ORG_KEY, orgKey);
            dimMap.put(DIM_REQUIRE_TYPE_KEY, requireTypeKey);

            dimList.add(dimMap);
        }

        return dimList;
    }

    /**
     * 获取指定表单的生产策略设置信息
     *
     * @param entityName 表单标识
     * @return 生产策略设置
     */
    public static DynamicObject getManuStrConfigFromCache(String entityName) {
        // Same filter as the parent fallback in parsingManuStrategyDimKey, but for the given
        // entity itself. Callers can pass the result as manuStrConfig so that the parent lookup is
        // not done; it is null-checked there, since a bill may have no configuration.
        QFilter[] filters = new QFilter[]{new QFilter("status", "=", "C"), new QFilter("enable", "=", "1"),
                new QFilter("entryentity.billentity", "=", entityName)};
        String selectFields =
                "id, entryentity.billentity, subentryentity.dimension, subentryentity.field";
        return BusinessDataServiceHelper.loadSingleFromCache("bd_manustrconfig",
                selectFields, filters);
    }
}
