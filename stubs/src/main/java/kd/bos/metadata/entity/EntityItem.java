// Stand-in for the host platform: an item of an entity's design (the entity itself or an entry), with its id and key.
package kd.bos.metadata.entity;

public class EntityItem<T> {
    private String id;
    private String key;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
}
