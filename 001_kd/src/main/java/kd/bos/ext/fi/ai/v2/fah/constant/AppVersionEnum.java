/*
 * getCode gives the stored int, 1 or 2, not the ordinal, which starts at 0.
 */
package kd.bos.ext.fi.ai.v2.fah.constant;

/**
 * 事件类别的模型版本
 */
public enum AppVersionEnum {
    OLD_APP(1), NEW_APP(2);

    private final int code;

    AppVersionEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
