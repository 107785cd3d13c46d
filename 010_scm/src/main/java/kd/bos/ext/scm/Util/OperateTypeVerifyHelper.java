package kd.bos.ext.scm.Util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Decides whether an operation type runs the receipt quantity checks. The checks guard quantities
 * being recorded or confirmed, so they run on save, submit and audit; operations that take a bill
 * back (unsubmit, unaudit, delete) or do not change it are not checked.
 */
public final class OperateTypeVerifyHelper {

	private static final Set<String> VERIFY_OPERATE_TYPES = Collections
			.unmodifiableSet(new HashSet<>(Arrays.asList("save", "submit", "audit")));

	private OperateTypeVerifyHelper() {
	}

	/**
	 * @param entityNumber the bill's entity number (every entity uses the same operation types)
	 * @param operateType the operation type, e.g. "save"
	 */
	public static boolean verifyOperateTypeCanExecute(String entityNumber, String operateType) {
		return operateType != null && VERIFY_OPERATE_TYPES.contains(operateType);
	}
}
