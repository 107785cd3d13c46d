// Stand-in for the host platform: what a validator runs in (the operation's entity).
package kd.bos.entity.validate;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class ValidateContext {
    private final String entityNumber;
    private String operateName;
    private final ValidateResultCollection validateResults = new ValidateResultCollection();

    public ValidateContext(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public ValidateResultCollection getValidateResults() {
        return validateResults;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public MainEntityType getBillEntityType() {
        return EntityMetadataCache.getDataEntityType(entityNumber);
    }

    /** The operation's name (its key when the scenario names none). */
    public String getOperateName() {
        return operateName;
    }

    public void setOperateName(String operateName) {
        this.operateName = operateName;
    }
}
