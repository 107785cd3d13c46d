/*
 * Checks whether the selected bills could produce vouchers by running the generatevoucher
 * operation on them as a dry run. Each bill that fails is reported as an error of the current
 * operation. The preBuild variable marks the nested run and also makes this validator return at
 * once inside it.
 */
package kd.bos.ext.fi.validate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class CanBuildVoucherValidator extends AbstractValidator {
    @Override
    public void validate() {
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        // The nested operation below sets preBuild, so this return stops the check from starting
        // itself again if it runs within that operation.
        if (getOption().containsVariable("preBuild")) {
            return;
        }

        Set<Long> idSet = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            idSet.add(dataEntity.getDataEntity().getLong("id"));
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("preBuild", "preBuild");
        option.setVariableValue("ignorebillstatus", "true");
        OperationResult result =
            OperationServiceHelper.executeOperate("generatevoucher", this.getEntityKey(), idSet.toArray(new Object[0]),
                option);
        // Errors are keyed by bill id, so when one bill has several messages the last one wins. In
        // each message the generate-voucher wording is swapped for pre-generate wording.
        List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
        Map<Long, String> idAndErrormsg = new HashMap<>(errors.size());
        for (IOperateInfo info : errors) {
            idAndErrormsg.put((Long)info.getPkValue(), info.getMessage().replace(
                ResManager.loadKDString("生成凭证", "CanBuildVoucherValidator_0", "bos-ext-fi", new Object[0]),
                ResManager.loadKDString("预生成凭证", "CanBuildVoucherValidator_1", "bos-ext-fi", new Object[0])));
        }

        String operationName = getOperationName();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long id = dataEntity.getDataEntity().getLong("id");
            // Only bills with a recorded failure get a message, which puts the failure text before
            // the operation name.
            if (idAndErrormsg.containsKey(id)) {
                addMessage(dataEntity,
                    ResManager.loadKDString("%1$s不能%2$s。", "CanBuildVoucherValidator_2", "bos-ext-fi", new Object[] {
                        idAndErrormsg.get(id), operationName}),
                    ErrorLevel.Error);
            }
        }
    }
}
