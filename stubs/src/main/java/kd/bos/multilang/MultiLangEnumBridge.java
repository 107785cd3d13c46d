// Stand-in for the host platform: an enum's display name as a resource text (its default text here).
package kd.bos.multilang;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {
    private final String text;
    private final String resourceId;
    private final String module;

    public MultiLangEnumBridge(String text, String resourceId, String module) {
        this.text = text;
        this.resourceId = resourceId;
        this.module = module;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, resourceId, module);
    }
}
