// Stand-in for the host platform: an entity's design, built from the scenario's entity type (fields, entries and their fields).
package kd.bos.metadata.entity;

import kd.bos.dataentity.entity.LocaleString;

public class EntityMetadata {
    private String id;
    private String key;
    private LocaleString name;
    private final MainEntity rootEntity = new MainEntity();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public MainEntity getRootEntity() { return rootEntity; }
}
