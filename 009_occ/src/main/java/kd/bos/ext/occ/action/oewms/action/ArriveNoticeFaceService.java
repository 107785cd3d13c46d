/*
 * Provides static helpers for arrival notices that call "ArriveNoticeService" through
 * OccExtServiceHelper.oewms. Service replies are JSONObjects with "status", "message" and "data"
 * keys. A status of "200" counts as success; otherwise the service message is thrown as a
 * KDBizException. Input is validated before any remote call. getWaitAsnBillQty skips the status
 * check and returns the whole reply.
 */
package kd.bos.ext.occ.action.oewms.action;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.occ.action.common.ActionResult;
import kd.bos.ext.occ.action.common.CodeMsg;
import kd.bos.ext.occ.action.oewms.entity.request.ScanBillNoVo;
import kd.bos.ext.occ.action.oewms.entity.vo.ConfirmReceiptVo;
import kd.bos.ext.occ.help.OccExtServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 到货通知单
 */
public class ArriveNoticeFaceService {
    /**
     * This logger is used only by queryArriveNoticeInfo's catch-all branch.
     */
    private static Log log = LogFactory.getLog(ArriveNoticeFaceService.class);
    /**
     * 获取待收货单据数量
     */
    public static ActionResult<JSONObject> getWaitAsnBillQty(){
        // The whole reply, status fields included, becomes the result data; its status is not
        // inspected.
        JSONObject jsonObject=(JSONObject)OccExtServiceHelper.oewms("ArriveNoticeService", "queryWaitAsnBillQty",new Object[0]);
        return ActionResult.success(CodeMsg.SUCCESS,jsonObject);
    }

    /**
     * 根据发货单号、物流单号获取基础详情信息
     */
    public static ActionResult<JSONObject> queryArriveNoticeInfo(ScanBillNoVo scanBillNoVo){
        // Validation sits inside the try block, so its KDBizException also passes through the
        // rethrow branch below.
        try {
            // A null VO or an empty scan number is rejected before any remote call is made.
            if (null == scanBillNoVo || StringUtils.isEmpty(scanBillNoVo.getScanbillno())) {
                throw new KDBizException(ResManager.loadKDString("扫描单号不能为空", "ArriveNoticeFaceService_0","bos-ext-occ"));
            }
            JSONObject jsonResp = (JSONObject) OccExtServiceHelper.oewms("ArriveNoticeService", "queryInfoByBillNo",new Object[]{scanBillNoVo.getScanbillno()});
            // Comparing status.toString() accepts both a numeric 200 and the string "200".
            if(!jsonResp.get("status").toString().equals("200")){
                throw new KDBizException(jsonResp.get("message").toString());
            }
            // Only the "data" part is returned to the caller.
            return ActionResult.success(CodeMsg.SUCCESS,jsonResp.getJSONObject("data"));
        }catch (KDBizException e){
            // Business exceptions, from validation or a non-200 status, are rethrown unchanged so
            // their messages reach the caller.
            throw e;
        }catch (Exception e){
            // Any other exception, such as a failed cast or a missing field, is logged together
            // with the serialized input and replaced by a generic localized failure.
            log.error(String.format("扫描单号异常,入参:%s,失败原因:%s", JSON.toJSONString(scanBillNoVo), e));
            throw new KDBizException(ResManager.loadKDString("扫描单号失败", "ArriveNoticeFaceService_1","bos-ext-occ"));
        }
    }

    /**
     * 更新收货数量信息 确认收货
     */
    public static ActionResult<Boolean> confirmReceipt(ConfirmReceiptVo confirmReceiptVo){
        // The checks run in order (null input, empty bill number, empty detail list), so the first
        // failing one decides the message.
        if(confirmReceiptVo==null){
            throw new KDBizException(ResManager.loadKDString("入参为空", "ArriveNoticeFaceService_2","bos-ext-occ"));
        }
        if(StringUtils.isEmpty(confirmReceiptVo.getScanbillno())){
            throw new KDBizException(ResManager.loadKDString("确认收货单号不能为空，请核实", "ArriveNoticeFaceService_3","bos-ext-occ"));
        }
        if(CollectionUtils.isEmpty(confirmReceiptVo.getDetail())){
            throw new KDBizException(ResManager.loadKDString("确认收货收货明细不能为空，请核实", "ArriveNoticeFaceService_4","bos-ext-occ"));
        }

        // The scanned quantities must sum above zero. For example, details scanned as 2 and 0 sum
        // to 2 and pass, while 0 and 0 sum to 0 and are rejected.
        double sum = confirmReceiptVo.getDetail().stream().mapToDouble(c -> c.getScannedqty()).sum();
        if(sum<=0){
            throw new KDBizException(ResManager.loadKDString("请扫描商品后再确认收货", "ArriveNoticeFaceService_5","bos-ext-occ"));
        }
        //调用服务确认收货
        JSONObject respObj = (JSONObject) OccExtServiceHelper.oewms("ArriveNoticeService", "confirmReceipt", new Object[]{JSON.toJSONString(confirmReceiptVo)});
        if(respObj.get("status").toString().equals("200")){
            // On success the reply's "data" is read as a Boolean. Any failure from here
            // propagates, because this method has no try/catch.
            return ActionResult.success(ResManager.loadKDString("确认收货成功", "ArriveNoticeFaceService_6","bos-ext-occ"), respObj.getBoolean("data"));
        }else{
            throw new KDBizException(respObj.get("message").toString());
        }
    }
}
