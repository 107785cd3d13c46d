// Stand-in for the host platform: organisation lookups; the root org is the scenario context's rootOrgId (else its orgId).
package kd.bos.servicehelper.org;

import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.Scenario;

public class OrgUnitServiceHelper {

	public static long getRootOrgId() {
		JSONObject context = Scenario.section("context");
		Long root = context.getLong("rootOrgId");
		if (root == null) {
			root = context.getLong("orgId");
		}
		return root == null ? 0L : root;
	}
}
