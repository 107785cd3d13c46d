// Stand-in for the host platform: resource texts give their default text, formatted with the arguments.
package kd.bos.dataentity.resource;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;

public class ResManager {
    public static String getLanguage() {
        String lang = RequestContext.get().getLang();
        return lang == null ? "zh_CN" : lang;
    }

    public static LocaleString getLocaleString(String text, String id, String module) {
        return new LocaleString(text);
    }

    public static String loadKDString(String text, String id, String module, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return text.matches("(?s).*\\{\\d+\\}.*") ? indexed(text, args) : String.format(text, args);
    }

    /** Texts written with {0}, {1}, ... get the argument of that index, as plain text. */
    private static String indexed(String text, Object[] args) {
        StringBuffer sb = new StringBuffer();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\{(\\d+)\\}").matcher(text);
        while (m.find()) {
            int i = Integer.parseInt(m.group(1));
            m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(i < args.length ? String.valueOf(args[i]) : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
