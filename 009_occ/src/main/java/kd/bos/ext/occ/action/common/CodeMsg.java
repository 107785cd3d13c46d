/*
 * Pairs each result code with its default message; ActionResult and ResultInfoDTO read these to
 * build replies, SUCCESS giving 200 and SERVER_ERROR 500.
 */
package kd.bos.ext.occ.action.common;

/**
 * Result codes of the web actions.
 */
public enum CodeMsg {
    SUCCESS(200, "success"),
    SERVER_ERROR(500, "server error");

    private final Integer code;
    private final String msg;

    CodeMsg(Integer code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public Integer getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
