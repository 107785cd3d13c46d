// Stand-in for the host platform: opens an app page from a portal card; the request is journaled.
package kd.bos.portal.util;

import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.standin.Journal;

public class OpenPageUtils {

    public static void openApp(String appId, String menuId, Map<String, Object> map, IFormView view) {
        openAppForCardCount(appId, menuId, map, view);
    }

    public static void openAppForCardCount(String appId, String menuId, Map<String, Object> map, IFormView view) {
        Map<String, Object> shown = new TreeMap<>(map);
        if (shown.get("view") instanceof IFormView) {
            shown.put("view", ((IFormView) shown.get("view")).getPageId());
        }
        Journal.add("openApp", "app=" + appId + " menu=" + menuId + " " + JSON.toJSONString(shown));
    }
}
