package kd.bos.ext.scm.Util;

import kd.bos.context.RequestContext;

/**
 * Language helpers for the scm parameter editors.
 */
public final class LanguageUtil {

	private LanguageUtil() {
	}

	/**
	 * The language id the current user works in, e.g. "zh_CN".
	 */
	public static String getDevLocalId() {
		return String.valueOf(RequestContext.get().getLang());
	}
}
