/*
 * Queries available inventory for rows of a configured entry grid and writes the quantities back
 * into the form. initialize parses the operation's JSON parameter into mapParam, which every later
 * step reads for "entrykey", "entrynoupdatefieldkey", "fielddata", "updateQtyFields" and
 * "filterFields". invokeOperation picks the selected rows, or the current page if none are
 * selected. It builds per-row QFilter lists from fielddata entries flagged "qfilter" and passes
 * them to InvAvbQtyQueryExtHelper, which fetches and sets the quantities. It then stores the query
 * inputs on the form show parameter and reports the rows that have no stock.
 */
package kd.bos.ext.scmc.operation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.scmc.operation.helper.InvAvbQtyQueryExtHelper;
import kd.bos.ext.scmc.operation.helper.NoUpdateFieldsAnalysisExtHelper;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AvbInventoryQuery extends FormOperate {

    private static final Log logger = LogFactory.getLog(AvbInventoryQuery.class);
    /**
     * Configuration parsed once in initialize; it is an empty map when the parameter is blank.
     */
    private Map<String, Object> mapParam;

    @Override
    public void initialize(Map<String, Object> opMeta) {
        super.initialize(opMeta);
        Map<String, Object> custParamObj = (Map<String, Object>) opMeta.get("parameter");
        String paramValue = (String) custParamObj.get("parameter");
        // A blank parameter yields an empty map, so later lookups return null and invokeOperation
        // stops at the entry-key check.
        if (StringUtils.isBlank(paramValue)) {
            this.mapParam = new HashMap<>();
        } else {
            this.mapParam = SerializationUtils.fromJsonString(paramValue, Map.class);
        }
    }

    @Override
    protected OperationResult invokeOperation() {
        IFormView view = this.getView();
        String entryKey = (String) this.mapParam.get("entrykey");
        String entryNoUpdateFieldkey = (String) this.mapParam.get("entrynoupdatefieldkey");
        if (null == entryKey || entryKey.isEmpty()) {
            view.showErrorNotification(ResManager.loadKDString("请检查可用库存配置的基础信息“分录标识”。", "AvbInventoryQuery_0", "bos-ext-scmc", new Object[0]));
            return null;
        }
        EntryGrid grid = (EntryGrid) (Object) view.getControl(entryKey);
        if (null == grid) {
            view.showErrorNotification(ResManager.loadKDString("请检查可用库存配置的基础信息“分录标识”。", "AvbInventoryQuery_0", "bos-ext-scmc", new Object[0]));
            return null;
        }
        IDataModel model = view.getModel();
        int rowCount = model.getEntryRowCount(entryKey);
        // An empty entry has nothing to query, so the method returns null without any
        // notification.
        if (rowCount == 0) {
            return null;
        }
        int[] selectRows = grid.getSelectRows();
        // The page range treats endIndex as exclusive, e.g. start 20 and end 30 give rows 20 to
        // 29.
        if (selectRows.length == 0) { //未选中行时，取当前页的所有行
            EntryData entryData = grid.getEntryData();
            int startIndex = entryData.getStartIndex();
            int endIndex = entryData.getEndIndex();
            int pageRow = endIndex - startIndex;
            selectRows = new int[pageRow];
            for (int i = 0; i < pageRow; i++) {
                selectRows[i] = i + startIndex;
            }
        }
        List<Map<String, Object>> fieldList = (List) this.mapParam.get("fielddata");
        NoUpdateFieldsAnalysisExtHelper.setNoUpdateFields(model, entryNoUpdateFieldkey, fieldList);
        // Filters are built before the quantity mapping is checked, so per-row model reads happen
        // even when the mapping is missing.
        Map<Integer, List<QFilter>> filterMap = this.getFilterMap(selectRows, entryNoUpdateFieldkey);
        Map<String, String> updateQtyFieldsMap = (Map<String, String>) this.mapParam.get("updateQtyFields");
        if (null == updateQtyFieldsMap || updateQtyFieldsMap.isEmpty()) {
            view.showErrorNotification(ResManager.loadKDString("查询库存失败，未在“显示可用库存服务”配置数量字段映射。", "AvbInventoryQuery_1", "bos-ext-scmc", new Object[0]));
            return null;
        }
        Object filterFields = this.mapParam.get("filterFields");
        // The result is keyed by row index, and each value maps a quantity field to its available
        // quantity.
        Map<Integer, Map<String, BigDecimal>> avbQtyMap = InvAvbQtyQueryExtHelper.getAvbQtyMap(filterMap, updateQtyFieldsMap, filterFields);
        InvAvbQtyQueryExtHelper.setAvbQtyWithAvbQtyMap(updateQtyFieldsMap, avbQtyMap, view);
        // The filter map, quantity mapping and filterFields are stored as custom params, so the
        // query inputs stay with the form after this call.
        this.getView().getFormShowParameter().setCustomParam("avbQtyFilterMap", filterMap);
        this.getView().getFormShowParameter().setCustomParam("updateQtyFields", updateQtyFieldsMap);
        this.getView().getFormShowParameter().setCustomParam("filterFields", filterFields);
        this.showNotificationMsg(fieldList, avbQtyMap);
        return super.invokeOperation();
    }

    private Map<Integer, List<QFilter>> getFilterMap(int[] selectRows, String entityNoupdatefieldkey) {
        Map<Integer, List<QFilter>> filterMap = new HashMap(selectRows.length);
        for (int index : selectRows) {
            List<QFilter> filterList = this.getSingleFilterList(index, entityNoupdatefieldkey);
            filterMap.put(index, filterList);
        }
        return filterMap;
    }

    /**
     * Builds the filter list for one row: one equality filter per qfilter-flagged field that has a
     * usable value, skipping fields named in the row's no-update column.
     */
    private List<QFilter> getSingleFilterList(int index, String entityNoupdatefieldkey) {
        IDataModel model = this.getView().getModel();
        List<QFilter> filterList = new ArrayList<>(16);
        List<String> entryNoUpdateFieldValueList = new ArrayList<>(4);
        // Without a no-update column the list stays empty, so no field is skipped.
        if (null != entityNoupdatefieldkey && !entityNoupdatefieldkey.isEmpty()) {
            String entryNoUpdateFieldValue = (String) model.getValue(entityNoupdatefieldkey, index);
            entryNoUpdateFieldValueList = NoUpdateFieldsAnalysisExtHelper.getNoUpdateFieldsList(entryNoUpdateFieldValue);
        }
        if (this.mapParam != null) {
            List<Map<String, Object>> fields = (List) this.mapParam.get("fielddata");
            if (fields != null) {
                for (int i = 0; i < fields.size(); ++i) {
                    Map<String, Object> field = (Map) fields.get(i);
                    // The "qfilter" flag is unboxed directly, so every fielddata entry must carry
                    // it.
                    boolean isQFilter = (Boolean) field.get("qfilter");
                    if (isQFilter) {
                        QFilter filter = this.getFilterByField(model, index, field, entryNoUpdateFieldValueList);
                        if(null != filter){
                            filterList.add(filter);
                        }
                    }
                }
            }
        }
        return filterList;

    }

    private QFilter getFilterByField(IDataModel model, int index, Map<String, Object> field, List<String> entryNoUpdateFieldValueList) {
        QFilter filter;
        // An empty key yields no filter for this field.
        String currentKey = ((String) field.get("currentmetadatakey"));
        if(currentKey.isEmpty()){
            return null;
        }
        // One segment is read as a header field with no row index; with two or more segments the
        // last-level field is read at the row, e.g. "entry.material" reads material and
        // "entry.sub.lot" reads lot, and only keys[2] is used beyond that.
        String[] keys = currentKey.split("\\.");
        String invField = (String) field.get("metadatakey");
        Object value;
        if (keys.length == 1) {
            value = model.getValue(keys[0]);
        }else if (keys.length == 2) {
            value = model.getValue(keys[1], index);
            // The value has already been read, but the field is dropped when the row lists it as
            // not to be updated.
            if (entryNoUpdateFieldValueList.contains(keys[1])) {
                return null;
            }
        }else{
            value = model.getValue(keys[2], index);
            if (entryNoUpdateFieldValueList.contains(keys[2])) {
                return null;
            }
        }
        // Base data is compared by primary key, e.g. a material with pk 100 gives
        // QFilter(metadatakey, "=", 100).
        Object valueOfCurrKey = value instanceof DynamicObject ? ((DynamicObject)value).getPkValue() : value;
        if(null == valueOfCurrKey){
            return null;
        }
        // An empty string counts as no value, just like null.
        if(value instanceof String){
            String valueStr = (String) value;
            if(valueStr.isEmpty()){
                return null;
            }
        }
        filter = new QFilter(invField, "=", valueOfCurrKey);
        return filter;
    }

    /**
     * @param avbQtyMap 可用库存结果<单据体行序，可用库存数量字段集<实际库存字段id，可用库存数量>>
     */
    private void showNotificationMsg(List<Map<String, Object>> fieldList, Map<Integer, Map<String, BigDecimal>> avbQtyMap) {
        //获取表单视图
        IFormView view = this.getView();
        //获取数据模型
        IDataModel model = view.getModel();
        //获取单据体物料标识的key
        String materialKey = this.getMaterialKey(fieldList);

        //需要展示友好提示消息的单据体行序-物料映射集合
        Map<Integer, Object> seq2MaterialMap = this.getNotMatchedSeq2MatMap(model, avbQtyMap, materialKey);
        // An empty map yields an empty message, so the success notification is shown.
        String warningMsg = this.getMaterialWarningMsg(seq2MaterialMap);
        if (StringUtils.isEmpty(warningMsg)) {
            //无需展示物料提示消息时，显示成功消息
            view.showSuccessNotification(ResManager.loadKDString("可用库存查询完成。", "querySuccess", "bos-ext-scmc", new Object[0]));
        } else {
            view.showTipNotification(ResManager.loadKDString("可用库存查询完成，其中%s暂无可用库存。", "queryWithWarning", "bos-ext-scmc", new Object[]{warningMsg}));
        }
    }

    /**
     * Collects rows whose quantities are all null or zero. compareTo counts 0.00 as zero, so {a:0,
     * b:null} is included but {a:0, b:5} is not, and a row with an empty quantity map is also
     * included.
     */
    private Map<Integer, Object> getNotMatchedSeq2MatMap(IDataModel model, Map<Integer, Map<String, BigDecimal>> avbQtyMap, String materialKey) {
        Map<Integer, Object> seq2MaterialMap = new HashMap();
        for (Map.Entry<Integer, Map<String, BigDecimal>> qtyMapEntry : avbQtyMap.entrySet()) {
            boolean hasQty = false;
            for (BigDecimal qty : qtyMapEntry.getValue().values()) {
                if (qty != null && qty.compareTo(BigDecimal.ZERO) != 0) {
                    hasQty = true;
                    break;
                }
            }
            if (!hasQty) {
                if (!StringUtils.isEmpty(materialKey)) {
                    seq2MaterialMap.put(qtyMapEntry.getKey(), model.getValue(materialKey, qtyMapEntry.getKey()));
                } else {
                    seq2MaterialMap.put(qtyMapEntry.getKey(), null);
                }
            }
        }
        return seq2MaterialMap;
    }

    /**
     * 批量加载物料名称和编码，拼接暂无可用库存的提示信息
     */
    private String getMaterialWarningMsg(Map<Integer, Object> seq2MaterialMap) {
        // The message is built in passes: materials that already carry a name and number are named
        // directly, bare ids are loaded in one batch, and anything else is named by row number.
        StringBuilder warningMsg = new StringBuilder();
        Set<Long> matIdSet = new HashSet();
        if (seq2MaterialMap != null && !seq2MaterialMap.isEmpty()) {
            // Entries follow the HashMap's iteration order, which is not guaranteed to be row
            // order.
            Iterator entryIterator = seq2MaterialMap.entrySet().iterator();
            while (entryIterator.hasNext()) {
                Map.Entry<Integer, Object> materialEntry = (Map.Entry) entryIterator.next();
                Object material = materialEntry.getValue();
                if (material instanceof DynamicObject) {
                    String matName = ((DynamicObject) material).getString("name");
                    String matNum = ((DynamicObject) material).getString("number");
                    if (!StringUtils.isEmpty(matName) && !StringUtils.isEmpty(matNum)) {
                        if (warningMsg.length() > 0) {
                            warningMsg.append("、");
                        }
                        warningMsg.append(String.format(ResManager.loadKDString("物料：%1$s（%2$s）", "material", "bos-ext-scmc", new Object[0]), matName, matNum));
                    } else if (((DynamicObject) material).getPkValue() instanceof Long) {
                        matIdSet.add((Long) ((DynamicObject) material).getPkValue());
                    }
                } else if (material instanceof Long) {
                    matIdSet.add((Long) material);
                } else {
                    if (warningMsg.length() > 0) {
                        warningMsg.append("、");
                    }
                    // Row numbers are shown 1-based, e.g. index 0 appears as row 1.
                    warningMsg.append(ResManager.loadKDString("第%s行分录", "seq", "bos-ext-scmc", new Object[]{materialEntry.getKey() + 1}));
                }
            }
        }
        if (!matIdSet.isEmpty()) {
            // One cached load fetches only name and number for all deferred ids.
            Map<Object, DynamicObject> materials = BusinessDataServiceHelper.loadFromCache("bd_material", "name,number", (new QFilter("id", "in", matIdSet)).toArray());
            if (materials != null && !materials.isEmpty()) {
                Iterator materialIterator = materials.values().iterator();

                while (materialIterator.hasNext()) {
                    DynamicObject material = (DynamicObject) materialIterator.next();
                    // Loaded materials without both a name and a number add nothing to the
                    // message.
                    if (material != null && !StringUtils.isEmpty(material.getString("name")) && !StringUtils.isEmpty(material.getString("number"))) {
                        if (warningMsg.length() > 0) {
                            warningMsg.append("、");
                        }
                        warningMsg.append(String.format(ResManager.loadKDString("物料：%1$s（%2$s）", "material", "bos-ext-scmc", new Object[0]), material.getString("name"), material.getString("number")));
                    }
                }
            }
        }

        // If nothing could be named, every collected row is listed by number, so a non-empty map
        // always gives a non-empty message.
        if (warningMsg.length() <= 0) {
            Iterator keys = seq2MaterialMap.keySet().iterator();
            while (keys.hasNext()) {
                Integer index = (Integer) keys.next();
                if (warningMsg.length() > 0) {
                    warningMsg.append("、");
                }
                warningMsg.append(ResManager.loadKDString("第%s行分录", "seq", "bos-ext-scmc", new Object[]{index + 1}));
            }
        }

        return warningMsg.toString();
    }

    /**
     * Returns the last path segment of the currentmetadatakey on the fielddata entry whose
     * metadatakey is "material", e.g. "entry.material" gives "material". If several entries match,
     * the last one wins; if none match, it returns null.
     */
    private String getMaterialKey(List<Map<String, Object>> fieldList) {
        String materialKey = null;
        Iterator fieldIterator = fieldList.iterator();

        while(fieldIterator.hasNext()) {
            Map<String, Object> field = (Map)fieldIterator.next();
            if ("material".equals(field.get("metadatakey"))) {
                materialKey = (String)field.get("currentmetadatakey");
                int index = materialKey.lastIndexOf(".");
                if (index != -1) {
                    materialKey = materialKey.substring(index + 1);
                }
            }
        }

        return materialKey;
    }
}
