// Stand-in for the host platform: which custom parameters of an app to read.
package kd.bos.entity.param;

import java.util.Set;

public class AppCustomParam {
    private String appId;
    private Set<String> searchKeys;

    public AppCustomParam() {
    }

    public AppCustomParam(String appId, Set<String> searchKeys) {
        this.appId = appId;
        this.searchKeys = searchKeys;
    }

    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public Set<String> getSearchKeys() { return searchKeys; }
}
