// Stand-in for the host platform: the portal's menu extension point; by default it hides nothing.
package kd.bos.portal.service;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public interface IPortalAppMenuExtService {

	/** Menu ids to hide per app id; the portal calls this when it builds app menus. */
	default Map<String, Set<String>> getHideMenuIdsByBizAppIds(Long userId, Map<String, Set<String>> appIdAndMenuIdMap) {
		return new HashMap<>();
	}
}
