package kd.bos.ext.hr.ruleengine.utils;

/**
 * Formats the keys that the rule controls exchange with the client.
 */
public class FormatUtil {

    /** The action id of a close callback: its parts joined by ".", which the callback splits on. */
    public static String getActionId(String... parts) {
        return String.join(".", parts);
    }

    /** The parameter key of a target, told apart from the scene's parameters. */
    public static String getTargetMapKey(String targetId) {
        return "target_" + targetId;
    }
}
