// Stand-in for the host platform: finds the app that serves an app's services and its dispatch service (calls go through DispatchServiceHelper: a project factory's service, a project class or the scenario's reply, journaled).
package kd.bos.service.lookup;

import kd.bos.service.DispatchService;
import kd.bos.servicehelper.DispatchServiceHelper;

public class ServiceLookup {

    public static String getServiceAppId(String appId) {
        return appId;
    }

    @SuppressWarnings("unchecked")
    public static <T> T lookup(Class<T> type, String appId) {
        DispatchService service = DispatchServiceHelper::dispatch;
        return (T) service;
    }
}
