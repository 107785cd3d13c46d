/*
 * Formula function "getSettleRelationValue", used in bill conversion, that reads a reference field
 * from a settlement relation (ism_settlerelations) and returns that reference's ID. The relation
 * ID and the current entry relation ID come from the conversion option variables, not from the
 * arguments. The three arguments give the field, its head or entry location, and which entry row
 * to read. When the variables hold "ism@funcCache", it first tries precomputed values stored in
 * the variables; otherwise, or on a miss, it loads the relation from the cache and reads the
 * field. getInstance binds the expression context that call reads.
 */
package kd.bos.ext.scmc.func;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.CRExpressionContext;
import kd.bos.entity.ctbotp.runtime.CtCRExpressionContext;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class GetSettleRelationValue implements BOSUDFunction {
    /**
     * Location codes passed as the second argument: "0" means the head and "1" means the detail
     * entry.
     */
    private static final String FIELD_LOCATION_HEAD = "0";
    private static final String FIELD_LOCATION_ENTRY = "1";
    /**
     * Path codes passed as the third argument: "0" means the first entry row, "1" the current
     * entry row and "2" the last entry row.
     */
    private static final String DEFINE_PATH_FIRST = "0";
    private static final String DEFINE_PATH_CURRENT = "1";
    private static final String DEFINE_PATH_LAST = "2";
    /**
     * Prefix of precomputed variable keys: a head field is stored as "ism@<field>" and an entry
     * field as "ism@<entryId>@<field>".
     */
    private static final String ISM_PREFIX = "ism@";
    /**
     * call reads the conversion variables through this context, so it must be set; getInstance
     * sets it.
     */
    private ExpressionContext ec;

    public GetSettleRelationValue() {
    }

    public GetSettleRelationValue(ExpressionContext ec) {
        this.ec = ec;
    }

    @Override
    public Object call(Object... params) {
        Map<String, String> variables = null;
        // Any context that is not a CtCRExpressionContext is cast to CRExpressionContext; both
        // types provide the variables through getOption().
        if (this.ec instanceof CtCRExpressionContext) {
            CtCRExpressionContext crec = (CtCRExpressionContext) this.ec;
            variables = crec.getOption().getVariables();
        } else {
            CRExpressionContext crec = (CRExpressionContext) this.ec;
            variables = crec.getOption().getVariables();
        }
        String settleRelationId = variables.get("settleRelation");
        String entryRelationId = variables.get("entrysettleRelation");
        Object value = null;
        // A missing settlement relation ID is checked first, so it throws before the argument
        // count is checked.
        if (StringUtils.isEmpty(settleRelationId)) {
            StringBuilder message = new StringBuilder();
            message.append(getName());
            message.append(Arrays.toString(params));
            message.append(ResManager.loadKDString("当前BOTP执行自定义参数中没有结算关系ID，无法使用该函数。", "NoSettleRelation", "bos-ext-scmc"));
            throw new KDBizException(message.toString());
        }
        if (params.length != 3) {
            StringBuilder message = new StringBuilder();
            message.append(getName());
            message.append(Arrays.toString(params));
            message.append(ResManager.loadKDString("函数配置异常", "FunctionConfigErro", "bos-ext-scmc"));
            throw new KDBizException(message.toString());
        }

        String relationField = (String) params[0];//结算关系字段
        String fieldLocation = (String) params[1];//字段位置：0表头，1分录
        String path = (String) params[2]; // 从第一行或者最后一行或者当前行中读取。
        // A cached value is a String and is parsed to Long, so "10086" returns 10086L. A null from
        // the cache falls through to the lookup.
        if (variables.containsKey("ism@funcCache")) { //优先从缓存中读取
            value = getValueFromCache(relationField, fieldLocation, settleRelationId, entryRelationId, path, variables);
            if (value != null)
                return Long.valueOf((String) value);
        }
        return getValueFromDB(relationField, fieldLocation, settleRelationId, entryRelationId, path);
    }

    private Object getValueFromDB(String relationField, String fieldLocation, String settleRelationId, String entryRelationId, String path) {
        DynamicObject value = null;
        // A head field is selected by name; an entry field is prefixed with the detail entry, so
        // "supplier" becomes "settlerelationdetail.supplier".
        String selectField = FIELD_LOCATION_HEAD.equals(fieldLocation) ? relationField : "settlerelationdetail.".concat(relationField);
        DynamicObject relation = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(settleRelationId), "ism_settlerelations", selectField);
        if (FIELD_LOCATION_HEAD.equals(fieldLocation)) {
            value = relation.getDynamicObject(relationField);
        } else if (FIELD_LOCATION_ENTRY.equals(fieldLocation)) {
            DynamicObject entry = getEntrySettleRelation(entryRelationId, path, relation);
            if (entry != null)
                value = entry.getDynamicObject(relationField);
        }

        // A missing head value, or no matching entry row, gives 0L instead of null.
        return value != null ? value.getPkValue() : 0L;
    }

    private String getValueFromCache(String relationField, String fieldLocation, String settleRelationId, String entryRelationId, String path, Map<String, String> variables) {
        // A head lookup ignores the path argument.
        if (FIELD_LOCATION_HEAD.equals(fieldLocation))
            return variables.get(ISM_PREFIX + relationField);
        if (FIELD_LOCATION_ENTRY.equals(fieldLocation)) {
            // The first and last entry IDs are themselves read from the variables
            // ("ism@fristEntry" and "ism@lastEntry") and then used to build the field key.
            if (path.equals(DEFINE_PATH_FIRST)) {
                String fristEntryId = variables.get("ism@fristEntry");
                return variables.get(ISM_PREFIX + fristEntryId + "@" + relationField);
            }
            if (path.equals(DEFINE_PATH_CURRENT))
                return variables.get(ISM_PREFIX + entryRelationId + "@" + relationField);
            if (path.equals(DEFINE_PATH_LAST)) {
                String lastEntryId = variables.get("ism@lastEntry");
                return variables.get(ISM_PREFIX + lastEntryId + "@" + relationField);
            }
        }
        // An unknown location or path returns null, which sends call to the lookup.
        return null;
    }

    private DynamicObject getEntrySettleRelation(String entryRelationId, String path, DynamicObject relation) {
        DynamicObjectCollection detail = relation.getDynamicObjectCollection("settlerelationdetail");
        DynamicObject entryRelation = null;
        // First takes index 0 and last takes index size−1. Current compares each row's "id" as a
        // string with entryRelationId and returns null when no row matches. An unknown path also
        // returns null.
        if (path.equals(DEFINE_PATH_FIRST))
            entryRelation = detail.get(0);
        else if (path.equals(DEFINE_PATH_CURRENT))
            for (Iterator iterator = detail.iterator(); iterator.hasNext(); ) {
                DynamicObject dentry = (DynamicObject) iterator.next();
                String entryId = dentry.getString("id");
                if (entryId.equals(entryRelationId)) {
                    entryRelation = dentry;
                    break;
                }
            }
        else if (path.equals(DEFINE_PATH_LAST))
            entryRelation = detail.get(detail.size() - 1);
        return entryRelation;
    }


    @Override
    public String getName() {
        return "getSettleRelationValue";
    }

    @Override
    public BOSUDFunction getInstance(ExpressionContext ec) {
        return new GetSettleRelationValue(ec);
    }
}
