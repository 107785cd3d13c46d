/*
 * Turns deleted voucher ids into a map from each id to a null bill number and hands it to
 * DapVoucherUtil.dapWriteBack with the Delete operation; a null or empty list does nothing, and
 * duplicate ids collapse into one key.
 */
package kd.bos.ext.fi.ai;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 凭证操作后的后续处理
 */
public class VoucherOperateionSubsequentProcess {

    /**
     * 凭证删除后：把删除反写到凭证的来源单据（单据回到待生成状态，回写插件收到删除）
     */
    public static void deleteVoucherSSP(List<Long> voucherIds) {
        if (voucherIds == null || voucherIds.isEmpty()) {
            return;
        }
        Map<Long, String> vchID2BillNo = new HashMap<>(voucherIds.size());
        for (Long voucherId : voucherIds) {
            vchID2BillNo.put(voucherId, null);
        }
        DapVoucherUtil.dapWriteBack(VoucherOperation.Delete, vchID2BillNo);
    }
}
