package kd.bos.ext.fi.plugin.ArApConvert.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads a standard configuration value (ap_stdconfig: key, value); an absent key gives null.
 */
public class StdConfig {

    public static String get(String key) {
        DynamicObject row = QueryServiceHelper.queryOne("ap_stdconfig", "value", new QFilter[] {new QFilter("key", "=", key)});
        return row == null ? null : row.getString("value");
    }
}
