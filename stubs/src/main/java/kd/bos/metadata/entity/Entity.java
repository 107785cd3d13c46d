// Stand-in for the host platform: an entity of a design (the root or an entry).
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class Entity<T, E> extends EntityItem<T> {
    private final List<EntityItem<?>> items = new ArrayList<>();

    /** The entity's own items: its fields and entries. */
    public List<EntityItem<?>> getItems() { return items; }
}
