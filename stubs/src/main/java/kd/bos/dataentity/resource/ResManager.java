// Stand-in for the host platform: resource texts give their default text, formatted with the arguments.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String id, String module, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
