// Stand-in for the host platform: an org field's property (its org function and view scheme).
package kd.bos.entity.property;

import kd.bos.entity.property.org.OrgViewSchemeProp;

public class OrgProp extends BasedataProp {
    private String orgFunc;
    private OrgViewSchemeProp orgViewScheme;

    public String getOrgFunc() { return orgFunc; }
    public void setOrgFunc(String orgFunc) { this.orgFunc = orgFunc; }
    public OrgViewSchemeProp getOrgViewScheme() { return orgViewScheme; }
    public void setOrgViewScheme(OrgViewSchemeProp orgViewScheme) { this.orgViewScheme = orgViewScheme; }
}
