/*
 * Form plugin for a business-rule parameter of an operation, holding three fields. On new data it
 * loads each field from the stored original parameter. getParameter reads the fields back from the
 * model and serializes them as one JSON object keyed by the same field names.
 */
package kd.bos.ext.scmc.reservation.form;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.metadata.entity.operation.AbstractOpBizRuleParameterEdit;

public class ReserveParamRecordPlugin extends AbstractOpBizRuleParameterEdit {

    private static final String KEY_BILLENTRY = "billentry";
    private static final String KEY_SRCBILLID = "srcbillid";
    private static final String KEY_SRCBILLENTRYID ="srcbillentryid";

    @Override
    public void afterCreateNewData(EventObject e) {
        // The same key names the model field and is passed as both arguments of
        // getOriParameterValue, so the three keys must stay in step with the JSON written by
        // getParameter.
        getModel().setValue(KEY_BILLENTRY, getOriParameterValue(KEY_BILLENTRY, KEY_BILLENTRY));
        getModel().setValue(KEY_SRCBILLID, getOriParameterValue(KEY_SRCBILLID, KEY_SRCBILLID));
        getModel().setValue(KEY_SRCBILLENTRYID, getOriParameterValue(KEY_SRCBILLENTRYID, KEY_SRCBILLENTRYID));
    }

    public String getParameter() {
        DynamicObject dataEntity = getModel().getDataEntity();
        Map<String, String> param = new HashMap<>();
        param.put(KEY_BILLENTRY, dataEntity.getString(KEY_BILLENTRY));
        param.put(KEY_SRCBILLENTRYID, dataEntity.getString(KEY_SRCBILLENTRYID));
        param.put(KEY_SRCBILLID,dataEntity.getString(KEY_SRCBILLID));
        // Values are read with getString, so the JSON holds strings even for id fields.
        return SerializationUtils.toJsonString(param);
    }

}
