/*
 * Reads the JSON request body and requires a non-blank "opType" field in it. It then uses
 * BaseAction to invoke the extension service "ApiExtService" of app "oeoms", where opType is the
 * method name and the request data, parsed as a String, is the single argument.
 */
package kd.bos.ext.occ.action.ext;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.occ.action.common.ActionResult;
import kd.bos.ext.occ.action.common.BaseAction;
import kd.bos.ext.occ.help.OccExtServiceHelper;

public class ApiExtAction extends BaseAction {

    private static final String EXT_SERVICE = "ApiExtService";

    /**
     * oeoms - ApiExtService - opType - RequestParams
     */
    public ActionResult invokeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String requestJson = this.getRequestJson(request);

        JSONObject obj = JSONObject.parseObject(requestJson);
        String method = obj.getString("opType");
        if (StringUtils.isBlank(method)) {
            // This return happens before actionHandler runs, so the request is not logged and
            // nothing is written to the response by this path.
            return ActionResult.fail(ResManager.loadKDString("opType不能为空", "ApiExtAction_0", "bos-ext-occ"), null);
        }
        return this.actionHandler(String.class, param -> OccExtServiceHelper.invokeExtService("oeoms", EXT_SERVICE, method, new Object[]{param}), request, response);
    }

}
