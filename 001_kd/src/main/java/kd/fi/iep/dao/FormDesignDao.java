package kd.fi.iep.dao;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class FormDesignDao {

    /**
     * The display name of a form, or its number when the form has no name.
     */
    public static String getFormName(String formNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(formNumber);
        if (type == null || type.getDisplayName() == null || type.getDisplayName().getLocaleValue() == null) {
            return formNumber;
        }
        return type.getDisplayName().getLocaleValue();
    }
}
