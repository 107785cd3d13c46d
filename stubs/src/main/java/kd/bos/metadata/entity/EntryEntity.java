// Stand-in for the host platform: an entry of a design.
package kd.bos.metadata.entity;

public class EntryEntity extends Entity<Object, Object> {
}
