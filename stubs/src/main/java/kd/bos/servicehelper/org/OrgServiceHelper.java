// Stand-in for the host platform: delegation between org views ("orgDelegations": {"<fromView>-><toView>": {"<orgId>": toOrgId}}); none throws.
package kd.bos.servicehelper.org;

import kd.bos.exception.KDBizException;
import kd.bos.standin.Scenario;

public class OrgServiceHelper {
    public static long getToOrg(String fromViewType, String toViewType, long orgId, long type) {
        Long to = Scenario.section("orgDelegations").getJSONObject(fromViewType + "->" + toViewType) == null ? null
                : Scenario.section("orgDelegations").getJSONObject(fromViewType + "->" + toViewType).getLong(String.valueOf(orgId));
        if (to == null) {
            throw new KDBizException("No " + toViewType + " org delegated by " + fromViewType + " org " + orgId);
        }
        return to;
    }
}
