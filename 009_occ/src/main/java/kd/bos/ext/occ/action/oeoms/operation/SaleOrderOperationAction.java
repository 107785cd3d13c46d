/*
 * Handles sale order operations and the lookup data those operations need. orderOperation goes
 * through the inherited actionHandler to "SaleOrderOperationService". The other three handlers
 * each build a ResultInfoDTO themselves, write it to the response as JSON with a new ObjectMapper,
 * and return it. Of those, only the country list comes from ORMUtil locally instead of from a
 * remote service.
 */
package kd.bos.ext.occ.action.oeoms.operation;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ORMUtil;
import kd.bos.ext.occ.action.common.ActionResult;
import kd.bos.ext.occ.action.common.BaseAction;
import kd.bos.ext.occ.action.common.ResultInfoDTO;
import kd.bos.ext.occ.action.oeoms.dto.OperationInfoDTO;
import kd.bos.ext.occ.action.oeoms.vo.SaleOrderSsjlListVO;
import kd.bos.ext.occ.help.OccExtServiceHelper;

public class SaleOrderOperationAction extends BaseAction {

    /**
     * 执行订单操作
     */
    public ActionResult orderOperation(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The whole parsed DTO is passed to the service, which decides which operation to run.
        return actionHandler(OperationInfoDTO.class, (operationInfoDTO) -> OccExtServiceHelper.oeoms("SaleOrderOperationService","doOperation", new Object[]{operationInfoDTO}), request, response);
    }

    /**
     * 获取销售订单的基础操作信息列表
     */
    public ResultInfoDTO getOperationBaseList(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // No arguments are sent. The service's result is cast raw to ResultInfoDTO and written out
        // without any status check.
        ResultInfoDTO result = (ResultInfoDTO)OccExtServiceHelper.oeoms("SaleOrderLoadDataService","getOperationBaseList", new Object[0]);
        ActionUtil.writeResponseJson(response, new ObjectMapper().writeValueAsString(result));
        return result;
    }

    /**
     * 获取国家信息列表
     */
    public ResultInfoDTO getCountrysInfoList(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // There is no failure branch: an exception from loading countries or writing the response
        // propagates to the caller.
        List<Map<String, String>> countrys = ORMUtil.getCountrys();
        ResultInfoDTO result = ResultInfoDTO.success(ResManager.loadKDString("获取成功", "SaleOrderOperationAction_0", "bos-ext-occ"), countrys);
        ActionUtil.writeResponseJson(response, new ObjectMapper().writeValueAsString(result));
        return result;
    }

    /**
     * 根据地区Id获取省市区区域数据
     */
    public ResultInfoDTO<SaleOrderSsjlListVO> getAreaInfoListByAreaId(HttpServletRequest request, HttpServletResponse response) throws IOException{
        // A missing areaId parameter yields null, which is forwarded unchecked.
        String areaId = request.getParameter("areaId");
        // The remote method is "getCountrysInfoList" on SaleOrderAreaService, despite this
        // handler's own name; the area id is its only argument.
        ResultInfoDTO<SaleOrderSsjlListVO> result = (ResultInfoDTO)OccExtServiceHelper.oeoms("SaleOrderAreaService","getCountrysInfoList",new Object[]{areaId});
        ActionUtil.writeResponseJson(response, new ObjectMapper().writeValueAsString(result));
        return result;
    }
}
