// Stand-in for the host platform: an enum constant's multilingual label (its default text), as kd.bos.multilang's bridge gives it.
package kd.bos.service;

public class MultiLangEnumBridge extends kd.bos.multilang.MultiLangEnumBridge {
    public MultiLangEnumBridge(String description, String resourceID, String system) {
        super(description, resourceID, system);
    }

    public String getDescription() {
        return loadKDString();
    }
}
