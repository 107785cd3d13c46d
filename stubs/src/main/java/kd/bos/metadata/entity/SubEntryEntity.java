// Stand-in for the host platform: a subentry of a design.
package kd.bos.metadata.entity;

public class SubEntryEntity extends EntryEntity {
}
