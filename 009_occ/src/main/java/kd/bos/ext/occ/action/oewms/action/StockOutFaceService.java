/*
 * Provides stock-out scanning and confirmation helpers over "WmsStockOutOrderService" through
 * OccExtServiceHelper.oewms. The two scan methods call the same service method and differ only in
 * the boolean flag: false for an ordinary scan, true for a review scan. Scan methods throw the
 * service message as a KDBizException when the status is not "200". The two confirm methods
 * instead return ActionResult.fail with that message. All four still throw on invalid input.
 */
package kd.bos.ext.occ.action.oewms.action;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.occ.action.common.ActionResult;
import kd.bos.ext.occ.action.oewms.entity.request.ConfirmVo;
import kd.bos.ext.occ.action.oewms.entity.request.ScanBillNoVo;
import kd.bos.ext.occ.action.oewms.entity.vo.ConfirmReceiptVo;
import kd.bos.ext.occ.help.OccExtServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class StockOutFaceService {
    private Log log = LogFactory.getLog(StockOutFaceService.class);

    /**
     * 获取出库信息
     */
    public static JSONObject scanStockOutBillOrExpressNo(ScanBillNoVo vo) {
        if (null == vo || StringUtils.isEmpty(vo.getScanbillno())) {
            throw new KDBizException(ResManager.loadKDString("请输入扫描出库单号/物流单号", "StockOutFaceService_0","bos-ext-occ"));
        }
        // The false flag marks an ordinary outbound scan; reviewStockOutBillOrExpressNo sends true
        // for the same lookup.
        JSONObject response = (JSONObject)OccExtServiceHelper.oewms("WmsStockOutOrderService", "scanStockOutBillOrExpressNo",new Object[]{vo.getScanbillno(),false});
        if(response.get("status").toString().equals("200")){
            return response.getJSONObject("data");
        }else{
            throw new KDBizException(response.get("message").toString());
        }
    }

    /**
     * 获取出库信息 - 复核扫描
     */
    public static JSONObject reviewStockOutBillOrExpressNo(ScanBillNoVo vo) {
        if (null == vo || StringUtils.isEmpty(vo.getScanbillno())) {
            throw new KDBizException(ResManager.loadKDString("请输入扫描出库单号/物流单号", "StockOutFaceService_0","bos-ext-occ"));
        }
        // The true flag selects review-scan handling in the same service method.
        JSONObject response = (JSONObject)OccExtServiceHelper.oewms("WmsStockOutOrderService", "scanStockOutBillOrExpressNo",new Object[]{vo.getScanbillno(),true});
        if(response.get("status").toString().equals("200")){
            return response.getJSONObject("data");
        }else{
            throw new KDBizException(response.get("message").toString());
        }
    }

    /**
     * 确认出库
     */
    public static ActionResult<String> confirmStockOut(ConfirmVo vo) {
        // A null id or zero is rejected. compareTo compares the boxed Long by value; a negative id
        // passes.
        if(vo==null || vo.getId()==null || vo.getId().compareTo(0L)==0){
            throw new KDBizException(ResManager.loadKDString("确认出库参数不能为空", "StockOutFaceService_1","bos-ext-occ"));
        }
        // The service takes a list of ids, so the single id is wrapped in a one-element list.
        List<Long> ids = new ArrayList<>();
        ids.add(vo.getId());
        JSONObject resultVo = (JSONObject)OccExtServiceHelper.oewms("WmsStockOutOrderService", "confirmStockOut",new Object[]{ids});
        if(resultVo.get("status").toString().equals("200")){
            // Success carries null data. A non-200 reply becomes a fail result instead of an
            // exception.
            return ActionResult.success(ResManager.loadKDString("确认出库成功", "StockOutFaceService_2","bos-ext-occ"),null);
        }else{
            return ActionResult.fail(resultVo.get("message").toString(),null);
        }
    }

    /**
     * 复核扫描 - 确定复核
     */
    public static ActionResult<String> confirmStockOutReview(ConfirmReceiptVo vo) {
        // This uses the same id rule as confirmStockOut, applied to a ConfirmReceiptVo.
        if(vo==null || vo.getId()==null || vo.getId().compareTo(0L)==0){
            throw new KDBizException(ResManager.loadKDString("确认复核单据主键不能为空", "StockOutFaceService_3","bos-ext-occ"));
        }
        // Details must be non-empty, but unlike ArriveNoticeFaceService.confirmReceipt no
        // scanned-quantity sum is checked.
        if(CollectionUtils.isEmpty(vo.getDetail())){
            throw new KDBizException(ResManager.loadKDString("确认复核扫描明细不能为空", "StockOutFaceService_4","bos-ext-occ"));
        }
        // The VO is passed as an object, not serialized to JSON.
        JSONObject resultVo = (JSONObject)OccExtServiceHelper.oewms("WmsStockOutOrderService", "confirmStockOutReview",new Object[]{vo});
        if(resultVo.get("status").toString().equals("200")){
            // Success and failure both carry an empty string as data, not null as in
            // confirmStockOut.
            return ActionResult.success(ResManager.loadKDString("确认复核成功", "StockOutFaceService_5","bos-ext-occ"),"");
        }else{
            return ActionResult.fail(resultVo.get("message").toString(),"");
        }
    }
}
