// Stand-in for the host platform: the row type of an entry (or subentry).
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IEntryType;

public class EntryType extends EntityType implements IEntryType {
    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }

    /** A field of this entry or of its subentries. */
    public IDataEntityProperty findProperty(String name) {
        return MainEntityType.find(this, name);
    }
}
