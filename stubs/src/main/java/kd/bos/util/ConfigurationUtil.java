// Stand-in for the host platform: system settings, from the JVM's properties.
package kd.bos.util;

public class ConfigurationUtil {

    public static int getInteger(String key, int defaultValue) {
        return Integer.getInteger(key, defaultValue);
    }
}
