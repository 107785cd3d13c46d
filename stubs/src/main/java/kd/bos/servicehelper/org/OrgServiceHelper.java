// Stand-in for the host platform: the org an org delegates to from one view to another (the scenario's "orgDelegations"); none throws.
package kd.bos.servicehelper.org;

import java.util.List;

import kd.bos.exception.KDBizException;

public class OrgServiceHelper {
    public static long getToOrg(String fromViewType, String toViewType, long orgId, long type) {
        List<Long> to = OrgUnitServiceHelper.getAllToOrg(fromViewType, toViewType, orgId);
        if (to.isEmpty()) {
            throw new KDBizException("No " + toViewType + " org delegated by " + fromViewType + " org " + orgId);
        }
        return to.get(0);
    }
}
