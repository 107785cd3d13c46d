// Stand-in for the host platform: organisation lookups; the root org is the scenario context's rootOrgId (else its orgId).
package kd.bos.servicehelper.org;

import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.Scenario;

public class OrgUnitServiceHelper {

	/** The orgs above the org in the view ("orgParents": {"<orgId>": [superior ids, nearest first]}). */
	public static java.util.List<Long> getSuperiorOrgs(String viewType, long orgId) {
		java.util.List<Long> superiors = new java.util.ArrayList<>();
		com.alibaba.fastjson.JSONArray ids = Scenario.section("orgParents").getJSONArray(String.valueOf(orgId));
		for (int i = 0; ids != null && i < ids.size(); i++) {
			superiors.add(ids.getLong(i));
		}
		return superiors;
	}

	public static long getRootOrgId() {
		JSONObject context = Scenario.section("context");
		Long root = context.getLong("rootOrgId");
		if (root == null) {
			root = context.getLong("orgId");
		}
		return root == null ? 0L : root;
	}
}
