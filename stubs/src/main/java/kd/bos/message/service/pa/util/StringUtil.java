// Stand-in for the host platform: text test used by parameter editors.
package kd.bos.message.service.pa.util;

public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
