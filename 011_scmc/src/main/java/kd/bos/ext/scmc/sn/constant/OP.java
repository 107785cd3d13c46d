/*
 * String keys of operations, grouped into basic bill operations and entry-level ones such as push,
 * close and change. Each value is the lowercase key exactly as written, with no prefix or
 * namespace, so any code matching an operation key against these constants must use the identical
 * string. The class holds only public static final String constants.
 */
package kd.bos.ext.scmc.sn.constant;

public class OP {

	/**
	 * 基础操作
	 */
	public static final String OP_NEW = "new";
	public static final String OP_MODIFY = "modify";
	public static final String OP_DEFAULT = "default";
	public static final String OP_UNDEFAULT = "undefault";
	public static final String OP_DELETE = "delete";
	public static final String OP_SAVEANDNEW = "saveandnew";
	public static final String OP_SAVE = "save";
	public static final String OP_SUBMIT = "submit";
	public static final String OP_SUBMITANDNEW = "submitandnew";
	public static final String OP_UNSUBMIT = "unsubmit";
	public static final String OP_AUDIT = "audit";
	public static final String OP_UNAUDIT = "unaudit";
	public static final String OP_VIEW = "view";
	public static final String OP_ENABLE = "enable";
	public static final String OP_DISABLE = "disable";
	public static final String OP_RESET = "reset";
	public static final String OP_REFRESH = "refresh";

	/**
	 * 分录操作
	 */
	public static final String OP_NEWENTRY = "newentry";
	public static final String OP_DELETEENTRY = "deleteentry";
	public static final String OP_PUSH = "push";
	public static final String OP_PUSHANDSAVE = "pushandsave";
	public static final String OP_CLOSE = "close";
	public static final String OP_INVALID = "invalid";
	public static final String OP_VALID = "valid";
	public static final String OP_CHANGE = "change";
	public static final String OP_SAVECHANGE = "savechange";
	public static final String OP_UNCLOSE = "unclose";

}
