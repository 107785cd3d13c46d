// Stand-in for the host platform: a base-data field's property that refers to an organisation.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
}
