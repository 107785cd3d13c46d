/*
 * Checks that each requirement-type value on a bill lies in the range allowed by the manufacturing
 * strategy group of its material, using a dimension mapping that ManustrConfigCache returns for
 * the entity. preparePropertys makes the mapped field paths and their segments loadable before
 * validation runs. validate first checks that every requirement-type field on the entity is
 * mapped. It then collects organisation, material and material-inventory values from all bills and
 * batch-queries strategy groups and their allowed requirement types through RequireTypeHelper.
 * Finally it walks each mapped dotted path row by row, adding an error for each out-of-range value
 * with a message naming the entries and rows it passed through.
 */
package kd.bos.ext.mmc.operation.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.ext.bd.entity.property.RequireTypeProp;
import kd.bos.ext.mmc.business.helper.RequireTypeHelper;
import kd.bos.ext.mmc.cache.ManustrConfigCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 需求类型可选范围校验
 */
public class CheckRequireTypeRangeValidator extends AbstractValidator {
	private static final Log logger = LogFactory.getLog(CheckRequireTypeRangeValidator.class);
	/**
	 * Separator of field paths such as entry.subentry.field; it is escaped with a backslash when
	 * passed to String.split, which takes a regex.
	 */
	private static final String DOT = ".";
	private static final String ID_SUFFIX = ".id";

	/**
	 * Adds to the inherited property set every field path mapped in a dimension map that has a
	 * GZ009 entry, plus each dot-separated segment of it, so entries and their fields are loaded
	 * before validate runs; with no config or no maps the inherited set is returned unchanged.
	 */
	@Override
	public Set<String> preparePropertys() {
		Set<String> prepareProperties = super.preparePropertys();
		String entityName = this.getValidateContext().getEntityNumber();
		Map<String, Object> manustrConfigFieldMap = ManustrConfigCache.getManustrConfigFieldMap(entityName);
		if (manustrConfigFieldMap == null || manustrConfigFieldMap.isEmpty()) {
			return prepareProperties;
		}
		// Each map in filedMapList links dimension codes to field paths on this entity; a missing
		// key yields an empty list.
		List<Map<String, String>> fieldMapList = (List<Map<String, String>>) manustrConfigFieldMap
				.getOrDefault("filedMapList", new ArrayList<>());
		if (fieldMapList.isEmpty()) {
			return prepareProperties;
		}
		for (Map<String, String> fieldMap : fieldMapList) {
			Set<String> fieldKeys = new HashSet<>();
			// Only maps that include a requirement-type dimension (GZ009) contribute, and then all
			// their values are added, not just the GZ009 one.
			if (!fieldMap.containsKey("GZ009")) {
				continue;
			}
			for (String field : fieldMap.values()) {
				// 去除为空、为id字段、已添加的数据
				if (field == null || "".equals(field)) {
					continue;
				}
				field = RequireTypeHelper.removeIdSuffix(field);
				// A path already prepared is skipped together with its segments. Example:
				// entry.material adds entry.material, entry and material.
				if (prepareProperties.contains(field)) {
					continue;
				}
				fieldKeys.add(field);
				String[] splitFields = field.split("\\" + DOT);
				fieldKeys.addAll(Arrays.asList(splitFields));
			}
			prepareProperties.addAll(fieldKeys);
		}
		return prepareProperties;
	}

	/**
	 * A KDBizException passes through unchanged; any other exception is logged with its stack and
	 * replaced by a localized KDBizException, so the caller only ever sees the business exception
	 * type.
	 */
	@Override
	public void validate() {
		try {
			this.innerValidate();
		} catch (KDBizException kdBizException) {
			throw kdBizException;
		} catch (Exception exception) {
			logger.error("需求类型可选范围校验发生错误", exception);
			throw new KDBizException(ResManager.loadKDString("需求类型可选范围校验发生错误，详情请查看日志。", "CheckRequireTypeRangeValidator_0",
					"bos-ext-mmc", new Object[0]));
		}
	}

	/**
	 * 内部校验逻辑
	 */
	private void innerValidate() {
		ExtendedDataEntity[] dataEntities = getDataEntities();
		String entityName = getEntityKey();
		Map<String, Object> manustrConfigFieldMap = ManustrConfigCache.getManustrConfigFieldMap(entityName);
		// With no dimension config every bill fails, whereas an empty map list below lets all
		// bills pass silently.
		if (manustrConfigFieldMap == null || manustrConfigFieldMap.isEmpty()) {
			for (ExtendedDataEntity dataEntity : dataEntities) {
				addErrorMessage(dataEntity, ResManager.loadKDString("未找到已审核且可用的制造策略维度配置。",
						"CheckRequireTypeRangeValidator_1", "bos-ext-mmc", new Object[0]));
			}
			return;
		}
		List<Map<String, String>> dimList = (List<Map<String, String>>) manustrConfigFieldMap
				.getOrDefault("filedMapList", new ArrayList<>());
		if (dimList.isEmpty()) {
			return;
		}
		logger.info("解析制造策略维度配置，得到维度映射：{}", dimList);
		// 配置的维度中是否包含需求类型字段
		boolean existRequireTypeConfig = validateExistRequireTypeConfig(dimList);
		if (!existRequireTypeConfig) {
			return;
		}
		validateRequireTypeRange(dimList);
	}

	/**
	 * 校验需求类型可选范围
	 */
	private void validateRequireTypeRange(List<Map<String, String>> dimList) {
		// First pass: RequireTypeHelper fills orgMaterialMap (org id to material ids) and
		// materialInvSet from every bill and mapped path, so strategy groups can be queried in
		// batches rather than per row.
		Map<Long, Set<Long>> orgMaterialMap = new HashMap<>(16);
		Set<Long> materialInvSet = new HashSet<>(16);
		for (ExtendedDataEntity dataEntity : getDataEntities()) {
			DynamicObject bill = dataEntity.getDataEntity();
			for (Map<String, String> dimMap : dimList) {
				// 遍历单据上配置的需求类型维度
				String requireTypeKey = dimMap.getOrDefault("GZ009", "");
				if (StringUtils.isBlank(requireTypeKey)) {
					continue;
				}
				// 去除后缀.id
				requireTypeKey = RequireTypeHelper.removeIdSuffix(requireTypeKey);
				// Fresh for each path; the helper records entry row indexes in it while
				// descending.
				Map<String, Integer> entryIndexMap = new HashMap<>(4);
				RequireTypeHelper.recursiveCollectDimValue(bill, requireTypeKey, entryIndexMap, dimMap, bill,
						orgMaterialMap, materialInvSet);
				// 收集行维度值以便后续查制造策略组
			}
		}
		// Groups found by org and material are keyed by the string from
		// RequireTypeHelper.buildMapKey(org, material); group ids from both lookups are merged so
		// allowed ranges are fetched in one query.
		Map<String, Long> orgMatToManuStrGroupMap = new HashMap<>(16);
		Set<Long> manuStrGroupIdSet = new HashSet<>(16);
		for (Map.Entry<Long, Set<Long>> entry : orgMaterialMap.entrySet()) {
			Map<String, Long> manuStrGroupMap = RequireTypeHelper.queryManuStrGroup(entry.getKey(), entry.getValue());
			if (!manuStrGroupMap.isEmpty()) {
				orgMatToManuStrGroupMap.putAll(manuStrGroupMap);
				manuStrGroupIdSet.addAll(manuStrGroupMap.values());
			}
		}
		Map<Long, Long> matInvToManuStrGroupMap = RequireTypeHelper.queryManuStrGroup(materialInvSet);
		manuStrGroupIdSet.addAll(matInvToManuStrGroupMap.values());
		Map<Long, Set<Long>> requireTypeRangeMap = RequireTypeHelper.queryRequireTypeRange(manuStrGroupIdSet);
		// Display names are keyed by the raw GZ009 value, so the lookup below runs before the .id
		// suffix is removed.
		Map<String, Map<String, String>> fieldDisplayNameMap = getFieldDisplayNameMap(dimList);
		for (ExtendedDataEntity dataEntity : getDataEntities()) {
			DynamicObject bill = dataEntity.getDataEntity();
			for (Map<String, String> dimMap : dimList) {
				// 遍历单据上配置的需求类型维度
				String requireTypeKey = dimMap.getOrDefault("GZ009", "");
				Map<String, String> displayNameMap = fieldDisplayNameMap.get(requireTypeKey);
				Map<String, Integer> entryIndexMap = new HashMap<>(4);
				requireTypeKey = RequireTypeHelper.removeIdSuffix(requireTypeKey);
				StringBuilder msg = new StringBuilder();
				// Second pass: each bill and mapped path is walked again with the query results;
				// msg starts empty and gains one label per entry row.
				recursiveValidateRequireTypeRange(bill, requireTypeKey, entryIndexMap, dimMap, bill,
						orgMatToManuStrGroupMap, matInvToManuStrGroupMap, requireTypeRangeMap, displayNameMap, msg,
						dataEntity);
			}
		}
	}

	/**
	 * 递归校验需求类型
	 * 
	 * @param parent
	 * @param fieldKey
	 * @param entryIndexMap
	 * @param dimMap
	 * @param bill
	 * @param orgMatToManuStrGroupMap
	 * @param matInvToManuStrGroupMap
	 * @param requireTypeRangeMap
	 * @param msg
	 * @param dataEntity
	 */
	private void recursiveValidateRequireTypeRange(DynamicObject parent, String fieldKey,
			Map<String, Integer> entryIndexMap, Map<String, String> dimMap, DynamicObject bill,
			Map<String, Long> orgMatToManuStrGroupMap, Map<Long, Long> matInvToManuStrGroupMap,
			Map<Long, Set<Long>> requireTypeRangeMap, Map<String, String> displayNameMap, StringBuilder msg,
			ExtendedDataEntity dataEntity) {
		// Leaf step: when the remaining path has no dot it names the requirement-type field on the
		// current row; a field absent from the row type, or an empty value (id 0), is skipped
		// without error.
		if (!fieldKey.contains(DOT)) {
			IDataEntityType dataEntityType = parent.getDataEntityType();
			boolean isExist = dataEntityType.getProperties().containsKey(fieldKey);
			if (!isExist) {
				return;
			}
			// 到此已经递归到需求类型字段
			Long requireTypeId = getId(parent.get(fieldKey));
			if (requireTypeId == 0L) {
				return;
			}
			String requireTypeDisplayName = displayNameMap.get(fieldKey);
			requireTypeDisplayName = requireTypeDisplayName == null
					? ResManager.loadKDString("需求类型", "CheckRequireTypeRangeValidator_3",
							"bos-ext-mmc", new Object[0])
					: requireTypeDisplayName;
			// Example: for path entryentity.requiretype at row 2 the prefix reads
			// “Entry”第2行“Requirement type”, with the names taken from displayNameMap or the
			// localized defaults.
			msg.append(String.format("“%s”", requireTypeDisplayName));
			// 校验需求类型是否在可选范围内
			this.validateRequireTypeRange(dimMap, entryIndexMap, bill, orgMatToManuStrGroupMap,
					matInvToManuStrGroupMap, requireTypeRangeMap, msg, dataEntity, requireTypeId);
			return;
		}
		// Descend one level: the first segment is read from the current object and only a
		// collection value is followed, so a segment resolving to a single object or null ends the
		// walk silently.
		int index = fieldKey.indexOf(DOT);
		String subFieldKey = fieldKey.substring(0, index);
		Object obj = parent.get(subFieldKey);
		fieldKey = fieldKey.substring(index + 1);
		if (obj instanceof DynamicObjectCollection) {
			DynamicObjectCollection entry = (DynamicObjectCollection) obj;
			for (int i = 0; i < entry.size(); i++) {
				// Records the current row for this entry so RequireTypeHelper.getDimValue can read
				// the other dimensions from the same row; the value is overwritten for each row,
				// and deeper levels add their own keys.
				entryIndexMap.put(subFieldKey, i);
				String entryDisplayName = displayNameMap.get(subFieldKey);
				entryDisplayName = entryDisplayName == null
						? ResManager.loadKDString("单据体", "CheckRequireTypeRangeValidator_2",
								"bos-ext-mmc", new Object[0])
						: entryDisplayName;
				// Copy so that each row's prefix is built from the parent's message alone;
				// appending to msg directly would chain the labels of earlier sibling rows.
				StringBuilder msgCopy = new StringBuilder(msg);
				msgCopy.append(String.format(
						ResManager.loadKDString("“%1$s”第%2$s行", "CheckRequireTypeRangeValidator_4", "bos-ext-mmc"),
						entryDisplayName, i + 1));
				DynamicObject row = entry.get(i);
				recursiveValidateRequireTypeRange(row, fieldKey, entryIndexMap, dimMap, bill, orgMatToManuStrGroupMap,
						matInvToManuStrGroupMap, requireTypeRangeMap, displayNameMap, msgCopy, dataEntity);
			}
		}
	}

	/**
	 * 校验需求类型可选范围
	 * 
	 * @param dimMap
	 * @param entryIndexMap
	 * @param bill
	 * @param orgMatToManuStrGroupMap
	 * @param matInvToManuStrGroupMap
	 * @param requireTypeRangeMap
	 * @param msg
	 * @param dataEntity
	 * @param requireTypeId
	 */
	private void validateRequireTypeRange(Map<String, String> dimMap, Map<String, Integer> entryIndexMap,
			DynamicObject bill, Map<String, Long> orgMatToManuStrGroupMap, Map<Long, Long> matInvToManuStrGroupMap,
			Map<Long, Set<Long>> requireTypeRangeMap, StringBuilder msg, ExtendedDataEntity dataEntity,
			long requireTypeId) {
		// Dimension values come from the bill at the rows recorded in entryIndexMap. A
		// material-inventory value (GZ007) takes precedence; org (GZ004) plus material (GZ005) is
		// used only when it is absent.
		Map<String, Object> dimValueMap = RequireTypeHelper.getDimValue(dimMap, entryIndexMap, bill);
		Object materialInvValue = dimValueMap.get("GZ007");
		Object orgValue = dimValueMap.get("GZ004");
		Object materialValue = dimValueMap.get("GZ005");
		String errMsg = String.format(
				ResManager.loadKDString("%s：超出物料制造策略组设定的需求类型范围。", "CheckRequireTypeRangeValidator_5", "bos-ext-mmc"),
				msg.toString());
		Long manuStrGroupId = 0L;
		if (materialInvValue != null) {
			long materialInvId = getId(materialInvValue);
			manuStrGroupId = matInvToManuStrGroupMap.getOrDefault(materialInvId, 0L);
		} else if (materialValue != null && orgValue != null) {
			long materialId = getId(materialValue);
			long orgId = getId(orgValue);
			String keyStr = RequireTypeHelper.buildMapKey(orgId, materialId);
			manuStrGroupId = orgMatToManuStrGroupMap.getOrDefault(keyStr, 0L);
		}
		// With a group, a missing or empty range allows any value; otherwise the id must be in the
		// range. Without a group any non-zero requirement type fails, and callers pass only
		// non-zero ids, so a material with no strategy group always gives an error.
		if (manuStrGroupId > 0L) {
			// TODO 如果未找到需求类型范围，是否要报错？
			Set<Long> requireTypeRange = requireTypeRangeMap.get(manuStrGroupId);
			if (requireTypeRange != null && !requireTypeRange.isEmpty() && !requireTypeRange.contains(requireTypeId)) {
				addErrorMessage(dataEntity, errMsg);
			}
		} else if (requireTypeId > 0L) {
			// 若未找到制造策略组，且需求类型不为空，则报错
			addErrorMessage(dataEntity, errMsg);
		}
	}

	/**
	 * 取动态对象或者基础资料属性值（id）
	 * 
	 * @param object
	 * @return
	 */
	private long getId(Object object) {
		// Reference values give their id field and raw Long ids pass through; null or any other
		// type, Integer included, yields 0, which callers treat as empty.
		if (object instanceof DynamicObject) {
			return ((DynamicObject) object).getLong("id");
		} else if (object instanceof Long) {
			return (Long) object;
		}
		return 0L;
	}

	/**
	 * 校验制造策略维度配置中是否包含单据上需求类型维度
	 * 
	 * @param dimList
	 * @return
	 */
	private boolean validateExistRequireTypeConfig(List<Map<String, String>> dimList) {
		// A requirement-type field name counts as configured when any GZ009 path contains it as a
		// substring; for example, field requiretype matches entryentity.requiretype.id.
		Set<String> requireTypeFieldSet = parsingRequireTypeField();
		logger.info("解析得到单据上需求类型字段标识为【{}】", requireTypeFieldSet);
		Set<String> notConfigFieldSet = new HashSet<>(16);
		for (String field : requireTypeFieldSet) {
			boolean existConfig = false;
			for (Map<String, String> dimMap : dimList) {
				String dimKey = dimMap.getOrDefault("GZ009", "");
				if (dimKey.contains(field)) {
					existConfig = true;
					break;
				}
			}
			if (!existConfig) {
				notConfigFieldSet.add(field);
			}
		}
		if (notConfigFieldSet.isEmpty()) {
			return true;
		}
		// Any unmapped field fails every bill with one message listing the names in set order.
		ExtendedDataEntity[] dataEntities = getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			addErrorMessage(dataEntity, String.format(
					ResManager.loadKDString("制造策略维度配置中未找到以下字段的配置：%s。", "CheckRequireTypeRangeValidator_8",
							"bos-ext-mmc"),
					notConfigFieldSet));
		}
		return false;
	}

	/**
	 * 解析需求类型字段
	 * 
	 * @return
	 */
	private Set<String> parsingRequireTypeField() {
		Set<String> requireTypeFieldSet = new HashSet<>(16);
		// Scans the header and every entry type of the entity and keeps the names of fields of
		// type RequireTypeProp; equal names in different entries collapse into one.
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(getEntityKey());
		Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
		for (EntityType entityType : allEntities.values()) {
			Map<String, IDataEntityProperty> fieldMap = entityType.getFields();
			for (IDataEntityProperty prop : fieldMap.values()) {
				if (prop instanceof RequireTypeProp) {
					String propName = prop.getName();
					requireTypeFieldSet.add(propName);
				}
			}
		}
		return requireTypeFieldSet;
	}

	/**
	 * 获取需求类型维度对应字段名称
	 * 
	 * @param dimList
	 * @return
	 */
	private Map<String, Map<String, String>> getFieldDisplayNameMap(List<Map<String, String>> dimList) {
		// Blank GZ009 values are skipped, so the caller's lookup for such a map yields null.
		Map<String, Map<String, String>> displayNameMap = new HashMap<>(16);
		for (Map<String, String> dimMap : dimList) {
			String requireTypeKey = dimMap.get("GZ009");
			if (StringUtils.isBlank(requireTypeKey)) {
				continue;
			}
			Map<String, String> fieldDisplayName = getFieldDisplayNameMap(requireTypeKey);
			displayNameMap.put(requireTypeKey, fieldDisplayName);
		}
		return displayNameMap;
	}

	/**
	 * 根据需求类型维度映射字段，获取所有层级的字段显示名称
	 * 
	 * @param requireTypeKey
	 * @return
	 */
	private Map<String, String> getFieldDisplayNameMap(String requireTypeKey) {
		Map<String, String> displayNameMap = new HashMap<>(8);
		requireTypeKey = RequireTypeHelper.removeIdSuffix(requireTypeKey);
		DynamicObjectType entityType = EntityMetadataCache.getDataEntityType(getEntityKey());
		DataEntityPropertyCollection properties = entityType.getProperties();
		// indexOf is re-evaluated on the shortened key each iteration. Example:
		// entryentity.requiretype.id becomes entryentity.requiretype, the loop maps entryentity to
		// its display name, and requiretype is left to be looked up among the entry row's
		// properties.
		for (int i = requireTypeKey.indexOf(DOT); i != -1; i = requireTypeKey.indexOf(DOT)) {
			String subKey = requireTypeKey.substring(0, i);
			IDataEntityProperty property = properties.get(subKey);
			// An unknown segment gets the generic entry label and ends the walk early, so deeper
			// names stay absent and callers fall back to their defaults.
			if (property == null) {
				logger.info("根据需求类型维度映射字段【{}】未找到对应的字段", subKey);
				displayNameMap.put(subKey, ResManager.loadKDString("单据体", "CheckRequireTypeRangeValidator_2",
						"bos-ext-mmc", new Object[0]));
				return displayNameMap;
			}
			LocaleString displayName = property.getDisplayName();
			if (displayName == null || displayName.isEmpty()) {
				displayNameMap.put(subKey, ResManager.loadKDString("单据体", "CheckRequireTypeRangeValidator_2",
						"bos-ext-mmc", new Object[0]));
			} else {
				displayNameMap.put(subKey, displayName.getLocaleValue());
			}
			// Each intermediate segment is handled as an entry property, whose row type supplies
			// the properties for the next level.
			EntryProp entryProp = (EntryProp) property;
			DynamicObjectType entryItemType = entryProp.getDynamicCollectionItemPropertyType();
			properties = entryItemType.getProperties();
			requireTypeKey = requireTypeKey.substring(i + 1);
		}
		// 循环结束后剩余requireTypeKey即为需求类型字段
		IDataEntityProperty requireTypeProp = properties.get(requireTypeKey);
		if (requireTypeProp == null) {
			logger.info("根据需求类型维度映射字段【{}】未找到对应的字段", requireTypeKey);
			displayNameMap.put(requireTypeKey, ResManager.loadKDString("需求类型",
					"CheckRequireTypeRangeValidator_3", "bos-ext-mmc", new Object[0]));
			return displayNameMap;
		}
		LocaleString displayName = requireTypeProp.getDisplayName();
		if (displayName == null || displayName.isEmpty()) {
			displayNameMap.put(requireTypeKey, ResManager.loadKDString("需求类型",
					"CheckRequireTypeRangeValidator_3", "bos-ext-mmc", new Object[0]));
		} else {
			displayNameMap.put(requireTypeKey, displayName.getLocaleValue());
		}
		return displayNameMap;
	}
}
