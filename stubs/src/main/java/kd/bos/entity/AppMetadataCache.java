// Stand-in for the host platform: the apps the host knows: by number, the rows of bos_devportal_bizapp in the scenario's data (id = the row's id; unknown gives null); getAppInfo gives an app whose id is its number unless the scenario's "apps" section names another.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataStore;
import kd.bos.standin.Scenario;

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
        String id = Scenario.section("apps").getString(number);
        return new AppInfo(id == null ? number : id, number);
    }

    /** The number of the app with this id (a bos_devportal_bizapp row, else the "apps" section); unknown: the id itself. */
    public static String getAppNumberById(String id) {
        if (id != null && DataStore.hasType("bos_devportal_bizapp")) {
            DynamicObject app = DataStore.find("bos_devportal_bizapp", id);
            if (app != null) {
                return app.getString("number");
            }
        }
        for (String number : Scenario.section("apps").keySet()) {
            if (Scenario.section("apps").getString(number).equals(id)) {
                return number;
            }
        }
        return id;
    }
}
