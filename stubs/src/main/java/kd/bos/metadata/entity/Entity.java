// Stand-in for the host platform: an entity of a design (the root or an entry).
package kd.bos.metadata.entity;

public class Entity<T, E> extends EntityItem<T> {
}
