// Stand-in for the host platform: which custom parameters of an app to read.
package kd.bos.entity.param;

import java.util.Set;

public class AppCustomParam {
    private String appId;
    private Set<String> searchKeySet;

    public AppCustomParam() {
    }

    public AppCustomParam(String appId, Set<String> searchKeySet) {
        this.appId = appId;
        this.searchKeySet = searchKeySet;
    }

    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public Set<String> getSearchKeySet() { return searchKeySet; }
    public void setSearchKeySet(Set<String> searchKeySet) { this.searchKeySet = searchKeySet; }
}
