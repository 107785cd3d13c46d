// Stand-in for the host platform: the current language.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, en_US;

    public static Lang get() {
        return "en_US".equals(RequestContext.get().getLang()) ? en_US : zh_CN;
    }
}
