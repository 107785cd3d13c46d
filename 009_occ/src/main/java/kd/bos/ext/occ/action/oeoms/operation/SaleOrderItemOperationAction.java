/*
 * Serves sale order item endpoints by forwarding requests to SaleOrderItemOperationService or
 * SaleOrderItemService through OccExtServiceHelper.oeoms. Most handlers go through the inherited
 * actionHandler with a request type. orderOperation instead routes to getItemListByOid, which
 * first uses getOrdersData to pull the "orders" list out of the DTO's data. It then takes the
 * first order's id and asks the service for that order's items. itemList uses the actionHandler
 * overload that reads no request body.
 */
package kd.bos.ext.occ.action.oeoms.operation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.occ.action.common.ActionResult;
import kd.bos.ext.occ.action.common.BaseAction;
import kd.bos.ext.occ.action.oeoms.dto.OperationInfoDTO;
import kd.bos.ext.occ.action.oeoms.vo.ItemSearchVO;
import kd.bos.ext.occ.action.oeoms.vo.SaleOrderItemListVO;
import kd.bos.ext.occ.help.OccExtServiceHelper;

public class SaleOrderItemOperationAction extends BaseAction{

    /**
     * 根据订单获取商品列表
     */
    public ActionResult orderOperation(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // A method reference replaces the lambda here, so the item lookup stays callable directly
        // as a public method.
        return actionHandler(OperationInfoDTO.class, this::getItemListByOid, request, response);
    }

    /**
     * 通过订单ID获取对应商品集合
     */
    public List<SaleOrderItemListVO> getItemListByOid(OperationInfoDTO operationInfoDTO) {
        // Only the first order counts. For example, with two orders in the list, only the first
        // one's items are returned.
        List<JSONObject> mapList = getOrdersData(operationInfoDTO);
        // A null list and an empty list both collapse to a null order, so the single check below
        // covers both cases.
        JSONObject order = (mapList == null || mapList.isEmpty()) ? null : mapList.get(0);
        if (order == null) {
            throw new KDBizException(ResManager.loadKDString("订单不能为空", "SaleOrderItemOperationAction_0", "bos-ext-occ"));
        }
        // If the order has no "id" key, getLong yields null and that null is passed on to the
        // service.
        Long orderId = order.getLong("id");
        return (List<SaleOrderItemListVO>) OccExtServiceHelper.oeoms("SaleOrderItemOperationService", "getItemListByOid", new Object[]{orderId});
    }

    /**
     * 从OperationInfoDTO中获取订单数据
     */
    public List<JSONObject> getOrdersData(OperationInfoDTO operationInfoDTO) {
        // Serializing getData() and parsing it back normalises whatever type it holds into a
        // JSONObject, so the "orders" entry can be read by key.
        JSONObject data = JSON.parseObject(JSON.toJSONString(operationInfoDTO.getData()));
        // A missing "orders" key serializes to the text null, which parses to a null list.
        // getItemListByOid then rejects that null as an empty order.
        return JSON.parseArray(JSON.toJSONString(data.get("orders")), JSONObject.class);
    }

    /**
     * 商品批量操作
     */
    public ActionResult commodityFunction(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The request type is String, so the lambda receives the raw request JSON and forwards it
        // unparsed.
        return actionHandler(String.class, (requestJson) -> OccExtServiceHelper.oeoms("SaleOrderItemOperationService","doItemOperation", new Object[]{requestJson}), request, response);
    }

    /**
     * 商品列表
     */
    public ActionResult itemList(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The service method takes no arguments, which is why an empty argument array is passed
        // and the request itself is ignored.
        return actionHandler(() -> OccExtServiceHelper.oeoms("SaleOrderItemService","itemList", new Object[0]), response);
    }

    /**
     * 货主
     */
    public ActionResult ownerList(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return actionHandler(String.class, (requestJson) -> OccExtServiceHelper.oeoms("SaleOrderItemService","ownerList", new Object[]{requestJson}), request, response);
    }

    /**
     * 根据条件查询商品
     */
    public ActionResult queryItemBySearch(HttpServletRequest request, HttpServletResponse response) throws IOException{
        // Unlike ownerList, the search criteria arrive as an ItemSearchVO rather than a raw
        // string.
        return actionHandler(ItemSearchVO.class, (requestJson) -> OccExtServiceHelper.oeoms("SaleOrderItemService","queryItemBySearch", new Object[]{requestJson}), request, response);
    }

    /**
     * 根据商品id查询库存可用量信息
     */
    public ActionResult queryStockInfoBySkuId(HttpServletRequest request, HttpServletResponse response)throws IOException{
        // This overload also takes the key "sku". The lambda forwards the String value it receives
        // unchanged as the only service argument.
        return actionHandler(String.class, "sku",(sku) -> OccExtServiceHelper.oeoms("SaleOrderItemService","queryStockInfoBySkuId", new Object[]{sku}), request, response);
    }
}
