// Stand-in for the host platform: the apps the host knows; an app's id is its number unless the scenario's "apps" section names another.
package kd.bos.entity;

import kd.bos.standin.Scenario;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String number) {
        String id = Scenario.section("apps").getString(number);
        return new AppInfo(number, id == null ? number : id);
    }

    /** An app's number and id. */
    public static class AppInfo {
        private final String number;
        private final String id;

        public AppInfo(String number, String id) {
            this.number = number;
            this.id = id;
        }

        public String getNumber() { return number; }
        public String getId() { return id; }
    }
}
