// Stand-in for the host platform: the link entry's property (the rows that record a bill's source).
package kd.bos.entity.property;

public class LinkEntryProp extends EntryProp {
}
