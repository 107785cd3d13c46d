/*
 * Fills empty requirement-type fields on the bills of the current operation with a default type,
 * found through each row's material-info or business-org-plus-material dimension. The
 * configuration comes from ManustrConfigCache by bill entity name, and each map in its
 * "filedMapList" ties column codes (GZ004, GZ005, GZ007, GZ009) to field paths on the bill.
 * onPreparePropertys makes sure those paths are loaded. onAddValidators then works in two passes
 * over the same bills: it collects dimension values, resolves strategy group ids and their
 * requirement types through RequireTypeHelper, and writes the results back.
 */
package kd.bos.ext.mmc.operation.bizrule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.ext.mmc.business.helper.RequireTypeHelper;
import kd.bos.ext.mmc.cache.ManustrConfigCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 获取需求类型
 */
public class GetRequireTypeOpAction extends AbstractOpBizRuleAction {
    /* 分割符 */
    public static final String SPLIT = "&&";
    /* 物料信息实体 */
    public static final String ENTITY_MATERIALINVENTORYINFO = "bd_materialinventoryinfo";
    /* 策略分组实体 */
    public static final String ENTITY_MANUSTRATEGYGROUP = "bd_manustrategygroup";
    // .
    private static final String DOT = ".";
    // .
    private static final char SUFFIX = '.';
    // .id
    private static final String ID_SUFFIX = DOT + "id";

    // 物料字段标识
    public static final String DIM_MATERIAL_KEY = "materialKey";
    // 业务组织字段标识
    public static final String DIM_ORG_KEY = "orgKey";
    // 独立需求类型（C-项目需求；A、B-非项目需求）
    public static final String DIM_ALONEDEMANDTYPE = "alonedemandtype";

    // 【需求类型】栏位
    public static final String GZ004 = "GZ004";// 业务组织
    public static final String GZ005 = "GZ005";// 物料
    public static final String GZ007 = "GZ007";// 物料信息
    // 需求类型
    public static final String GZ009 = "GZ009";


    /**
     * Adds to the loaded field keys every mapped path of each field map that declares a GZ009
     * column; maps without GZ009 add nothing. A path ending in ".id" is added without that suffix,
     * so "entryentity.requiretype.id" becomes "entryentity.requiretype".
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        String billid = billEntityType.getName();
        Map<String, Object> manustrConfigFieldMap =
                ManustrConfigCache.getManustrConfigFieldMap(billid);
        if (manustrConfigFieldMap == null || manustrConfigFieldMap.isEmpty()) {
            return;
        }

        // The configuration key is spelled "filedMapList"; a missing key yields an empty list and
        // an early return.
        List<Map<String, String>> fieldMapList = (List<Map<String, String>>) manustrConfigFieldMap
                .getOrDefault("filedMapList", new ArrayList<>());
        if (fieldMapList.isEmpty()) {
            return;
        }

        for (Map<String, String> fieldMap : fieldMapList) {
            if (!fieldMap.containsKey(GZ009)) {
                continue;
            }

            for (String field : fieldMap.values()) {
                if (!e.getFieldKeys().contains(field)) {
                    if (field.endsWith(ID_SUFFIX)) {
                        e.getFieldKeys().add(field.substring(0, field.lastIndexOf(DOT)));
                    } else {
                        e.getFieldKeys().add(field);
                    }
                }
            }
        }
    }

    /**
     * No validator is added here; this phase is used to fill default requirement types before
     * validation runs, and it returns early when there is no configuration, no field map, no
     * qualifying strategy, or no data entity.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        String billType = billEntityType.getName();
        // 单据状态为C
        QFilter qf = new QFilter("status", "=", "C");
        // 有效性
        QFilter qf1 = new QFilter("enable", "=", "1");

        // 从缓存获取配置
        Map<String, Object> manustrConfigFieldMap =
                ManustrConfigCache.getManustrConfigFieldMap(billType);
        if (manustrConfigFieldMap == null || manustrConfigFieldMap.isEmpty()) {
            return;
        }
        List<Map<String, String>> fieldMapList = (List<Map<String, String>>) manustrConfigFieldMap
                .getOrDefault("filedMapList", new ArrayList<>());
        if (fieldMapList.isEmpty()) {
            return;
        }

        List<QFilter> qfs = new ArrayList<>(4);
        // 需求类型非空
        QFilter qf3 = new QFilter("requiretype", "is not null", null);
        qfs.add(qf);
        qfs.add(qf1);
        qfs.add(qf3);

        // Loads strategies with status C, enable 1 and a non-null requiretype; the resulting id
        // map only serves to stop the method when no such strategy exists.
        DynamicObject[] load = BusinessDataServiceHelper.load("bd_manustrategy",
                "id,requiretype", qfs.toArray(new QFilter[0]));

        Map<Object, Long> map = new HashMap<>(load.length);
        for (DynamicObject obj : load) {
            // 需求类型
            Long requiretypeId = obj.getLong("requiretype.id");
            map.put(obj.getPkValue(), requiretypeId);
        }
        if (map.isEmpty()) {
            return;
        }

        // 【独立需求类型】查询拼接
        QFilter aloneDemandtypeFilter = null;
        // Builds a project-requirement filter from alonedemandtype: "C" requires projectreq = 1,
        // "A" or "B" requires projectreq = 0, and any other value leaves the filter null.
        String aloneDemandtype = manustrConfigFieldMap.getOrDefault(DIM_ALONEDEMANDTYPE, "").toString();
        if ("C".equals(aloneDemandtype)) {
            aloneDemandtypeFilter =
                    new QFilter("entryentity.manustrategy.requiretype.projectreq", "=", "1");
        } else if ("A".equals(aloneDemandtype) || "B".equals(aloneDemandtype)) {
            aloneDemandtypeFilter =
                    new QFilter("entryentity.manustrategy.requiretype.projectreq", "=", "0");
        }

        DynamicObject[] objArr = e.getDataEntities();
        if (objArr == null) {
            return;
        }

        // 收集业务组织、物料及物料信息维度值
        Map<Long, Set<Long>> orgMaterialMap = new HashMap<>(16);
        Set<Long> materialInvSet = new HashSet<>(16);
        for (DynamicObject bill : objArr) {
            for (Map<String, String> dimMap : fieldMapList) {
                String requireTypeKey = dimMap.getOrDefault(GZ009, "");
                if (StringUtils.isBlank(requireTypeKey)) {
                    continue;
                }
                requireTypeKey = removeIdSuffix(requireTypeKey);
                // A fresh index map for each bill and field map keeps row indices from an earlier
                // traversal from leaking into this one.
                Map<String, Integer> entryIndexMap = new HashMap<>(4);
                RequireTypeHelper.recursiveCollectDimValue(bill, requireTypeKey, entryIndexMap,
                        dimMap, bill, orgMaterialMap, materialInvSet);
            }
        }

        Map<String, Long> orgMatToManuStrGroupMap = new HashMap<>(16);
        Set<Long> manuStrGroupIdSet = new HashSet<>(16);
        // Strategy groups are queried once per org with all of its materials; the results are
        // merged into one key-to-group map, and every group id goes into a shared set.
        for (Map.Entry<Long, Set<Long>> entry : orgMaterialMap.entrySet()) {
            Map<String, Long> manuStrGroupMap = RequireTypeHelper.queryManuStrGroup(entry.getKey(),
                    entry.getValue());
            if (!manuStrGroupMap.isEmpty()) {
                orgMatToManuStrGroupMap.putAll(manuStrGroupMap);
                manuStrGroupIdSet.addAll(manuStrGroupMap.values());
            }
        }

        Map<Long, Long> matInvToManuStrGroupMap = RequireTypeHelper.queryManuStrGroup(materialInvSet);
        manuStrGroupIdSet.addAll(matInvToManuStrGroupMap.values());

        // Requirement types for all collected group ids are fetched in one call, keyed by group
        // id.
        Map<Long, DynamicObject> requireTypeMap = RequireTypeHelper.queryPriorityRequireType(manuStrGroupIdSet,
                aloneDemandtypeFilter);
        // The second pass walks the same bills and field maps as the collecting pass, so it
        // reaches the same rows and can look up the groups found for them.
        for (DynamicObject bill : objArr) {
            for (Map<String, String> dimMap : fieldMapList) {
                String requireTypeKey = dimMap.getOrDefault(GZ009, "");
                Map<String, Integer> entryIndexMap = new HashMap<>(4);
                requireTypeKey = removeIdSuffix(requireTypeKey);
                setRequireTypeDefValue(bill, requireTypeKey, entryIndexMap, dimMap, bill,
                        orgMatToManuStrGroupMap, matInvToManuStrGroupMap, requireTypeMap);
            }
        }
    }

    /**
     * 设置需求类型
     * 
     * @param parent
     * @param fieldKey
     * @param entryIndexMap
     * @param dimMap
     * @param bill
     * @param orgMatToManuStrGroupMap
     * @param matInvToManuStrGroupMap
     * @param requireTypeMap
     */
    private void setRequireTypeDefValue(DynamicObject parent, String fieldKey,
            Map<String, Integer> entryIndexMap, Map<String, String> dimMap,
            DynamicObject bill, Map<String, Long> orgMatToManuStrGroupMap,
            Map<Long, Long> matInvToManuStrGroupMap, Map<Long, DynamicObject> requireTypeMap) {
        // Walks the dotted path one segment at a time. With "entryentity.requiretype",
        // "entryentity" resolves to a collection, and each row i is visited with
        // entryIndexMap["entryentity"] = i and the rest "requiretype". At the last segment the
        // property must exist on the row type, and a current value whose id is above 0 is kept, so
        // only empty fields get a default.
        if (!fieldKey.contains(DOT)) {
            IDataEntityType dataEntityType = parent.getDataEntityType();
            boolean isExist = dataEntityType.getProperties().containsKey(fieldKey);
            if (!isExist) {
                return;
            }
            // 需求类型
            Long requireTypeId = getId(parent.get(fieldKey));
            if (requireTypeId > 0) {
                return;
            }

            // The row is passed as the target and the whole bill as the dimension source;
            // getDimValue uses entryIndexMap to read the dimensions of this same row.
            setRequireTypeDef(dimMap, entryIndexMap, parent, orgMatToManuStrGroupMap,
                    matInvToManuStrGroupMap, requireTypeMap, fieldKey, bill);
            return;
        }

        // When the segment's value is not a collection, such as a single reference or null,
        // nothing below it is visited.
        int index = fieldKey.indexOf(SUFFIX);
        String subFieldKey = fieldKey.substring(0, index);
        Object obj = parent.get(subFieldKey);

        fieldKey = fieldKey.substring(index + 1);
        if (obj instanceof DynamicObjectCollection) {
            DynamicObjectCollection entry = (DynamicObjectCollection) obj;
            for (int i = 0; i < entry.size(); i++) {
                // The index is recorded before recursing and overwritten for each row, and nested
                // entries use their own keys.
                entryIndexMap.put(subFieldKey, i);
                DynamicObject row = entry.get(i);
                setRequireTypeDefValue(row, fieldKey, entryIndexMap, dimMap, bill,
                        orgMatToManuStrGroupMap, matInvToManuStrGroupMap, requireTypeMap);
            }
        }
    }

    /**
     * 设置需求类型
     * 
     * @param dimMap 用以获取栏位值
     * @param entryIndexMap 分录行索引,用以区分不同分录行实体
     * @param bill 实体对象
     * @param orgMatToManuStrGroupMap 业务组织+物料对应的策略分组id
     * @param matInvToManuStrGroupMap 物料信息对应的策略分组id
     * @param requireTypeMap 优先设置的需求类型
     * @param fieldKey
     * @param parentBill
     */
    private void setRequireTypeDef(Map<String, String> dimMap, Map<String, Integer> entryIndexMap,
            DynamicObject bill, Map<String, Long> orgMatToManuStrGroupMap,
            Map<Long, Long> matInvToManuStrGroupMap, Map<Long, DynamicObject> requireTypeMap, String fieldKey,
            DynamicObject parentBill) {
        // 获取维度值
        Map<String, Object> dimValueMap =
                RequireTypeHelper.getDimValue(dimMap, entryIndexMap, parentBill);
        // Material info takes precedence. Only when it is absent are org and material used, and
        // both must be present; if no group or no type is found, the field is left unchanged.
        Object materialInvValue = dimValueMap.get(GZ007);
        Object orgValue = dimValueMap.get(GZ004);
        Object materialValue = dimValueMap.get(GZ005);

        Long manuStrGroupId = null;

        if (materialInvValue != null) {
            long materialInvId = RequireTypeHelper.getId(materialInvValue);
            manuStrGroupId = matInvToManuStrGroupMap.get(materialInvId);
        } else if (materialValue != null && orgValue != null) {
            // 根据业务组织和物料匹配需求类型
            long materialId = RequireTypeHelper.getId(materialValue);
            long orgId = RequireTypeHelper.getId(orgValue);

            // This key has to match the keys that queryManuStrGroup(org, materials) returned in
            // the collecting pass.
            String keyStr = RequireTypeHelper.buildMapKey(orgId, materialId);
            manuStrGroupId = orgMatToManuStrGroupMap.get(keyStr);
        }

        if (manuStrGroupId != null) {
            DynamicObject requireTypeDef = requireTypeMap.get(manuStrGroupId);
            if (StringUtils.isBlank(requireTypeDef)) {
                return;
            }
            // 设置需求类型
            bill.set(fieldKey, requireTypeDef);
        }
    }

    /**
     * 移除.id后缀
     * 
     * @param field
     */
    private String removeIdSuffix(String field) {
        // Cuts at the last dot, so "a.b.id" becomes "a.b"; paths without the suffix are returned
        // unchanged.
        if (field.endsWith(ID_SUFFIX)) {
            field = field.substring(0, field.lastIndexOf(SUFFIX));
        }
        return field;
    }

    /**
     * A DynamicObject gives its "id", a Long gives itself, and anything else, null included, gives
     * 0, which the caller treats as empty.
     */
    private long getId(Object object) {
        if (object instanceof DynamicObject) {
            return ((DynamicObject) object).getLong("id");
        } else if (object instanceof Long) {
            return (Long) object;
        }
        return 0L;
    }
}
