// Stand-in for the host platform: the row type of a bill's link entry (the source rows of an entry row).
package kd.bos.entity;

public class LinkEntryType extends EntryType {
    public LinkEntryType() {
    }

    public LinkEntryType(String name) {
        super(name);
    }
}
