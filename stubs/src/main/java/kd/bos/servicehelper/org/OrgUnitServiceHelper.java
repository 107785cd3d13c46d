// Stand-in for the host platform: organisation lookups; the root org is the scenario context's rootOrgId (else its orgId).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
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

	/** Orgs that org delegates to, from view fromViewType to view toViewType: the scenario's "orgDelegations" [{"from", "fromView", "to", "toView"}]. */
	public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId) {
		List<Long> to = new ArrayList<>();
		for (JSONObject d : delegations()) {
			if (fromViewType.equals(d.getString("fromView")) && toViewType.equals(d.getString("toView")) && orgId.equals(d.getLong("from"))) {
				to.add(d.getLong("to"));
			}
		}
		return to;
	}

	/** Orgs that delegate to org, from view fromViewType to view toViewType. */
	public static List<Long> getFromOrgs(String toViewType, Long orgId, String fromViewType) {
		List<Long> from = new ArrayList<>();
		for (JSONObject d : delegations()) {
			if (fromViewType.equals(d.getString("fromView")) && toViewType.equals(d.getString("toView")) && orgId.equals(d.getLong("to"))) {
				from.add(d.getLong("from"));
			}
		}
		return from;
	}

	/** The org's company ({"id": …}), from the scenario's "orgCompanies" {"<org>": company id}; none gives an empty map. */
	public static Map<String, Object> getCompanyByOrg(Long orgId, boolean includeSelf, boolean checkEnable) {
		Map<String, Object> company = new HashMap<>();
		Long id = Scenario.section("orgCompanies").getLong(String.valueOf(orgId));
		if (id != null) {
			company.put("id", id);
		}
		return company;
	}

	private static List<JSONObject> delegations() {
		JSONArray list = Scenario.current().getJSONArray("orgDelegations");
		return list == null ? new ArrayList<>() : list.toJavaList(JSONObject.class);
	}
}
