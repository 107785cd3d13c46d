package kd.bos.ext.fi.ai.builder.plugin.fieldenum;

/**
 * 取值模板字段类型
 */
public enum ValDependFieldType {
    /** 固定值 */
    Fix
}
