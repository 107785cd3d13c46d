/*
 * Asks ProjectBudgetService in the pmgt/pmbs app whether the operation's bills pass budget
 * control, and turns its answer into error or warning messages. enableBatchOpParam reads an
 * application parameter from bos_customparam_app. That parameter chooses between one
 * batchValidateBudget call for all bills and a validateBudget call that allows only one bill.
 * setErrorMsg then reads outOfControl, outOfRemind and msg from the service result and attaches
 * the same message to each bill in the batch.
 */
package kd.bos.ext.pmgt.validate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * ProjectBudgetUpdateValidator
 * <p>
 * Validates the project budget. The app parameter PMGT_BUDGET_ENABLE_BATCH_OP decides
 * whether several bills may be validated at once (true) or only a single bill (false).
 *
 */
public class ProjectBudgetUpdateValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // The parameter is read on each validation, through the platform's cached load.
        boolean enableBatchOp = enableBatchOpParam();
        // batch operation enabled
        if (enableBatchOp) {
            List<DynamicObject> bills = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity)
                    .collect(Collectors.toList());
            // One remote call covers the whole batch, so its single result applies to every bill.
            Object result = DispatchServiceHelper.invokeBizService("pmgt", "pmbs", "ProjectBudgetService",
                    "batchValidateBudget", new Object[] { bills, getOperateKey() });
            setErrorMsg(dataEntities, result);
        }
        else {
            // batch operation disabled: only one bill is allowed
            if (dataEntities.length > 1) {
                // In single-bill mode, selecting more than one bill aborts the whole operation
                // with an exception instead of adding per-bill errors.
                throw new KDBizException(ResManager.loadKDString("\u53d7\u9879\u76ee\u4e91\u9884\u7b97\u63a7\u5236\u7684\u5355\u636e\uff0c\u4e0d\u652f\u6301\u6279\u91cf\u64cd\u4f5c\u4e1a\u52a1\uff0c\u8bf7\u53ea\u9009\u62e9\u4e00\u6761\u8bb0\u5f55\u3002", "ProjectBudgetUpdateValidator_0",
                        "bos-ext-fi"));
            }
            DynamicObject bill = dataEntities[0].getDataEntity();
            Object result = DispatchServiceHelper.invokeBizService("pmgt", "pmbs", "ProjectBudgetService",
                    "validateBudget", new Object[] { bill, getOperateKey() });
            setErrorMsg(dataEntities, result);
        }
    }
    
    /**
     * 
     * Reads the app parameter PMGT_BUDGET_ENABLE_BATCH_OP.
     * @return boolean true if batch operation is enabled, otherwise false
     */
    private static boolean enableBatchOpParam() {
        // Starts as false, so a missing parameter row or a value that is not a boolean leaves
        // single-bill mode on.
        boolean enableBatchOp = false;

        QFilter qFilter = new QFilter("appid", "=", "03PF22H/7KKW");
        qFilter.and("key", "=", "PMGT_BUDGET_ENABLE_BATCH_OP");
        Map<Object, DynamicObject> customParamAppMap = BusinessDataServiceHelper.loadFromCache("bos_customparam_app",
                "id,value", new QFilter[] { qFilter });
        if (!customParamAppMap.isEmpty()) {
            Set<Map.Entry<Object, DynamicObject>> customParamApps = customParamAppMap.entrySet();
            for (Map.Entry<Object, DynamicObject> customParamApp : customParamApps) {
                DynamicObject dyObj = customParamApp.getValue();
                Object value = dyObj.get("value");
                // only a boolean value is taken over
                if (value != null
                        && (value.toString().equalsIgnoreCase("true") || value.toString().equalsIgnoreCase("false"))) {
                    enableBatchOp = Boolean.parseBoolean(value.toString());
                }
            }
        }
        
        return enableBatchOp;
    }
    
    private void setErrorMsg(ExtendedDataEntity[] dataEntities, Object result) {
        // The result is converted to JSON and parsed back, so its keys can be read through one
        // JSONObject whatever type the service returned.
        Object resultObject = JSON.toJSON(result);
        JSONObject resultJson = JSON.parseObject(resultObject.toString());
        boolean outOfControl = resultJson.getBoolean("outOfControl");
        boolean outOfRemind = resultJson.getBoolean("outOfRemind");
        String msg = resultJson.getString("msg");
        // An empty message means there is nothing to report, even if a flag is set.
        if (StringUtils.isEmpty(msg)) {
            return;
        }
        // outOfControl takes priority. For example, with three bills and outOfControl true, each
        // of the three gets the same error, and outOfRemind is not checked.
        if (outOfControl) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                this.addErrorMessage(dataEntity, msg);
            }
        } 
        else if (outOfRemind) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                this.addWarningMessage(dataEntity, msg);
            }
        }
    }
}
