/*
 * Exposes sale order filter schemes over HTTP: each handler forwards to one method of
 * "SaleOrderFilterSchemeService" through OccExtServiceHelper.oeoms. The save handler passes the
 * raw request body and writes its own JSON response. The delete, query and sort-save handlers
 * instead hand a request type and a lambda to the inherited actionHandler. Save catches every
 * exception, so a failure reaches the caller as a fail result, not as an exception.
 */
package kd.bos.ext.occ.action.oeoms.filter;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.occ.action.common.ActionResult;
import kd.bos.ext.occ.action.common.BaseAction;
import kd.bos.ext.occ.action.common.CodeMsg;
import kd.bos.ext.occ.action.oeoms.dto.FilterSchemeDTO;
import kd.bos.ext.occ.action.oeoms.vo.request.SaveFilterSchemeRequestVO;
import kd.bos.ext.occ.action.oeoms.vo.request.SaveSchemeSortRequestVO;
import kd.bos.ext.occ.action.oeoms.vo.request.SearchFilterSchemeRequestVO;
import kd.bos.ext.occ.help.OccExtServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SaleOrderFilterSchemeAction extends BaseAction{
    private static final Log LOGGER = LogFactory.getLog(SaleOrderFilterSchemeAction.class);

    /**
     * 保存过滤方案
     */
    public ActionResult<Boolean> saveFilterScheme(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Every branch below assigns result, so the single write after the try/catch always has a
        // value to serialize.
        ActionResult<Boolean> result;
        try {
            String requestJson = getRequestString(request);
            // The body string is passed on unparsed. The cast requires the service to return a
            // Boolean or null; any other type raises ClassCastException, which the generic catch
            // turns into a server-error result.
            Boolean res = (Boolean) OccExtServiceHelper.oeoms("SaleOrderFilterSchemeService","saveSaleOrderFilterScheme",new Object[]{requestJson});
            result = ActionResult.success(ResManager.loadKDString("保存成功","SaleOrderFilterSchemeAction_0","bos-ext-occ"), res);
        } catch (KDBizException e) {
            LOGGER.warn("saveFilterScheme OrderBizException", e);
            result = ActionResult.fail(e.getMessage(), false);
        } catch (Exception e) {
            LOGGER.error("saveFilterScheme Exception", e);
            result = ActionResult.fail(CodeMsg.SERVER_ERROR.getMsg(), false);
        }
        // This write sits outside the try block, so an IOException from serialization or writing
        // propagates to the caller instead of becoming a fail result.
        ActionUtil.writeResponseJson(response, new ObjectMapper().writeValueAsString(result));
        return result;
    }

    /**
     * 删除过滤方案
     */
    public ActionResult<Boolean> deleteFilterScheme(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Deletion reuses SaveFilterSchemeRequestVO as its request type. The lambda forwards the
        // object it receives unchanged.
        return actionHandler(SaveFilterSchemeRequestVO.class, (requestVO) -> OccExtServiceHelper.oeoms("SaleOrderFilterSchemeService","deleteSaleOrderFilterScheme",new Object[]{requestVO}), request, response);
    }

    /**
     * 查询过滤方案
     */
    public ActionResult<List<FilterSchemeDTO>> queryFilterScheme(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return actionHandler(SearchFilterSchemeRequestVO.class, (requestVO) -> OccExtServiceHelper.oeoms("SaleOrderFilterSchemeService","queryFilterScheme",new Object[]{requestVO}), request, response);
    }

    /**
     * 保存过滤方案sort
     */
    public ActionResult<Boolean> saveSchemeSort(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return actionHandler(SaveSchemeSortRequestVO.class, (requestVO) -> OccExtServiceHelper.oeoms("SaleOrderFilterSchemeService","saveFilterSchemeSort",new Object[]{requestVO}), request, response);
    }
}
