/*
 * Checks the bills of an operation against credit in one service call. The bills of all validated
 * rows go together to the ccm CreditService's checkCredit with the entity and operation keys. Each
 * message in the reply is reported against the row whose bill it names.
 */
package kd.bos.ext.scmc.creditcontrol.operation.validation;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * The credit check of an operation: the credit service checks the bills against their credit archives;
 * each bill it names with a message is refused.
 */
public class CheckCreditValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] entities = this.getDataEntities();
        // With no rows, the service is not called.
        if (entities.length == 0) {
            return;
        }
        DynamicObject[] bills = new DynamicObject[entities.length];
        for (int i = 0; i < entities.length; i++) {
            bills[i] = entities[i].getDataEntity();
        }
        @SuppressWarnings("unchecked")
        Map<Object, String> errors = (Map<Object, String>) DispatchServiceHelper.invokeBizService("scmc", "ccm",
                "CreditService", "checkCredit", this.getEntityKey(), this.getOperateKey(), bills);
        if (errors == null) {
            return;
        }
        for (ExtendedDataEntity entity : entities) {
            // The reply is keyed by the bill pk as a string, so a pk of 42 is looked up as "42".
            String message = errors.get(String.valueOf(entity.getBillPkId()));
            if (message != null) {
                this.addErrorMessage(entity, message);
            }
        }
    }
}
