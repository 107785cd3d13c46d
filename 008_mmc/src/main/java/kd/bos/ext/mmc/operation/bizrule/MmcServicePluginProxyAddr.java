/*
 * Tells where an app's custom logic runs: the cloud number looked up from the app metadata, plus a
 * fixed proxy service name and method.
 */
package kd.bos.ext.mmc.operation.bizrule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 应用的执行代理地址：所在云（取自应用元数据），代理服务与方法
 */
public class MmcServicePluginProxyAddr {

    private MmcServicePluginProxyAddr() {
    }

    public static String cloud(String appid) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "bizcloud.number",
                new QFilter[] {new QFilter("number", "=", appid)});
        // Returns null when no app has this number.
        return app == null ? null : app.getString("bizcloud.number");
    }

    public static String service(String appid) {
        // The same for every app; the parameter is not read.
        return "MmcServicePluginProxyService";
    }

    public static String method(String appid) {
        return "execute";
    }
}
