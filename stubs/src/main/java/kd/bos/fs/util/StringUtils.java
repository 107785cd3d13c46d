// Stand-in for the host platform: string checks of the file service.
package kd.bos.fs.util;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
