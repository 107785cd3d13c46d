// Stand-in for the host platform: apps are the rows of bos_devportal_bizapp in the scenario's data (id = the row's id); unknown gives null.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataStore;

public class AppMetadataCache {
    public static AppInfo getAppInfoByNumber(String number) {
        if (number == null || !DataStore.hasType("bos_devportal_bizapp")) {
            return null;
        }
        for (DynamicObject app : DataStore.find("bos_devportal_bizapp", new QFilter[] {new QFilter("number", "=", number)}, null)) {
            return new AppInfo(String.valueOf(app.getPkValue()), number);
        }
        return null;
    }

    public static AppInfo getAppInfo(String number) {
        return getAppInfoByNumber(number);
    }
}
