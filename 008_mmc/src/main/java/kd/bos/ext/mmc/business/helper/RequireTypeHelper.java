/*
 * Resolves which enabled demand types apply to manufacturing strategy groups, and gathers from a
 * bill the material inventory, factory and material values used to find those groups. The two
 * queryManuStrGroup methods map material inventory records, either by record id or by org plus
 * material master, to strategy groups. queryRequireTypeRange and queryPriorityRequireType then go
 * from groups to their strategies to demand types, keeping only records with status C and enable
 * 1. parsingManuStrategyDimKey reads a dimension configuration to find the field paths for one
 * bill entity; recursiveCollectDimValue walks those paths through the bill, storing the current
 * entry row index per entry field in entryIndexMap so that getValue can read values from the
 * matching rows.
 */
package kd.bos.ext.mmc.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class RequireTypeHelper {
	private static final Log logger = LogFactory.getLog(RequireTypeHelper.class);

	/**
	 * Passed as the algo key to every queryDataSet call in this class.
	 */
	private static final String ALGO_KEY = RequireTypeHelper.class.getName();
	/**
	 * 工厂
	 */
	public static final String GZ004 = "GZ004";
	/**
	 * 物料
	 */
	public static final String GZ005 = "GZ005";
	/**
	 * 物料库存
	 */
	public static final String GZ007 = "GZ007";
	/**
	 * 需求类型
	 */
	public static final String GZ009 = "GZ009";

	private static final String DOT = ".";
	/**
	 * Evaluates to ".id"; removeIdSuffix uses it to strip a trailing id segment from a field path.
	 */
	private static final String ID_SUFFIX = DOT + "id";

	/**
	 * Makes three queries in sequence: group to strategies, strategies to demand type, then demand
	 * types to the enabled subset. Returns group id to a set of enabled demand type ids, and
	 * groups with none are absent. Example: group 1 has strategies 10 and 11, 10 points to enabled
	 * type 100 and 11 to disabled type 101, giving {1: {100}}.
	 */
	public static Map<Long, Set<Long>> queryRequireTypeRange(Set<Long> manuStrGroupIdSet) {
		Map<Long, Set<Long>> requireTypeRangeMap = new HashMap<>(manuStrGroupIdSet.size());
		Map<Long, Set<Long>> manuStrategyMap = queryManuStrategyMap(manuStrGroupIdSet);
		Set<Long> allManuStrategyIdSet = new HashSet<>(manuStrGroupIdSet.size());
		for (Set<Long> manuStrategyIdSet : manuStrategyMap.values()) {
			allManuStrategyIdSet.addAll(manuStrategyIdSet);
		}
		// Returning early here avoids running the next queries with an empty in-list.
		if (allManuStrategyIdSet.isEmpty()) {
			return requireTypeRangeMap;
		}
		Map<Long, Long> requireTypeMap = queryRequireTypeMap(allManuStrategyIdSet);
		Set<Long> allRequireTypeIdSet = new HashSet<>(requireTypeMap.size());
		allRequireTypeIdSet.addAll(requireTypeMap.values());
		// 查询启用状态的需求类型
		if (allRequireTypeIdSet.isEmpty()) {
			return requireTypeRangeMap;
		}
		Set<Long> enableRequireTypeIdSet = queryEnableRequireTypeIdSet(allRequireTypeIdSet);
		if (enableRequireTypeIdSet.isEmpty()) {
			return requireTypeRangeMap;
		}
		// 匹配已启用的需求类型
		for (Long manuStrGroupId : manuStrGroupIdSet) {
			// Groups filtered out by status or enable, or not found at all, have no entry in
			// manuStrategyMap and are skipped.
			Set<Long> manuStrategyIdSet = manuStrategyMap.get(manuStrGroupId);
			if (manuStrategyIdSet == null || manuStrategyIdSet.isEmpty()) {
				continue;
			}
			for (Long manuStrategyId : manuStrategyIdSet) {
				Long requireTypeId = requireTypeMap.get(manuStrategyId);
				// A strategy dropped by the status or enable filter in queryRequireTypeMap gives
				// null here and fails this check, as does a demand type that is not enabled.
				if (!enableRequireTypeIdSet.contains(requireTypeId)) {
					continue;
				}
				// The set is created only when a first enabled type is found, so a group never
				// maps to an empty set.
				Set<Long> requireTypeIdSet = requireTypeRangeMap.computeIfAbsent(manuStrGroupId,
						v -> new HashSet<>(16));
				requireTypeIdSet.add(requireTypeId);
			}
		}
		return requireTypeRangeMap;
	}

	/**
	 * 查询启用状态的需求类型
	 *
	 * @param requireTypeIdSet
	 *            需求类型id
	 * @return {@link Set<Long>} 需求类型id
	 */
	private static Set<Long> queryEnableRequireTypeIdSet(Set<Long> requireTypeIdSet) {
		// Returns the subset of the given ids that exist in bd_requiretype with status C and
		// enable 1.
		Set<Long> enableRequireTypeIdSet = new HashSet<>(requireTypeIdSet.size());
		QFilter[] requireTypeFilters = { new QFilter("id", "in", requireTypeIdSet),
				new QFilter("status", "=", "C"),
				new QFilter("enable", "=", "1"), };
		try (DataSet requireTypeDataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, "bd_requiretype",
				"id", requireTypeFilters, null)) {
			for (Row row : requireTypeDataSet) {
				Long requireTypeId = row.getLong("id");
				enableRequireTypeIdSet.add(requireTypeId);
			}
		}
		return enableRequireTypeIdSet;
	}

	/**
	 * 查询制造策略对应的需求类型
	 *
	 * @param manuStrategyIdSet
	 *            制造策略id
	 * @return {@link Map<Long, Long>} 制造策略对应的需求类型 key:制造策略id,value:需求类型id
	 */
	private static Map<Long, Long> queryRequireTypeMap(Set<Long> manuStrategyIdSet) {
		// Yields one entry per strategy that passes the status and enable filters; strategies that
		// fail the filters are absent from the map.
		Map<Long, Long> requireTypeMap = new HashMap<>(manuStrategyIdSet.size());
		QFilter[] manuStrategyFilters = { new QFilter("id", "in", manuStrategyIdSet),
				new QFilter("status", "=", "C"),
				new QFilter("enable", "=", "1"), };
		try (DataSet manuStrategyDataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, "bd_manustrategy",
				"id, requiretype", manuStrategyFilters, null)) {
			for (Row row : manuStrategyDataSet) {
				Long manuStrategyId = row.getLong("id");
				Long requireTypeId = row.getLong("requiretype");
				requireTypeMap.put(manuStrategyId, requireTypeId);
			}
		}
		return requireTypeMap;
	}

	/**
	 * 查询制造策略组对应的制造策略
	 *
	 * @param manuStrGroupIdSet
	 *            制造策略组id
	 * @return {@link Map<Long, Set<Long>>} 制造策略组对应的制造策略 key:制造策略组id,value:制造策略id
	 */
	private static Map<Long, Set<Long>> queryManuStrategyMap(Set<Long> manuStrGroupIdSet) {
		// The query returns one row per strategy entry row, so a group id repeats for each of its
		// strategies and computeIfAbsent collects them into one set. Only the group's own status
		// and enable are filtered here; the strategies' status is checked later in
		// queryRequireTypeMap.
		Map<Long, Set<Long>> manuStrategyMap = new HashMap<>(manuStrGroupIdSet.size());
		QFilter[] manuStrGroupFilters = { new QFilter("id", "in", manuStrGroupIdSet),
				new QFilter("status", "=", "C"),
				new QFilter("enable", "=", "1"), };
		try (DataSet manuStrGroupDataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, "bd_manustrategygroup",
				"id, entryentity.manustrategy", manuStrGroupFilters, null)) {
			for (Row row : manuStrGroupDataSet) {
				Long manuStrGroupId = row.getLong("id");
				Long manuStrategyId = row.getLong("entryentity.manustrategy");
				Set<Long> idSet = manuStrategyMap.computeIfAbsent(manuStrGroupId, v -> new HashSet<>(16));
				idSet.add(manuStrategyId);
			}
		}
		return manuStrategyMap;
	}

	/**
	 * 查询制造策略优先级最高的策略需求类型
	 *
	 * @param manuStrGroupIdSet
	 *            制造策略组ID
	 * @param aloneDemandtypeFilter
	 *            单独的需求类型过滤
	 * @return {@link Map<Long, DynamicObject>} 制造策略组优先级最高的需求类型 key: 制造策略组ID value:制造策略优先级最高的需求类型
	 *         {@link DynamicObject}
	 */
	public static Map<Long, DynamicObject> queryPriorityRequireType(Set<Long> manuStrGroupIdSet,
			QFilter aloneDemandtypeFilter) {
		// For each group, keeps the demand type of the strategy entry with the highest priority,
		// then keeps only groups whose type is among the enabled demand types loaded from cache.
		// Because the comparison is >= and the default is 0, a tie goes to the later row, and an
		// entry with negative priority is never chosen. Example: priorities 2, 5, 5 give the third
		// row's type.
		Map<Long, Long> manuStrategyMap = new HashMap<>(manuStrGroupIdSet.size());
		Map<Long, DynamicObject> manuStrategyGroupRequireTypeMap = new HashMap<>(manuStrGroupIdSet.size());
		// 筛选出所有启用状态的需求类型
		List<QFilter> qFilters = new ArrayList<>(6);
		qFilters.add(new QFilter("status", "=", "C"));
		qFilters.add(new QFilter("enable", "=", "1"));
		// Called while the list still holds only the status and enable filters, so this load is
		// not narrowed by the group filters added below.
		Map<Object, DynamicObject> requireTypes = BusinessDataServiceHelper.loadFromCache(
				"bd_requiretype", "id", qFilters.toArray(new QFilter[0]));
		// The status and enable filters already in the list now also apply to bd_manustrategygroup
		// itself.
		qFilters.add(new QFilter("entryentity.manustrategy.status", "=", "C"));
		qFilters.add(new QFilter("entryentity.manustrategy.enable", "=", "1"));
		qFilters.add(new QFilter("id", "in", manuStrGroupIdSet));
		if (aloneDemandtypeFilter != null) {
			qFilters.add(aloneDemandtypeFilter);
		}
		// Tracks the best priority seen so far for each group id while the rows stream in.
		Map<Long, Integer> lastPriorityMap = new HashMap<>(16);
		try (
				/** 查询制造策略，过滤出制造策略组对应的优先级最高的启用状态的制造策略 **/
				// 制造策略组上如果存在多个优先级相同的策略，取后查询到的
				DataSet manuStrGroupDataSet = QueryServiceHelper.queryDataSet(ALGO_KEY,
						"bd_manustrategygroup",
						"id, entryentity.manustrategy.requiretype,entryentity.priority",
						qFilters.toArray(new QFilter[0]), null)) {
			for (Row row : manuStrGroupDataSet) {
				Long manuStrGroupId = row.getLong("id");
				int priority = row.getInteger("entryentity.priority");
				Integer lastPriority = lastPriorityMap.getOrDefault(manuStrGroupId, 0);
				if (priority >= lastPriority) {
					manuStrategyMap.put(manuStrGroupId, row.getLong("entryentity.manustrategy.requiretype"));
					lastPriorityMap.put(manuStrGroupId, priority);
				}
			}
		}
		// Second pass: converts demand type ids into the cached DynamicObjects and drops groups
		// whose type is not enabled.
		Iterator<Map.Entry<Long, Long>> iterator = manuStrategyMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Long, Long> next = iterator.next();
			// 如果需求类型为空，跳过
			if (StringUtils.isBlank(next.getValue())) {
				continue;
			}
			// 找不到启用状态的需求类型则删除
			if (!requireTypes.containsKey(next.getValue())) {
				iterator.remove();
				continue;
			}
			// containsKey was checked just above, so the null default is not reached.
			manuStrategyGroupRequireTypeMap.put(next.getKey(), requireTypes.getOrDefault(next.getValue(), null));
		}
		return manuStrategyGroupRequireTypeMap;
	}

	/**
	 * Maps each material inventory id that passes the status and enable filters to its strategy
	 * group; ids that are not found are absent.
	 */
	public static Map<Long, Long> queryManuStrGroup(Set<Long> materialInvSet) {
		// 查询物料库存信息
		QFilter[] filters = { new QFilter("id", "in", materialInvSet),
				new QFilter("status", "=", "C"),
				new QFilter("enable", "=", "1"), };
		String selectFields = "id, manustrategygroup";
		Map<Long, Long> manuStrGroupMap = new HashMap<>(16);
		try (DataSet materialInvDataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, "bd_materialinventoryinfo",
				selectFields, filters, null)) {
			for (Row row : materialInvDataSet) {
				Long materialInvId = row.getLong("id");
				Long manuStrGroupId = row.getLong("manustrategygroup");
				manuStrGroupMap.put(materialInvId, manuStrGroupId);
			}
		}
		return manuStrGroupMap;
	}

	/**
	 * 查询物料可用的制造策略组
	 *
	 * @param orgId
	 *            当前组织
	 * @param materialIdSet
	 *            物料ID列表
	 * @return {@link Map<String, Long>} 物料对应的制造策略组 key:组织id_物料id,value:制造策略组id
	 */
	public static Map<String, Long> queryManuStrGroup(Long orgId, Set<Long> materialIdSet) {
		// The base data filter limits the rows to material inventory records that orgId may use,
		// which can include records created by other orgs.
		QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo",
				orgId);
		QFilter[] filters = { baseDataFilter,
				new QFilter("masterid", "in", materialIdSet),
				new QFilter("status", "=", "C"),
				new QFilter("enable", "=", "1"), };
		String selectFields = "id, createorg, masterid, manustrategygroup";
		Map<String, Long> manuStrGroupMap = new HashMap<>(16);
		try (DataSet materialInvDataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, "bd_materialinventoryinfo",
				selectFields, filters, null)) {
			for (Row row : materialInvDataSet) {
				Long createOrgId = row.getLong("createorg");
				Long materialId = row.getLong("masterid");
				Long manuStrGroupId = row.getLong("manustrategygroup");
				// The key uses the caller's orgId rather than createorg, so all visible records of
				// one material collapse into one key; orgId must be non-null for this unboxing and
				// the equals call.
				String keyStr = buildMapKey(orgId, materialId);
				// A record created by orgId overwrites any earlier one; otherwise the first record
				// seen is kept. Example: material 7 has a record from org 2 seen first and one
				// from org 1 with orgId 1, giving "1_7" mapped to org 1's group.
				if (orgId.equals(createOrgId) || !manuStrGroupMap.containsKey(keyStr)) {
					manuStrGroupMap.put(keyStr, manuStrGroupId);
				}
			}
		}
		return manuStrGroupMap;
	}

	public static String buildMapKey(long orgId, long materialId) {
		// Example: orgId 1 and materialId 7 give "1_7".
		return String.format("%1$s_%2$s", orgId, materialId);
	}

	/**
	 * 解析制造策略维度组，获取设置了需求类型维度的维度相关字段
	 *
	 * @param entityName
	 *            单据标识
	 * @param manuStrConfig
	 *            制造策略维度组
	 * @param requireTypeKey
	 *            需求类型
	 * @return {@link Map<String, String>} 需求类型匹配需求类型的维度字段 key:维度编码,value:物料、工厂、物料库存字段key
	 */
	public static Map<String, String> parsingManuStrategyDimKey(String entityName, DynamicObject manuStrConfig,
			String requireTypeKey) {
		// Matches with contains, so a GZ009 field path that only includes requireTypeKey as a
		// substring also matches; the first matching group wins.
		List<Map<String, String>> dimKeyList = parsingManuStrategyDimKey(entityName, manuStrConfig);
		for (Map<String, String> dimMap : dimKeyList) {
			String fieldKey = dimMap.getOrDefault(GZ009, "");
			if (fieldKey.contains(requireTypeKey)) {
				return dimMap;
			}
		}
		// With no match, all four codes map to "", so callers get empty strings rather than null
		// and getValue returns null for each.
		Map<String, String> dimMap = new HashMap<>(8);
		dimMap.put(GZ007, "");
		dimMap.put(GZ005, "");
		dimMap.put(GZ004, "");
		dimMap.put(GZ009, "");
		return dimMap;
	}

	/**
	 * 解析制造策略维度组，获取设置了需求类型维度的维度相关字段
	 *
	 * @param entityName
	 *            单据标识
	 * @param manuStrConfig
	 *            制造策略维度组
	 * @return {@link List<Map<String, String>>} 需求类型配置组列表，需求类型匹配需求类型的维度字段
	 *         key:维度编码,value:物料、工厂、物料库存字段key
	 */
	public static List<Map<String, String>> parsingManuStrategyDimKey(String entityName, DynamicObject manuStrConfig) {
		// One map is produced per entry row whose billentity matches entityName and whose
		// sub-entries include the GZ009 dimension; codes that are not configured map to "".
		List<Map<String, String>> dimList = new ArrayList<>(10);
		DynamicObjectCollection entryEntity = manuStrConfig
				.getDynamicObjectCollection("entryentity");
		for (DynamicObject entryRow : entryEntity) {
			DynamicObject billEntity = entryRow.getDynamicObject("billentity");
			if (billEntity == null) {
				continue;
			}
			// The bill entity is matched by comparing the string form of its primary key with
			// entityName.
			String billEntityName = billEntity.getPkValue().toString();
			if (!entityName.equals(billEntityName)) {
				continue;
			}
			DynamicObjectCollection subEntryEntity = entryRow
					.getDynamicObjectCollection("subentryentity");
			boolean isMatchDim = false;
			// The first pass only checks whether GZ009 is present, so groups without a demand type
			// dimension are skipped before any fields are read.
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
				continue;
			}
			// 维度:字段
			String materialKey = "";
			String orgKey = "";
			String materialInvKey = "";
			String requireTypeKey = "";
			// If a dimension code appears on more than one sub-entry row, the field from the last
			// row wins.
			for (DynamicObject subEntryRow : subEntryEntity) {
				DynamicObject dimension = subEntryRow.getDynamicObject("dimension");
				if (dimension == null) {
					continue;
				}
				String dimNumber = dimension.getString("number");
				if (GZ007.equals(dimNumber)) {
                    materialInvKey = subEntryRow.getString("field");
				} else if (GZ005.equals(dimNumber)) {
                    materialKey = subEntryRow.getString("field");
				} else if (GZ004.equals(dimNumber)) {
                    orgKey = subEntryRow.getString("field");
				} else if (GZ009.equals(dimNumber)) {
					requireTypeKey = subEntryRow.getString("field");
				}
			}
			Map<String, String> dimMap = new HashMap<>(8);
			dimMap.put(GZ007, materialInvKey);
			dimMap.put(GZ005, materialKey);
			dimMap.put(GZ004, orgKey);
			dimMap.put(GZ009, requireTypeKey);
			dimList.add(dimMap);
		}
		return dimList;
	}

	/**
	 * 递归收集维度值
	 *
	 * @param parent
	 *            父节点
	 * @param fieldKey
	 *            字段key
	 * @param entryIndexMap
	 *            分录行号
	 * @param dimMap
	 *            任务组分录维度组
	 * @param bill
	 *            单据
	 * @param orgMaterialMap
	 *            工厂物料映射
	 * @param materialInvSet
	 *            物料库存
	 */
    public static void recursiveCollectDimValue(DynamicObject parent, String fieldKey,
                                                Map<String, Integer> entryIndexMap, Map<String, String> dimMap, DynamicObject bill,
                                                Map<Long, Set<Long>> orgMaterialMap, Set<Long> materialInvSet) {
        // Once no dot remains, the leaf segment itself is not read; collectDimValue reads the
        // configured dimension values for the row indexes recorded so far.
        if (!fieldKey.contains(RequireTypeHelper.DOT)) {
            collectDimValue(dimMap, entryIndexMap, bill, orgMaterialMap, materialInvSet);
            return;
        }
        int index = fieldKey.indexOf(RequireTypeHelper.DOT);
        String subFieldKey = fieldKey.substring(0, index);
        Object obj = parent.get(subFieldKey);
        fieldKey = fieldKey.substring(index + 1);
        // Null, Long or plain values at an intermediate segment end the walk, and nothing is
        // collected for that branch.
        if (obj instanceof DynamicObject) {
            // 基础资料字段
            recursiveCollectDimValue((DynamicObject) obj, fieldKey, entryIndexMap, dimMap, bill, orgMaterialMap, materialInvSet);
        } else if (obj instanceof DynamicObjectCollection) {
            DynamicObjectCollection entry = (DynamicObjectCollection) obj;
            for (int i = 0; i < entry.size(); i++) {
                // The index is stored under the segment name and is not cleared afterwards.
                // Example: for "entry.subentry.x", each pair of rows i and j leaves {entry: i,
                // subentry: j} in place when collectDimValue is called.
                entryIndexMap.put(subFieldKey, i);
                DynamicObject row = entry.get(i);
                // 需求明细和需求明细子表都需要进行校验
                recursiveCollectDimValue(row, fieldKey, entryIndexMap, dimMap, bill, orgMaterialMap, materialInvSet);
            }
        }
    }

	/**
	 * 收集维度值
	 *
	 * @param dimMap
	 *            任务组分录维度组
	 * @param entryIndexMap
	 *            分录行号
	 * @param bill
	 *            单据
	 * @param orgMaterialMap
	 *            工厂物料映射
	 * @param materialInvSet
	 *            物料库存
	 */
    public static void collectDimValue(Map<String, String> dimMap, Map<String, Integer> entryIndexMap,
                                       DynamicObject bill, Map<Long, Set<Long>> orgMaterialMap, Set<Long> materialInvSet) {
        Map<String, Object> dimValueMap = getDimValue(dimMap, entryIndexMap, bill);
        Object materialInvValue = dimValueMap.get(GZ007);
        Object orgValue = dimValueMap.get(GZ004);
        Object materialValue = dimValueMap.get(GZ005);
        // A material inventory value takes precedence; the material and factory pair is used only
        // when it is absent, and then both must be non-null.
        if (materialInvValue != null) {
            // getId turns a value of an unexpected type into 0, so 0 can be added here.
            long materialInvId = getId(materialInvValue);
            materialInvSet.add(materialInvId);
        } else if (materialValue != null && orgValue != null) {
            long materialId = getId(materialValue);
            long orgId = getId(orgValue);
            Set<Long> materialIdSet = orgMaterialMap.computeIfAbsent(orgId, v -> new HashSet<>(16));
            materialIdSet.add(materialId);
        }
    }

	/**
	 * 获取对象id
	 *
	 * @param object
	 *            基础资料或id
	 * @return 当前基础资料转换后的id
	 */
	public static long getId(Object object) {
		// Returns the id field for a DynamicObject and the value itself for a Long; null or any
		// other type, including other number types, gives 0.
		if (object instanceof DynamicObject) {
			return ((DynamicObject) object).getLong("id");
		}
		if (object instanceof Long) {
			return (Long) object;
		}
		return 0L;
	}

	/**
	 * 获取维度值
	 *
	 * @param dimMap
	 *            维度编码到字段的映射
	 * @param entryIndexMap
	 *            字段key到行索引的映射
	 * @param bill
	 *            单据
	 * @return {@link Map<String, Object>} 维度编码到维度值的映射
	 * @throws KDBizException
	 *             获取维度值失败
	 */
	public static Map<String, Object> getDimValue(Map<String, String> dimMap, Map<String, Integer> entryIndexMap,
            DynamicObject bill) {
		// GZ009 is not read here; only the three values used to find the strategy group are
		// resolved.
		String materialInvKey = dimMap.getOrDefault(GZ007, "");
		String orgKey = dimMap.getOrDefault(GZ004, "");
		String materialKey = dimMap.getOrDefault(GZ005, "");
		Object materialInvValue;
		Object orgValue;
		Object materialValue;
		try {
			materialInvValue = getValue(materialInvKey, entryIndexMap, bill);
			orgValue = getValue(orgKey, entryIndexMap, bill);
			materialValue = getValue(materialKey, entryIndexMap, bill);
		} catch (Exception exception) {
			logger.error("根据制造策略维度配置获取维度值失败，请检查配置是否有误", exception);
			throw new KDBizException(ResManager.loadKDString("根据制造策略维度配置获取维度值失败，请检查配置是否有误。",
					"CheckRequireTypeRangeValidator_6", "bos-ext-mmc"));
		}
		Map<String, Object> dimValueMap = new HashMap<>(8);
		dimValueMap.put(GZ007, materialInvValue);
		dimValueMap.put(GZ004, orgValue);
		dimValueMap.put(GZ005, materialValue);
		return dimValueMap;
	}

	/**
	 * 移除id后缀
	 *
	 * @param field
	 *            字段
	 * @return {@link String} 移除后的字段
	 */
	public static String removeIdSuffix(String field) {
		// Example: "material.id" becomes "material"; a plain "id" does not end with ".id" and is
		// returned unchanged.
		if (field.endsWith(ID_SUFFIX)) {
			field = field.substring(0, field.lastIndexOf(DOT));
		}
		return field;
	}

	/**
	 * 获取值，支持多级字段，支持字段分录字段，不支持多级字段关联不同分录字段
	 *
	 * @param fieldKey
	 *            字段key
	 * @param entryIndexMap
	 *            分录行map
	 * @param bill
	 *            单据
	 * @return {@link Object} 字段值
	 */
	public static Object getValue(String fieldKey, Map<String, Integer> entryIndexMap, DynamicObject bill) {
		// A blank key means the dimension is not configured, and null is returned.
		if (StringUtils.isBlank(fieldKey)) {
			return null;
		}
		DynamicObject parent = bill;
		int i = fieldKey.indexOf(DOT);
		while (i != -1) {
			String subFieldKey = fieldKey.substring(0, i);
			Object obj = parent.get(subFieldKey);
			if (obj instanceof DynamicObject) {
				// 基础资料字段
				parent = (DynamicObject) obj;
			} else if (obj instanceof DynamicObjectCollection) {
				// 分录字段
				Integer rowIndex = entryIndexMap.get(subFieldKey);
				if (rowIndex == null) {
					throw new KDBizException(ResManager.loadKDString("制造策略维度配置有误，需求类型维度与其他维度不存在关联关系。",
							"CheckRequireTypeRangeValidator_7", "bos-ext-mmc"));
				}
				parent = ((DynamicObjectCollection) obj).get(rowIndex);
			} else if (obj instanceof Long) {
				// 中间字段为id值时直接返回
				return obj;
			} else if (obj == null) {
				return null;
			}
			fieldKey = fieldKey.substring(i + 1);
			i = fieldKey.indexOf(DOT);
		}
		// Reads the last segment from the resolved object. Example: "entry.material" with entry
		// index 2 returns the material on row 2.
		return parent.get(fieldKey);
	}
}
