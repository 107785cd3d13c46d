// Stand-in for the host platform: function permissions; the scenario's "permissions": {"<entity>": 1} grants (1), anything else is 0.
package kd.bos.servicehelper.permission;

import kd.bos.standin.Scenario;

public class PermissionServiceHelper {

    public static int checkPermission(long userId, String dimType, long orgId, String appId, String entityNumber,
            String permissionItem) {
        Integer granted = Scenario.section("permissions").getInteger(entityNumber);
        return granted == null ? 0 : granted;
    }
}
