// Stand-in for the host platform: before the operation's transaction; a plug-in may cancel it.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeforeOperationArgs extends OperationArgs {
    private boolean cancel;
    private String cancelMessage;

    public BeforeOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }

    /** The bills the operation goes on with, as extended data entities. */
    public java.util.List<kd.bos.entity.ExtendedDataEntity> getValidExtDataEntities() {
        java.util.List<kd.bos.entity.ExtendedDataEntity> list = new java.util.ArrayList<>();
        DynamicObject[] data = getDataEntities();
        for (int i = 0; i < data.length; i++) {
            list.add(new kd.bos.entity.ExtendedDataEntity(data[i], i, 0, data[i].getPkValue()));
        }
        return list;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
