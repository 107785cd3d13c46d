// Stand-in for the host platform: the kind of metadata looked up by number.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form, Entity
}
