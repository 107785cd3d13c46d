package kd.bos.ext.fi.ai.builder.plugin.fieldenum;

/**
 * 凭证模板字段的创建或更新排序
 */
public enum VchTplFieldSort {
}
