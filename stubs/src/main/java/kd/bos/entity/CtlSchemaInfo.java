// Stand-in for the host platform: names a custom control's client schema (isv, module, schema id and name).
package kd.bos.entity;

public class CtlSchemaInfo {
    private String isvId;
    private String moduleId;
    private String schemaId;
    private String schemaName;

    public String getIsvId() { return isvId; }
    public void setIsvId(String isvId) { this.isvId = isvId; }
    public String getModuleId() { return moduleId; }
    public void setModuleId(String moduleId) { this.moduleId = moduleId; }
    public String getSchemaId() { return schemaId; }
    public void setSchemaId(String schemaId) { this.schemaId = schemaId; }
    public String getSchemaName() { return schemaName; }
    public void setSchemaName(String schemaName) { this.schemaName = schemaName; }
}
