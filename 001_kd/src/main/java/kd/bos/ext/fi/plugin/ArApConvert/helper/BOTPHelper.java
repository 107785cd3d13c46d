/*
 * Inspects a conversion rule's settings: whether entry-row grouping merges rows on push, whether
 * given target fields have a mapping that supplies a value, and whether a pushed bill counts as
 * saved. checkGroupByModeStrategy reads a comma-separated exemption list from StdConfig, then
 * delegates to checkGroupByMode, which throws when ruleEntryMergePush reports merging. Both
 * ruleIsSetting overloads scan the same field map list with the same per-type tests but differ in
 * which matches they honor. No state is kept between calls.
 */
package kd.bos.ext.fi.plugin.ArApConvert.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.plugin.ArApConvert.util.StdConfig;
import kd.sdk.annotation.SdkDeprecated;

public class BOTPHelper {
	/**
	 * @deprecated 单据体“分录行”合并策略校验，可使用【ruleEntryMergePush】方法判断
	 */
	@SdkDeprecated
	public static void checkGroupByModeStrategy(ConvertRuleElement rule) {
		// 不做校验的规则
		String noCheckRuleIds = StdConfig.get("noCheckGroupByModeRuleId");
		// A null config value means no rule is exempt; ids are compared exactly as split, so
		// spaces around commas stay part of an id.
		if (noCheckRuleIds != null) {
			Set<String> noCheckRuleIdSet = Arrays.stream(noCheckRuleIds.split(",")).collect(Collectors.toSet());
			if (noCheckRuleIdSet.contains(rule.getId())) {
				return;
			}
		}
		String errorMsg = ResManager.loadKDString("不允许分录行合并下推，请前往“转换规则>分单合并>单据体行合并策略”修改。", "BOTPHelper_3",
				"bos-ext-fi");
		checkGroupByMode(rule, errorMsg);
	}

	public static void checkGroupByMode(ConvertRuleElement rule, String errorMsg) {
		// Throws KDBizException with the caller's message only when merging is reported; otherwise
		// it returns normally.
		if (ruleEntryMergePush(rule)) 
			throw new KDBizException(errorMsg);
	}

	public static boolean ruleEntryMergePush(ConvertRuleElement rule) {
		// Mode 0 counts as merging outright, while mode 2 counts only when a grouping field is
		// set. For example, mode 2 with an empty field gives false, and mode 1 gives false
		// whatever the field holds.
		int groupByMode2 = rule.getGroupByPolicy().getGroupByMode2().getValue();
		String groupByField2 = rule.getGroupByPolicy().getGroupByField2();
		return (0 == groupByMode2 || (2 == groupByMode2 && !ObjectUtils.isEmpty(groupByField2)));
	}

	public static boolean ruleIsSetting(ConvertRuleElement rule, boolean onlySourceField, String fieldKey) {
		boolean isSetting = false;
		// A null rule or an empty key yields false without reading the field map.
		if (rule != null && !ObjectUtils.isEmpty(fieldKey)) {
			List<FieldMapItem> fieldMaps = rule.getFieldMapPolicy().getFieldMaps();
			Iterator<FieldMapItem> iterator = fieldMaps.iterator();
			while (iterator.hasNext()) {
				FieldMapItem field = iterator.next();
				// Only the first map item whose target key equals fieldKey is examined. The break
				// after the tests stops the scan even when that item supplies nothing, so a later
				// item for the same key is ignored.
				if (fieldKey.equals(field.getTargetFieldKey())) {
					// A source-field mapping counts whatever onlySourceField says; formula,
					// conditional and constant mappings count only when onlySourceField is false.
					if ("SourceField".equals(field.getConvertType())
							&& (!ObjectUtils.isEmpty(field.getSourceFieldKey()))) {
						isSetting = true;
						break;
					}
					if (!onlySourceField && "Formula".equals(field.getConvertType())
							&& (!ObjectUtils.isEmpty(field.getFormula()))) {
						isSetting = true;
						break;
					}
					if (!onlySourceField && "ByCondition".equals(field.getConvertType())
							&& (!ObjectUtils.isEmpty(field.getValByConditions()))
							&& (field.getValByConditions().getItems().size() != 0)) {
						isSetting = true;
						break;
					}
					if (!onlySourceField && "CONSTANT".equals(field.getConvertType())
							&& (!ObjectUtils.isEmpty(field.getConstant()))
							&& (!ObjectUtils.isEmpty(field.getConstant().getExpression()))) {
						isSetting = true;
						break;
					}
					// 只判断第一个匹配的目标字段
					break;
				}
			}
		}
		return isSetting;
	}

	public static Map<String, Boolean> ruleIsSetting(ConvertRuleElement rule, boolean onlySourceField,
			Set<String> fieldKeys) {
		// Keys with no matching map item are absent from the result rather than mapped to false.
		Map<String, Boolean> ruleIsSettingMap = new HashMap<String, Boolean>(8);
		if ((rule != null) && (!ObjectUtils.isEmpty(fieldKeys))) {
			List<FieldMapItem> fieldMaps = rule.getFieldMapPolicy().getFieldMaps();
			for (FieldMapItem field : fieldMaps) {
				// Unlike the single-key overload, every matching item is examined. A later item
				// with the same target key overwrites the earlier entry, so the last match decides
				// the value.
				if (fieldKeys.contains(field.getTargetFieldKey())) {
					// The outer test is inverted: a source-field mapping with a source key falls
					// to the else branch and records true.
					if ((!"SourceField".equals(field.getConvertType()))
							|| (ObjectUtils.isEmpty(field.getSourceFieldKey()))) {
						if ((!onlySourceField) && ("Formula".equals(field.getConvertType()))
								&& (!ObjectUtils.isEmpty(field.getFormula()))) {
							ruleIsSettingMap.put(field.getTargetFieldKey(), Boolean.valueOf(true));
						} else if ((!onlySourceField) && ("ByCondition".equals(field.getConvertType()))
								&& (!ObjectUtils.isEmpty(field.getValByConditions()))
								&& (field.getValByConditions().getItems().size() != 0)) {
							ruleIsSettingMap.put(field.getTargetFieldKey(), Boolean.valueOf(true));
						} else if ((!onlySourceField) && ("CONSTANT".equals(field.getConvertType()))
								&& (!ObjectUtils.isEmpty(field.getConstant()))
								&& (!ObjectUtils.isEmpty(field.getConstant().getExpression()))) {
							ruleIsSettingMap.put(field.getTargetFieldKey(), Boolean.valueOf(true));
						} else {
							ruleIsSettingMap.put(field.getTargetFieldKey(), Boolean.valueOf(false));
						}
					} else
						ruleIsSettingMap.put(field.getTargetFieldKey(), Boolean.valueOf(true));
				}
			}
		}
		return ruleIsSettingMap;
	}

	public static boolean isPushAndSave(ConvertRuleElement rule, DynamicObject bill) {
		// Returns true when the rule auto-saves or the bill already has a nonzero id. A zero id on
		// a rule that does not auto-save gives false.
		return (rule.isAutoSave()) || (bill.getLong("id") != 0L);
	}
}
