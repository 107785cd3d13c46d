package kd.bos.ext.hr.es.api.common.util;

import java.util.Locale;

public class EsCommonUtils {

    /**
     * The index of a query entity: the prefix and the entity name joined by "_", lower-cased as
     * index names must be.
     */
    public static String getIndexName(String prefix, String name) {
        return (prefix + "_" + name).toLowerCase(Locale.ROOT);
    }
}
