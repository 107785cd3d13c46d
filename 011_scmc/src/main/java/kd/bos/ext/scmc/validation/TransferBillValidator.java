package kd.bos.ext.scmc.validation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Checks the bills of a VMI transfer operation with the purchase app's VMI service; each bill the service
 * names with a message is refused with that message.
 */
public class TransferBillValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] entities = this.getDataEntities();
        if (entities.length == 0) {
            return;
        }
        List<Object> ids = new ArrayList<>(entities.length);
        for (ExtendedDataEntity entity : entities) {
            ids.add(entity.getBillPkId());
        }
        @SuppressWarnings("unchecked")
        Map<Object, String> errors = (Map<Object, String>) DispatchServiceHelper.invokeBizService("scmc", "pm",
                "VMIService", serviceMethod(), this.getEntityKey(), this.getOperateKey(), ids);
        if (errors == null) {
            return;
        }
        for (ExtendedDataEntity entity : entities) {
            String message = errors.get(String.valueOf(entity.getBillPkId()));
            if (message != null) {
                this.addErrorMessage(entity, message);
            }
        }
    }

    /**
     * The VMI service's check of this operation.
     */
    protected String serviceMethod() {
        return "validateTransferBill";
    }
}
