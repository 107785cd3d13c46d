// Stand-in for the host platform: app ids by number, as AppMetadataCache knows them.
package kd.bos.servicehelper.devportal;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;

public class BizAppServiceHelp {

    public static String getAppIdByAppNumber(String number) {
        AppInfo app = AppMetadataCache.getAppInfoByNumber(number);
        return app != null ? app.getId() : AppMetadataCache.getAppInfo(number).getId();
    }
}
