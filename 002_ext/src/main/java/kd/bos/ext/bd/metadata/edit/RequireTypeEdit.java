/*
 * Limits the requirement type lookup to the types allowed by the manufacturing strategy group that
 * applies to the bill. Each time the list filters are gathered, the cached strategy configuration
 * for the bill entity maps this field to material inventory, material and org field keys. Their
 * values are read from the bill and resolved to a strategy group through RequireTypeHelper. The
 * group's allowed type ids then become the filter. When a step finds nothing, a condition that
 * never holds is added instead, so the list shows no types.
 */
package kd.bos.ext.bd.metadata.edit;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.bd.common.helper.RequireTypeHelper;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSObject;

/**
 * <h3>需求类型</h3>
 */
@KSObject
@DataEntityTypeAttribute(name = "kd.bos.ext.bd.metadata.edit.RequireTypeEdit")
public class RequireTypeEdit extends BasedataEdit {
    private final static Log logger = LogFactory.getLog(RequireTypeEdit.class);
    /**
     * The condition 1 != 1 never holds, so adding it empties the lookup. Every fallback return
     * reuses this one instance.
     */
    private final QFilter defaultFilter = new QFilter("1", "!=", 1);

    /**
     * The lookup allows only one requirement type to be picked.
     */
    public boolean isF7MultipleSelect() {
        return false;
    }

    /**
     * Batch fill is turned off for this field.
     */
    public boolean isF7BatchFill() {
        return false;
    }

    @Override
    protected List<QFilter> getOtherFilters() {
        // Keeps the base lookup filters and appends the strategy filter to them.
        List<QFilter> otherFilters = super.getOtherFilters();
        QFilter filter = this.buildFilterByConfig();
        if (filter != null) {
            otherFilters.add(filter);
        }
        return otherFilters;
    }

    private QFilter buildFilterByConfig() {
        String entityName = this.getModel().getDataEntityType().getName();
        DynamicObject manuStrConfig = RequireTypeHelper.getManuStrConfigFromCache(entityName);
        Map<String, String> dimMap = RequireTypeHelper.parsingManuStrategyDimKey(entityName, manuStrConfig, getFieldKey());
        logger.info("解析制造策略维度配置，得到维度映射：{}", dimMap);
        if (dimMap == null || dimMap.isEmpty()) {
            logger.info("未找到可用的制造策略维度配置");
            // A field with no dimension mapping is offered no types at all, not all types.
            return defaultFilter;
        }
        String materialInvKey = dimMap.getOrDefault("materialInvKey", "");
        String materialKey = dimMap.getOrDefault("materialKey", "");
        String orgKey = dimMap.getOrDefault("orgKey", "");
        Object materialInvValue, materialValue, orgValue;
        // A wrong field path in the configuration shows up here. It is logged and rethrown as a
        // business error with a localized message.
        try {
            materialInvValue = this.getValue(materialInvKey);
            materialValue = this.getValue(materialKey);
            orgValue = this.getValue(orgKey);
        } catch (Exception exception) {
            logger.error("根据制造策略维度配置获取维度值失败，请检查配置是否有误", exception);
            throw new KDBizException(ResManager.loadKDString("根据制造策略维度配置获取维度值失败，请检查配置是否有误。",
                "RequireTypeEdit_0", "bos-ext-bd", new Object[0]));
        }
        // A material inventory value takes precedence. The material and org pair is used only when
        // there is no inventory value and both are set.
        if (materialInvValue != null) {
            // The helper takes a set and returns a map keyed by inventory id, so the single id is
            // wrapped in a set and then looked up again.
            long materialInvId = this.getId(materialInvValue);
            Set<Long> materialInvSet = new HashSet<>(2);
            materialInvSet.add(materialInvId);
            Map<Long, Long> manuStrGroupMap = RequireTypeHelper.queryManuStrGroup(materialInvSet);
            Long manuStrategyGroupId = manuStrGroupMap.get(materialInvId);
            if (manuStrategyGroupId == null) {
                logger.info("根据id【{}】未找到审核可用的物料库存信息", materialInvId);
                return defaultFilter;
            }
            return this.buildFilterByManuStrGroup(manuStrategyGroupId);
        } else if (materialValue != null && orgValue != null) {
            long materialId = this.getId(materialValue);
            long orgId = this.getId(orgValue);
            Set<Long> materialIdSet = new HashSet<>(2);
            materialIdSet.add(materialId);
            Map<String, Long> manuStrGroupMap = RequireTypeHelper.queryManuStrGroup(orgId, materialIdSet);
            // Groups for a material and org pair are keyed by a string built from both ids, so the
            // same helper must build the lookup key.
            String keyStr = RequireTypeHelper.buildMapKey(orgId, materialId);
            Long manuStrategyGroupId = manuStrGroupMap.get(keyStr);
            if (manuStrategyGroupId == null) {
                logger.info("根据组织【{}】、物料【{}】未找到审核可用的物料库存信息", orgId, materialId);
                return defaultFilter;
            }
            return this.buildFilterByManuStrGroup(manuStrategyGroupId);
        } else {
            logger.info("制造策略维度值为空，可能是单据上字段值为空，也可能是没找到匹配的制造策略维度配置");
            return defaultFilter;
        }
    }

    /**
     * Builds an id-in filter over the types allowed for the group. For example, a range of {101,
     * 102} yields id in (101, 102). A missing or empty range falls back to the never-true filter.
     */
    private QFilter buildFilterByManuStrGroup(long manuStrategyGroupId) {
        Set<Long> manuStrGroupIdSet = new HashSet<>(2);
        manuStrGroupIdSet.add(manuStrategyGroupId);
        Map<Long, Set<Long>> requireTypeRangeMap = RequireTypeHelper.queryRequireTypeRange(manuStrGroupIdSet);
        Set<Long> requireTypeRange = requireTypeRangeMap.get(manuStrategyGroupId);
        if (requireTypeRange == null || requireTypeRange.isEmpty()) {
            logger.info(
                "根据制造策略组【{}】未找到需求类型可选范围，可能是未找到审核可用的制造策略组、或者制造策略、或者需求类型",
                manuStrategyGroupId);
            return defaultFilter;
        }
        return new QFilter("id", "in", requireTypeRange);
    }

    /**
     * Accepts a loaded base data object, read through its id property, or a raw Long id. Any other
     * value, including null, gives 0.
     */
    private long getId(Object object) {
        if (object instanceof DynamicObject) {
            return ((DynamicObject)object).getLong("id");
        } else if (object instanceof Long) {
            return (Long)object;
        }
        return 0;
    }

    /**
     * Resolves a dotted path from the bill, for example "entry.material". If the head field
     * "entry" is an entry collection, the row at that entry's current row index becomes the
     * parent, and "material" is then read from that row. Blank keys give null.
     */
    private Object getValue(String fieldKey) {
        if (StringUtils.isBlank(fieldKey)) {
            return null;
        }
        DynamicObject parent = this.getModel().getDataEntity(true);
        String dot = ".";
        int i = fieldKey.indexOf(dot);
        while (i != -1) {
            String subFieldKey = fieldKey.substring(0, i);
            Object obj = parent.get(subFieldKey);
            if (obj instanceof DynamicObject) {
                parent = (DynamicObject)obj;
            } else if (obj instanceof DynamicObjectCollection) {
                int rowIndex = this.getModel().getEntryCurrentRowIndex(subFieldKey);
                parent = ((DynamicObjectCollection)obj).get(rowIndex);
            } else if (obj instanceof Long) {
                return obj;
            } else if (obj == null) {
                return null;
            }
            // For any other intermediate value the parent is left unchanged and the walk moves on
            // to the next segment.
            fieldKey = fieldKey.substring(i + 1);
            i = fieldKey.indexOf(dot);
        }
        return parent.get(fieldKey);
    }
}
