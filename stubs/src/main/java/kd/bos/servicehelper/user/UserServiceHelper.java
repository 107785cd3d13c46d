// Stand-in for the host platform: the current user comes from the scenario's context.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserServiceHelper {
    public static long getCurrentUserId() { return RequestContext.get().getCurrUserId(); }
}
