package kd.bos.ext.fi.ai.v2.fah.constant;

/**
 * 系统参数 fah.create.xla.mode 的取值：生成子分类账和总账的方式
 */
public enum CreateXlaMode {
    /** 全部单据按会计事件库生成 */
    DAP_NEW_CUS,
    /** 已接入注册的单据按会计事件库生成 */
    DAP_REG_NEW,
    /** 已接入注册的单据先选择生成方式 */
    DAP_REG_OPTION,
    /** 按组织启用范围 */
    DAP_ORG_NEW;

    public String getCode() {
        return name();
    }
}
