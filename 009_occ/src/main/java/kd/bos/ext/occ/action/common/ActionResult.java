/*
 * Holds the code, message and data a web action answers; the static builders take the code from
 * CodeMsg, either both code and message from a given constant, or the code of SUCCESS or
 * SERVER_ERROR with the caller's message.
 */
package kd.bos.ext.occ.action.common;

/**
 * What a web action answers: code, message and data.
 */
public class ActionResult<T> {
    private Integer code;
    private String msg;
    private T data;

    /**
     * Leaves code, message and data null until the setters fill them.
     */
    public ActionResult() {
    }

    public ActionResult(Integer code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    /**
     * Copies both code and message from the constant, so success(CodeMsg.SERVER_ERROR, d) gives
     * code 500 and message server error despite the method's name.
     */
    public static <T> ActionResult<T> success(CodeMsg codeMsg, T data) {
        return new ActionResult<>(codeMsg.getCode(), codeMsg.getMsg(), data);
    }

    public static <T> ActionResult<T> success(String msg, T data) {
        return new ActionResult<>(CodeMsg.SUCCESS.getCode(), msg, data);
    }

    public static <T> ActionResult<T> fail(String msg, T data) {
        return new ActionResult<>(CodeMsg.SERVER_ERROR.getCode(), msg, data);
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
