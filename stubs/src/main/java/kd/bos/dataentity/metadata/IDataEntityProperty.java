// Stand-in for the host platform: a property of an entity type as callers see it.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    /** The name shown to the user (the scenario's "names", else the field's name). */
    kd.bos.dataentity.entity.LocaleString getDisplayName();

    IDataEntityType getParent();

    int getOrdinal();

    Class<?> getPropertyType();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);
    Object getValueFast(Object dataEntity);
    String getAlias();
    String getTableGroup();
    Object clone() throws CloneNotSupportedException;
}
