// Stand-in for the host platform: the current language, from the scenario's context ("lang", zh_CN by default).
package kd.bos.lang;

import kd.bos.standin.Scenario;

public enum Lang {
    zh_CN, zh_TW, en_US;

    public static Lang get() {
        String lang = Scenario.section("context").getString("lang");
        return lang == null ? zh_CN : Lang.valueOf(lang);
    }
}
