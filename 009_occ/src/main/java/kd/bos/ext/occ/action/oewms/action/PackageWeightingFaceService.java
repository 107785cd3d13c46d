/*
 * Supports package weighing by verifying a stock-out or logistics bill number, updating a
 * package's weight, and reading the weight threshold for automatic completion. Each method calls
 * "WmsStockOutOrderService" through OccExtServiceHelper.oewms. It compares the reply's status with
 * SUCCESS_STATUS and throws the reply's message as a KDBizException on mismatch. Otherwise it
 * returns only the reply's "data" object.
 */
package kd.bos.ext.occ.action.oewms.action;

import com.alibaba.fastjson.JSONObject;

import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.occ.action.oewms.entity.request.PackageWeightUpdateVo;
import kd.bos.ext.occ.action.oewms.entity.request.ScanBillNoVo;
import kd.bos.ext.occ.help.OccExtServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @description: 包裹称重接口service
 */
public class PackageWeightingFaceService {

    /**
     * Compared with status.toString(), so a numeric 200 and the string "200" both match.
     */
    private static final String SUCCESS_STATUS = "200";

    /**
     * 校验出库单号/物流单号是否正确
     *
     * @Param: scanBillNoVo
     * @return: {@link JSONObject}
     */
    public static JSONObject verifyStockOutBillNo(ScanBillNoVo scanBillNoVo) {
        // A null VO or an empty number is rejected before the remote call.
        if (scanBillNoVo == null || StringUtils.isEmpty(scanBillNoVo.getScanbillno())) {
            throw new KDBizException(ResManager.loadKDString("请输入出库单号或物流单号","PackageWeightingFaceService_0","bos-ext-occ"));
        }
        String billNo = scanBillNoVo.getScanbillno();
        // 验证出库单号/物流单号是否正确
        JSONObject response = (JSONObject)OccExtServiceHelper.oewms("WmsStockOutOrderService", "packageWeightVerifyStockOutBillNo", new Object[]{billNo});
        // toString() runs before Objects.equals, so a reply without "status" fails there rather
        // than being treated as a mismatch.
        if (!Objects.equals(response.get("status").toString(), SUCCESS_STATUS)) {
            throw new KDBizException(response.get("message").toString());
        }
        return response.getJSONObject("data");
    }

    /**
     * 更新包裹重量
     *
     * @return: {@link JSONObject}
     */
    public static JSONObject updatePackageWeight(PackageWeightUpdateVo packageWeightUpdateVo) {
        Double packageWeight = packageWeightUpdateVo.getPackageWeight();
        // A null weight or zero is rejected, and 0.0 also counts as zero after unboxing. For
        // example, 1.5 passes, and so does a negative value.
        if (packageWeight == null || packageWeight == 0) {
            throw new KDBizException(ResManager.loadKDString("请输入包裹重量","PackageWeightingFaceService_1","bos-ext-occ"));
        }
        // 更新包裹重量
        JSONObject response = (JSONObject)OccExtServiceHelper.oewms("WmsStockOutOrderService", "updatePackageWeight", new Object[]{packageWeightUpdateVo.getScanbillno(),packageWeight});
        if (!Objects.equals(response.get("status").toString(), SUCCESS_STATUS)) {
            throw new KDBizException(response.get("message").toString());
        }
        return response.getJSONObject("data");
    }

    /**
     * 获取系统包装的重量自动完成称重的重量阈值
     *
     * @return: {@link JSONObject}
     */
    public static JSONObject getAutoFinishWeight() {
        // 获取系统包装的重量自动完成称重的重量阈值
        JSONObject response = (JSONObject)OccExtServiceHelper.oewms("WmsStockOutOrderService", "getAutoFinishWeight", new Object[0]);
        if (!Objects.equals(response.get("status").toString(), SUCCESS_STATUS)) {
            throw new KDBizException(response.get("message").toString());
        }
        return response.getJSONObject("data");
    }
}
