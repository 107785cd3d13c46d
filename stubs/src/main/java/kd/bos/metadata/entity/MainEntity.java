// Stand-in for the host platform: the root entity of a design.
package kd.bos.metadata.entity;

public class MainEntity extends Entity<Object, Object> {
}
