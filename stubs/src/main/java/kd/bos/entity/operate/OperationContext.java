// Stand-in for the host platform: what an operation runs on (its entity and key).
package kd.bos.entity.operate;

public class OperationContext {
    private String entityTypeId;
    private String operationKey;

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }
}
