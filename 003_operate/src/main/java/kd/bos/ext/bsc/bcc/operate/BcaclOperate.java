/*
 * Runs a form operation that reads three settings (open access id, open access token and chain
 * name) from a JSON string in the operation metadata and passes them to the bsc/bcc
 * ServiceCenterService.getServiceCenter business service. initialize fills the three fields,
 * beforeInvokeOperation stops the operation if any of them is blank, and invokeOperation runs the
 * base operation before calling the service and reporting the outcome on the view.
 */
package kd.bos.ext.bsc.bcc.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.DispatchServiceHelper;

public class BcaclOperate extends FormOperate {

    private static final String MODULE = "bos-ext-bsc";
    private Map<String, Object> mapParam;
    private String openAccessId;
    private String openAccessToken;
    private String chainName;

    public boolean needSelectData() {
        return false;
    }

    @Override
    public void initialize(Map<String, Object> opMeta) {
        super.initialize(opMeta);
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) opMeta.get("parameter");
        String paramValue = (String) map.get("parameter");
        if (StringUtils.isBlank(paramValue)) {
            // With no JSON, the map is empty, so all three fields become null and
            // beforeInvokeOperation blocks the operation.
            mapParam = new HashMap<>(16);
        } else {
            mapParam = SerializationUtils.fromJsonString(paramValue, Map.class);
        }
        openAccessId = (String)mapParam.get("openaccessid");
        openAccessToken = (String)mapParam.get("openaccesstoken");
        chainName = (String)mapParam.get("chainname");
    }

    // 操作执行前校验申请码、认证码和链名是否为空
    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {
        // The checks run in order and the first blank value returns false, so only one error
        // notification is shown.
        if (StringUtils.isBlank(openAccessId)) {
            this.getView().showErrorNotification(
                            ResManager.loadKDString("该操作的申请码参数为空，请重新输入。", "BcaclOperate_0",
                                    MODULE));
            return false;
        }
        if (StringUtils.isBlank(openAccessToken)){
            this.getView().showErrorNotification(
                    ResManager.loadKDString("该操作的认证码参数为空，请重新输入。", "BcaclOperate_1",
                            MODULE));
            return false;
        }
        if (StringUtils.isBlank(chainName)) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("该操作的链名参数为空，请重新输入。", "BcaclOperate_2",
                            MODULE));
            return false;
        }
        return super.beforeInvokeOperation(result);
    }

    @Override
    protected OperationResult invokeOperation() {
        // The base operation runs before the service call, and its result is returned whether or
        // not the call succeeds.
        OperationResult operationResult = super.invokeOperation();
        Map<String, Object> serviceCenter = null;
        try {
            serviceCenter = (Map<String, Object>) DispatchServiceHelper.invokeBizService("bsc", "bcc",
                    "ServiceCenterService", "getServiceCenter", new Object[] { openAccessId, openAccessToken, chainName });
        } catch (KDBizException e) {
            this.getView().showErrorNotification(e.getMessage());
            // A service failure returns here, so the view is not refreshed.
            return operationResult;
        }
        // A null or empty result shows no notification, but the view is still refreshed below.
        if (!ObjectUtils.isEmpty(serviceCenter)) {
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("操作成功。", "BcaclOperate_3", MODULE));
        }
        getView().updateView();
        return operationResult;
    }
}
