/*
 * On notify, sends a JSON summary of the workflow execution to the MRP plan order back-write
 * service: the entity number, the business key as target id, the boundary error message and an
 * operation key. The "planorderid" variable goes out only when it is not blank. A plan order id in
 * the reply is written back to that variable, so a later notify on the same execution sends it
 * again. Subclasses choose the operation key by overriding getOperatekey.
 */
package kd.bos.ext.mmc.plugin.workflow;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

public class WorkFlowToPlanOrderPlugin implements IWorkflowPlugin {

    static final String VAR_ENTER_BOUDNRAY_ERRORMESSAGE = "enterBdyErrorMessage";
    static final String VAR_ENTER_BOUDNRAY_ERRORCODE = "enterBdyErrorCode";

    @Override
    public void notify(AgentExecution execution) {
        Object errorMsg = execution.getVariable(VAR_ENTER_BOUDNRAY_ERRORMESSAGE);
        Object planorderids=execution.getVariable("planorderid");
        String billid = execution.getBusinessKey();
        String entityNumber = execution.getEntityNumber();
        Map<String, Object> planOrderMap = new HashMap<>(4);
        planOrderMap.put("billtype",entityNumber);
        planOrderMap.put("targetid",billid);
        planOrderMap.put("errorInfo",errorMsg);
        planOrderMap.put("operatekey",getOperatekey());
        // A blank or absent variable leaves the key out of the map entirely, rather than sending
        // an empty value.
        if(StringUtils.isNotBlank(planorderids)) {
            planOrderMap.put("planorderid", planorderids);
        }
        String inParams = SerializationUtils.toJsonString(planOrderMap);
        String resultJson = (String) DispatchServiceHelper.invokeService("kd.mmc.mrp.servicehelper", "mrp",
                "IBackWritePlanOrderService", "backWritePlanOrder", new Object[] { inParams });
        // Only a non-null planorderid in the reply replaces the variable; otherwise the earlier
        // value stays.
        Map<String , Object> pmResults = (Map) JSON.parse(resultJson);
        if(pmResults.get("planorderid") != null) {
            execution.setVariable("planorderid", pmResults.get("planorderid"));
        }
    }

    /**
     * The default null means the request carries a null operatekey unless a subclass overrides
     * this.
     */
    protected String getOperatekey (){
        return null;
    }
}
