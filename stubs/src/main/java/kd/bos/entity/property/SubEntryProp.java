// Stand-in for the host platform: a subentry's property: the rows under one entry row.
package kd.bos.entity.property;

public class SubEntryProp extends EntryProp {
    public SubEntryProp() {
    }
}
