// Stand-in for the host platform: permission checks answered from the scenario's "permissions" section ({"admins": [user ids], "supers": [user ids], "orgs": [org ids] or "all"}); with none, nothing is permitted. Journaled.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.standin.Journal;
import kd.bos.standin.Scenario;

public class PermissionServiceHelper {
    private static JSONObject section() {
        return Scenario.section("permissions");
    }

    private static boolean listed(String list, Object id) {
        JSONArray ids = section().getJSONArray(list);
        return ids != null && ids.stream().anyMatch(v -> String.valueOf(v).equals(String.valueOf(id)));
    }

    public static boolean isAdminUser(Long userId) {
        return listed("admins", userId);
    }

    public static boolean isSuperUser(Long userId) {
        return listed("supers", userId);
    }

    /** 1 when the user may do permItem on the entity in the org, else 0. */
    public static int checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
        int r = "all".equals(section().get("orgs")) || listed("orgs", orgId) ? 1 : 0;
        Journal.add("permission", "check user " + userId + " org " + orgId + " " + entityNum + " " + permItemId + " -> " + r);
        return r;
    }

    /** The same check by dimension: an org dimension checks the org. */
    public static int checkPermission(long userId, String dimType, long orgId, String appId, String entityNum, String permItemId) {
        return checkPermission(userId, orgId, appId, entityNum, permItemId);
    }

    public static int checkFunctionPermission(String appId, long userId, long orgId, String entityNum, String permItemId) {
        return checkPermission(userId, orgId, appId, entityNum, permItemId);
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        if ("all".equals(section().get("orgs"))) {
            return new HasPermOrgResult(true, new ArrayList<>());
        }
        List<Long> orgs = new ArrayList<>();
        JSONArray ids = section().getJSONArray("orgs");
        for (int i = 0; ids != null && i < ids.size(); i++) {
            orgs.add(ids.getLong(i));
        }
        return new HasPermOrgResult(false, orgs);
    }
}
