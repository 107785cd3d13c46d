// Stand-in for the host platform: one entry of the operation log (bean).
package kd.bos.log.api;

public class AppLogInfo {
    private String bizObjID;
    private String opName;
    private String opDescription;
    private Long orgID;

    public String getBizObjID() { return bizObjID; }
    public void setBizObjID(String bizObjID) { this.bizObjID = bizObjID; }
    public String getOpName() { return opName; }
    public void setOpName(String opName) { this.opName = opName; }
    public String getOpDescription() { return opDescription; }
    public void setOpDescription(String opDescription) { this.opDescription = opDescription; }
    public Long getOrgID() { return orgID; }
    public void setOrgID(Long orgID) { this.orgID = orgID; }

    @Override
    public String toString() {
        return bizObjID + " " + opName + " org " + orgID + ": " + opDescription;
    }
}
