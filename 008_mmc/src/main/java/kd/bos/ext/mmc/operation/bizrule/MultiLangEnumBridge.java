/*
 * Keeps an enum's default text together with its resource id and project. loadKDString resolves
 * the localized text through ResManager on each call.
 */
package kd.bos.ext.mmc.operation.bizrule;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举的多语言描述：默认文本、资源编码与所属项目
 */
public class MultiLangEnumBridge {

    private final String description;

    private final String resourceID;

    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType);
    }
}
