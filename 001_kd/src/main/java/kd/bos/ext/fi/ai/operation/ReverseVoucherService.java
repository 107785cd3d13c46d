/*
 * Reverses vouchers for bills in three steps after the base operation has accepted them. The ids
 * that succeeded there are checked by the remote IReverseValidateService; those that fail are not
 * reversed. The rest go to IReverseVoucherService.reverseVoucher with the chosen book date option.
 * A non-empty error text from that call becomes one error entry per bill. Otherwise,
 * ReverseVoucherUtil builds the success result using a mark time one second before now.
 */
package kd.bos.ext.fi.ai.operation;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.ai.ReverseVoucherUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 冲销凭证服务
 */
public class ReverseVoucherService extends EntityOperateService {

    private static final Log logger = LogFactory.getLog(ReverseVoucherService.class);

    @Override
    protected void executeOperate(DynamicObject[] dynamics) {

    }

    @Override protected void preparePropertys(List<String> fieldKeys) {
        if ("ai_event".equals(getBillEntityType().getName())) {
            // Event bills keep their bill number in the "number" field, so it is loaded along with
            // the other field keys.
            fieldKeys.add("number");
        }
        super.preparePropertys(fieldKeys);
    }

    @Override
    public OperationResult excute(Object[] ids) throws Exception {
        OperationResult result = super.excute(ids);

        //只有成功id不为空才走以下逻辑
        if (result.getSuccessPkIds().isEmpty()) {
            logger.info(" ReverseVoucherService getSuccessPkIds() isEmpty");
            return result;
        }

        // The book date option is passed on to the reversal service as it is, without parsing.
        String paramStr = getOption().getVariableValue("ai_selectbookdate");
        // Built only from the ids that the base operation accepted.
        Set<Long> idSet = new HashSet<>(ids.length);
        for (Object id : result.getSuccessPkIds()) {
            idSet.add(Long.parseLong(id.toString()));
        }
        // 获取校验错误的单据信息
        Set<Long> failIdSet = (Set<Long>)DispatchServiceHelper
                .invokeBizService("fi", "ai", "IReverseValidateService", "validateReverseCondition",
                        new Object[] { getOperationContext().getEntityTypeId(), idSet });
        // 已经校验失败的单据就不进行实际的冲销操作
        Set<Long> residueBillIds = new HashSet<>(idSet);
        residueBillIds.removeAll(failIdSet);

        //记录生成凭证的标记时间
        Date start = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(start);
        // Moves the mark time back one second, so 10:00:05 becomes 10:00:04.
        calendar.set(Calendar.SECOND, calendar.get(Calendar.SECOND) - 1);
        //全部单据校验失败
        if (residueBillIds.isEmpty()) {
            // When every accepted id failed validation, the result is built from the failed ids
            // and no reversal is called.
            ReverseVoucherUtil.buildOperateResult(result, failIdSet, calendar.getTime());
            return result;
        }

        long superStart = System.currentTimeMillis();
        logger.info("ReverseVoucherService start...{}:", residueBillIds);
        String errorMsg = (String) DispatchServiceHelper
                .invokeBizService("fi", "ai", "IReverseVoucherService", "reverseVoucher",
                        new Object[] { getOperationContext().getEntityTypeId(), residueBillIds, paramStr });
        logger.info("ReverseVoucherService end...{}:{}", errorMsg, (System.currentTimeMillis() - superStart));
        // The service returns one text for the whole batch, so each remaining id gets the same
        // message, even if only some of them failed.
        if (StringUtils.isNotEmpty(errorMsg)) {
            for (Object pkId : residueBillIds) {
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setLevel(ErrorLevel.Error);
                errorInfo.setMessage(errorMsg);
                errorInfo.setPkValue(pkId);
                errorInfo.setTitle(ResManager.loadKDString("冲销凭证", "ReverseVoucherService_0", "bos-ext-fi", new Object[0]));
                result.addErrorInfo(errorInfo);
            }
        } else {
            // On success every id accepted by the base operation is passed, not only the reversed ones.
            ReverseVoucherUtil.buildOperateResult(result, idSet, calendar.getTime());
        }
        return result;
    }
}
