/*
 * Sums inventory balance quantities per bill row and writes them back to the view. For each row
 * index, getAvbQtyMap loads the balance records matching that row's filters, reading only the
 * columns selectFields names, and adds each record's figure from qtyOf. setAvbQtyWithAvbQtyMap
 * then writes the sums into the bill fields at the same row indexes. Both methods use
 * updateQtyFields with balance field names as keys and bill field names as values.
 */
package kd.bos.ext.scmc.operation.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Available stock of bill rows, read from the inventory balance (im_inv_realbalance).
 */
public class InvAvbQtyQueryExtHelper {

    private static final String ENTITY_REALBALANCE = "im_inv_realbalance";

    /**
     * Per row: each inventory quantity field of updateQtyFields summed over the balance records that pass
     * the row's filters. An "avb" field the balance does not hold is its quantity less the locked
     * quantity (avbbaseqty = baseqty - lockbaseqty), never below zero.
     */
    public static Map<Integer, Map<String, BigDecimal>> getAvbQtyMap(Map<Integer, List<QFilter>> filterMap,
            Map<String, String> updateQtyFields, Object filterFields) {
        Map<Integer, Map<String, BigDecimal>> result = new HashMap<>(filterMap.size());
        String selectFields = selectFields(updateQtyFields);
        for (Map.Entry<Integer, List<QFilter>> row : filterMap.entrySet()) {
            Map<String, BigDecimal> qtys = new HashMap<>(updateQtyFields.size());
            // There is one load per row, and each record adds to every requested field.
            for (DynamicObject balance : BusinessDataServiceHelper.load(ENTITY_REALBALANCE, selectFields,
                    row.getValue().toArray(new QFilter[0]))) {
                for (String invField : updateQtyFields.keySet()) {
                    qtys.merge(invField, qtyOf(balance, invField), BigDecimal::add);
                }
            }
            // Rows with no matching records still get zero for each field, so the setter writes 0
            // rather than null.
            for (String invField : updateQtyFields.keySet()) {
                qtys.putIfAbsent(invField, BigDecimal.ZERO);
            }
            result.put(row.getKey(), qtys);
        }
        return result;
    }

    private static String selectFields(Map<String, String> updateQtyFields) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(ENTITY_REALBALANCE);
        StringBuilder sb = new StringBuilder("id");
        for (String invField : updateQtyFields.keySet()) {
            // A field the balance holds, or one not starting with avb, is read as is. Otherwise
            // its base and lock columns are selected: avbbaseqty adds baseqty and lockbaseqty.
            if (type.getProperties().containsKey(invField) || !invField.startsWith("avb")) {
                sb.append(',').append(invField);
            } else {
                String qtyField = invField.substring(3);
                sb.append(',').append(qtyField).append(",lock").append(qtyField);
            }
        }
        return sb.toString();
    }

    private static BigDecimal qtyOf(DynamicObject balance, String invField) {
        // This is the same test as in selectFields, so the columns read are the ones that were
        // selected.
        if (balance.getDataEntityType().getProperties().containsKey(invField) || !invField.startsWith("avb")) {
            BigDecimal v = balance.getBigDecimal(invField);
            return v == null ? BigDecimal.ZERO : v;
        }
        String qtyField = invField.substring(3);
        BigDecimal qty = balance.getBigDecimal(qtyField);
        BigDecimal lock = balance.getBigDecimal("lock" + qtyField);
        BigDecimal avb = (qty == null ? BigDecimal.ZERO : qty).subtract(lock == null ? BigDecimal.ZERO : lock);
        // For example, baseqty 10 with lockbaseqty 4 gives 6, while a lock of 12 gives -2, which
        // is returned as 0. Missing values count as zero.
        return avb.signum() < 0 ? BigDecimal.ZERO : avb;
    }

    /**
     * Writes each row's quantities into the bill fields that updateQtyFields maps them to.
     */
    public static void setAvbQtyWithAvbQtyMap(Map<String, String> updateQtyFields,
            Map<Integer, Map<String, BigDecimal>> avbQtyMap, IFormView view) {
        IDataModel model = view.getModel();
        for (Map.Entry<Integer, Map<String, BigDecimal>> row : avbQtyMap.entrySet()) {
            for (Map.Entry<String, String> field : updateQtyFields.entrySet()) {
                // The value is taken from the row's map under the balance field and written to the
                // mapped bill field at that row index.
                model.setValue(field.getValue(), row.getValue().get(field.getKey()), row.getKey());
            }
        }
    }
}
