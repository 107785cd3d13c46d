// Stand-in for the host platform: an entity type as callers see it.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    DataEntityPropertyCollection getProperties();

    String getDBRouteKey();

    IDataEntityType getParent();

    Object createInstance();

    LocaleString getDisplayName();
    Object clone() throws CloneNotSupportedException;
}
