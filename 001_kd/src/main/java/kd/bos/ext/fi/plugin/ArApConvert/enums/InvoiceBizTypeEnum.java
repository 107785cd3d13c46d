/*
 * Lists the invoice business types. Each constant pairs a localized display name with a fixed long
 * identifier. getName resolves the name text through the bridge on every call, and getValue
 * returns the identifier unchanged.
 */
package kd.bos.ext.fi.plugin.ArApConvert.enums;

import kd.bos.service.MultiLangEnumBridge;

public enum InvoiceBizTypeEnum {
  
  SP00001_S(new MultiLangEnumBridge("增值税普通发票", "InvoiceBizTypeEnum_0", "bos-ext-fi"),1533326256802853888L),

  SP00002_S(new MultiLangEnumBridge("增值税专用发票", "InvoiceBizTypeEnum_1", "bos-ext-fi"),1533341968170710016L),

  SP00003_S(new MultiLangEnumBridge("其它发票类别", "InvoiceBizTypeEnum_2", "bos-ext-fi"),1533345651843375104L),
  
  SP00004_S(new MultiLangEnumBridge("形式发票", "InvoiceBizTypeEnum_3", "bos-ext-fi"),1571047306646894592L);

  MultiLangEnumBridge bridge;
  /**
   * Identifier returned by getValue; it is set once by the constructor.
   */
  long value;

  private InvoiceBizTypeEnum(MultiLangEnumBridge bridge,long value) {
    this.bridge = bridge;
    this.value = value;
  }

  public String getName() {
    return this.bridge.loadKDString();
  }
  
  public long getValue() {
	  return this.value;
  }
}
