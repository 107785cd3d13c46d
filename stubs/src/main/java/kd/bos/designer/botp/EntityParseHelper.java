// Stand-in for the host platform: a property's full caption (its entries' display names, then its own, joined by dots).
package kd.bos.designer.botp;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;

public class EntityParseHelper {
    public static String buildPropFullCaption(MainEntityType type, String fieldId) {
        String[] parts = fieldId.split("\\.");
        IDataEntityProperty p = type.findProperty(parts[parts.length - 1]);
        if (p == null) {
            return fieldId;
        }
        String caption = p.getDisplayName().getLocaleValue();
        for (IDataEntityType t = p.getParent(); t != null && t != type; t = t.getParent()) {
            caption = t.getDisplayName().getLocaleValue() + "." + caption;
        }
        return caption;
    }
}
