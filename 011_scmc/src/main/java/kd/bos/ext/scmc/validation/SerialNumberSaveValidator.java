package kd.bos.ext.scmc.validation;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Checks the serial numbers of the bills with the inventory app's serial-number service before they are
 * saved again, deleted, submitted or unaudited; each bill it names with a message is refused.
 */
public class SerialNumberSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] entities = this.getDataEntities();
        if (entities.length == 0) {
            return;
        }
        DynamicObject[] bills = new DynamicObject[entities.length];
        for (int i = 0; i < entities.length; i++) {
            bills[i] = entities[i].getDataEntity();
        }
        @SuppressWarnings("unchecked")
        Map<Object, String> errors = (Map<Object, String>) DispatchServiceHelper.invokeBizService("scmc", "im",
                "SerialNumberService", "validateSN", bills, this.getOperateKey());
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
}
