package kd.bos.ext.tmc.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * An enum constant's display text with its resource id, loaded in the current language.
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
