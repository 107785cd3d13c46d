// Stand-in for the host platform: an organisation field's property.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
    public OrgProp() {
        setBaseEntityId("bos_org");
    }
}
