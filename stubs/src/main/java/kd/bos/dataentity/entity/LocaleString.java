// Stand-in for the host platform: a text with one value per language; the current language is the scenario's (default zh_CN).
package kd.bos.dataentity.entity;


import kd.bos.standin.Scenario;

public class LocaleString extends OrmLocaleValue {
    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String lang, String value) {
        put(lang, value);
    }

    public static String currentLang() {
        String lang = Scenario.section("context").getString("lang");
        return lang == null || lang.isEmpty() ? "zh_CN" : lang;
    }

    @Override
    public String getLocaleValue() {
        String v = get(currentLang());
        if (v == null) {
            v = get("zh_CN");
        }
        if (v == null) {
            for (String s : values()) {
                if (s != null) {
                    return s;
                }
            }
        }
        return v;
    }

    @Override
    public void setLocaleValue(String value) {
        put(currentLang(), value);
    }

    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    public void setLocaleValue_zh_CN(String value) {
        put("zh_CN", value);
    }

    public String getLocaleValue_en() {
        return get("en");
    }

    public void setLocaleValue_en(String value) {
        put("en", value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }

    /** The text of the default language. */
    public String getDefaultItem() {
        return getLocaleValue();
    }

    /** The texts of a map of language to text. */
    public static LocaleString fromMap(java.util.Map<String, String> map) {
        LocaleString s = new LocaleString();
        if (map != null) {
            s.putAll(map);
        }
        return s;
    }
}
