// Stand-in for the host platform: the stored design of an entity.
package kd.bos.metadata.entity;

public class DesignEntityMeta {
}
