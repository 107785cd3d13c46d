/*
 * Carries the code, message and data of another app's service reply, with setters and a
 * no-argument constructor so each field can be filled one at a time. The only builder, success,
 * takes code 200 from CodeMsg.SUCCESS and pairs it with the caller's message.
 */
package kd.bos.ext.occ.action.common;

/**
 * A reply of the other apps' services: code, message and data.
 */
public class ResultInfoDTO<T> {
    private Integer code;
    private String msg;
    private T data;

    public ResultInfoDTO() {
    }

    public ResultInfoDTO(Integer code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public static <T> ResultInfoDTO<T> success(String msg, T data) {
        return new ResultInfoDTO<>(CodeMsg.SUCCESS.getCode(), msg, data);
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
