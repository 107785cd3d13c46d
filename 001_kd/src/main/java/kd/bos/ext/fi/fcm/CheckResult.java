/*
 * Serializable holder for one check's outcome: a pass flag, an online view id with its query
 * parameters, and prompt messages. The pass flag is exposed as getIsSuccess and setIsSuccess
 * rather than a standard isSuccess pair. It starts false, so a result counts as failed until
 * setIsSuccess(true) is called.
 */
package kd.bos.ext.fi.fcm;

import java.io.Serializable;
import java.util.List;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 检查结果
 *
 */
public class CheckResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 执行成功标识符，true标识满足检查规则通过，否则标识失败
     */
    private boolean success;

    /**
     * 在线表单id
     */
    private String onlineViewId;

    /**
     * 在线表单导航参数
     */
    private String onlineQueryParams;

    /**
     * 消息提示内容
     **/
    private List<String> messages;


    /**
     * 构造方法。
     */
    public CheckResult() {
    }

    public String getOnlineViewId() {
        return onlineViewId;
    }

    /**
     * 设置列表视图标识
     *
     * @param onlineViewId
     */
    @SdkDeprecated
    public void setOnlineViewId(String onlineViewId) {
        this.onlineViewId = onlineViewId;
    }

    public String getOnlineQueryParams() {
        return onlineQueryParams;
    }

    /**
     * 设置平台反查参数。
     *
     * @param onlineQueryParams
     */
    @SdkDeprecated
    public void setOnlineQueryParams(String onlineQueryParams) {
        this.onlineQueryParams = onlineQueryParams;
    }

    public boolean getIsSuccess() {
        return success;
    }

    @SdkDeprecated
    public void setIsSuccess(boolean success) {
        this.success = success;
    }

    /**
     * Returns null until setMessages is called, because the no-argument constructor creates no
     * list.
     */
    public List<String> getMessages() {
        return messages;
    }

    @SdkDeprecated
    public void setMessages(List<String> messages) {
        this.messages = messages;
    }
}
