/*
 * After a login, reads the "_ati" cookie and stores its value in the distributed sessionless cache
 * under a key built from the user id, with a one-day lifetime. Sessions whose client is "api" are
 * skipped. If the cookie is missing or blank, a localized default label is stored instead, so
 * every handled login leaves a cache entry.
 */
package kd.bos.ext.occ.action.oebase.ych;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.after.LoginAfterBase;
import kd.bos.session.SessionInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * 登录后将cookie中的ati保存到缓存
 */
public class ThirdLoginCheckAction extends LoginAfterBase {
    private static final Log logger = LogFactory.getLog(ThirdLoginCheckAction.class);

    private static final String ACCOUNT_LOGIN_RISK = "third.platform.account.login.risk";

    private static final String YCH_ATI_CACHE_KEY = "ych:login:ati:%s";

    private static final int ONE_DAY_SECONDS = 24 * 60 * 60;

    private static final DistributeSessionlessCache distributeSessionlessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();

    /**
     * 登录后处理
     *
     * @param request     登录HttpServletRequest
     * @param sessionInfo 分布式SessionInfo
     */
    @Override
    public void handling(HttpServletRequest request, SessionInfo sessionInfo) {
        // Logins whose client is "api" leave the cache untouched.
        if (StringUtils.equals(sessionInfo.getClient(), "api")) {
            return;
        }

        // 获取cookie中的ati
        String ati =getCookie(request,"_ati");
        // getCookie returns "" when the cookie is absent, so this check covers both a missing and
        // an empty value.
        if (StringUtils.isBlank(ati)) {
            ati = ResManager.loadKDString("苍穹电商云", "ThirdLoginCheckAction_0", "bos-ext-occ");
        }
        setAti(sessionInfo.getUserId(), ati);
    }


    /**
     * For user id 42, the key becomes "ych:login:ati:42". Any existing entry is removed before the
     * put, so each login replaces the previous value and restarts the 86400-second lifetime.
     */
    private static void setAti(String userId, String ati) {
        String key = String.format(YCH_ATI_CACHE_KEY, userId);
        if (distributeSessionlessCache.contains(key)) {
            distributeSessionlessCache.remove(key);
        }
        distributeSessionlessCache.put(key, ati, ONE_DAY_SECONDS);
    }

    /**
     * Returns the value of the first cookie with an exactly matching name. It returns "" when the
     * request has no cookies or none match.
     */
    public static String getCookie(HttpServletRequest request, String cookieName) {
        Cookie[] cookies = request.getCookies();
        if(null == cookies){
            return "";
        }
        for (Cookie c: cookies) {
            if(c.getName().equals(cookieName)){
                return c.getValue();
            }
        }
        return "";
    }

    public static String getLocalIp(String ip) {
        if (StringUtils.isNotBlank(ip)) {
            int index = ip.indexOf(",");
            if (index != -1) {
                return ip.substring(0, index);
            } else {
                return ip;
            }
        } else {
            return ip;
        }
    }
}
