package kd.bos.ext.occ.help;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Calls the services of the other occ apps and hands back their raw replies.
 */
public class OccExtServiceHelper {

    private static final String CLOUD = "occ";

    public static Object oeoms(String service, String method, Object[] args) {
        return invokeExtService("oeoms", service, method, args);
    }

    public static Object oewms(String service, String method, Object[] args) {
        return invokeExtService("oewms", service, method, args);
    }

    public static Object invokeExtService(String app, String service, String method, Object[] args) {
        return DispatchServiceHelper.invokeBizService(CLOUD, app, service, method, args);
    }
}
