/*
 * Lists the kinds of counterparty. Each one pairs a localized display label with the entity name
 * it is stored as, such as bd_supplier for SUPPLIER, while OTHER carries the plain value other.
 */
package kd.bos.ext.fi.botp.enums;

import kd.bos.service.MultiLangEnumBridge;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public enum AsstActTypeEnum {
    SUPPLIER(new MultiLangEnumBridge("供应商","AsstActTypeEnum_0", "bos-ext-fi"),"bd_supplier"),
    CUSTOMER(new MultiLangEnumBridge("客户","AsstActTypeEnum_1", "bos-ext-fi"),"bd_customer"),
    EMPLOYEE(new MultiLangEnumBridge("职员","AsstActTypeEnum_2", "bos-ext-fi"),"bos_user"),
    COMPANY(new MultiLangEnumBridge("公司","AsstActTypeEnum_3", "bos-ext-fi"),"bos_org"),
    OTHER(new MultiLangEnumBridge("其他","AsstActTypeEnum_4", "bos-ext-fi"),"other");

    /**
     * Label source that getName resolves on every call, so the text follows the current language.
     */
    MultiLangEnumBridge bridge;
    String value;

    AsstActTypeEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getValue() {
        return value;
    }
}
