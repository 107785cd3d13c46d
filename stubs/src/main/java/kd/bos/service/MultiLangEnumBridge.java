// Stand-in for the host platform: an enum constant's multilingual label (its default text).
package kd.bos.service;

public class MultiLangEnumBridge {
    private final String description;
    private final String resourceID;
    private final String system;

    public MultiLangEnumBridge(String description, String resourceID, String system) {
        this.description = description;
        this.resourceID = resourceID;
        this.system = system;
    }

    public String loadKDString() {
        return description;
    }

    public String getDescription() {
        return description;
    }

    public String getResourceID() {
        return resourceID;
    }

    public String getSystem() {
        return system;
    }
}
