/*
 * Lists the operation phases at which custom logic may fire. Each phase has a string code equal to
 * the operation event name and a localized description, and val maps a code back to its constant.
 */
package kd.bos.ext.mmc.operation.bizrule;

/**
 * 服务触发时机
 * 
 */
public enum MmcServiceExecutePeriod {
  /** 全程 */
  ALL("all", new MultiLangEnumBridge("全程", "MmcServiceExecutePeriod_0", "bos-ext-mmc")),

  /** 字段准备 */
  ONPREPARE(
      "onPreparePropertys",
      new MultiLangEnumBridge("字段准备", "MmcServiceExecutePeriod_1",
          "bos-ext-mmc")),

  /** 添加校验器 */
  ONADDVALIDATORS(
      "onAddValidators",
      new MultiLangEnumBridge("添加校验器", "MmcServiceExecutePeriod_2", "bos-ext-mmc")),

  /** 操作前 */
  BEFOREEXECUTE("beforeExecuteOperation",
      new MultiLangEnumBridge("操作前", "MmcServiceExecutePeriod_3", "bos-ext-mmc")),

  /** 操作开始 */
  BEGINOPERATION("beginOperationTransaction",
      new MultiLangEnumBridge("操作开始", "MmcServiceExecutePeriod_4",
          "bos-ext-mmc")),

  /** 操作结束 */
  ENDOPERATION("endOperationTransaction",
      new MultiLangEnumBridge("操作结束", "MmcServiceExecutePeriod_5", "bos-ext-mmc")),

  /** 回滚 */
  ROLLBACK("rollbackOperation",
      new MultiLangEnumBridge("回滚", "MmcServiceExecutePeriod_6", "bos-ext-mmc")),

  /** 操作后 */
  AFTEREXECUTE("afterExecuteOperation",
      new MultiLangEnumBridge("操作后", "MmcServiceExecutePeriod_7", "bos-ext-mmc"));

  /**
   * The description is resolved once here and stored; getDescription returns the stored text
   * without calling the bridge again.
   */
  MmcServiceExecutePeriod(String value, MultiLangEnumBridge bridge) {
    this.value = value;
    this.bridge = bridge;
    this.description = bridge.loadKDString();
  }

  private final String value;

  private final String description;

  private MultiLangEnumBridge bridge = null;

  public String getValue() {
    return this.value;
  }

  public String getDescription() {
    return this.description;
  }

  /**
   * val("onAddValidators") returns ONADDVALIDATORS, and an unknown code returns null; a null
   * argument makes the String switch throw NullPointerException.
   */
  public static MmcServiceExecutePeriod val(String value) {
    switch (value) {
      case "all":
        return ALL;
      case "onPreparePropertys":
        return ONPREPARE;
      case "onAddValidators":
        return ONADDVALIDATORS;
      case "beforeExecuteOperation":
        return BEFOREEXECUTE;
      case "beginOperationTransaction":
        return BEGINOPERATION;
      case "endOperationTransaction":
        return ENDOPERATION;
      case "rollbackOperation":
        return ROLLBACK;
      case "afterExecuteOperation":
        return AFTEREXECUTE;
      default:
        return null;
    }
  }

  /**
   * Compares by code rather than identity; a null period gives false.
   */
  public boolean equalsType(MmcServiceExecutePeriod period) {
    if (period == null) {
      return false;
    }
    return this.getValue().equals(period.getValue());
  }

  /**
   * Matches a raw code string against this constant's code; null gives false.
   */
  public boolean equalsValue(String value) {
    if (value == null) {
      return false;
    }
    return this.getValue().equals(value);
  }
}
