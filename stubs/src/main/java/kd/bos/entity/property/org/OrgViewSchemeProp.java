// Stand-in for the host platform: the org view scheme an org field is filtered by.
package kd.bos.entity.property.org;

public class OrgViewSchemeProp {
    private String number;

    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
}
