/*
 * Stores and reads one app id per tenant, account and user in a form view's page cache.
 */
package kd.bos.ext.occ.portal.plugin;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;

public class OeAppIdCache {

    private static String cache = "oe:memus:appid:%s:%s:%s";

    public static String getAppIdCache(IFormView view) {
        // Builds the same key as putAppIdCache, e.g. tenant T, account A, user U gives
        // oe:memus:appid:T:A:U, so both methods must keep this format in step.
        String cacheKey = String.format(
                cache,
                RequestContext.get().getTenantId(),
                RequestContext.get().getAccountId(),
                RequestContext.get().getUserId()
        );
        return view.getPageCache().get(cacheKey);
    }

    public static void putAppIdCache(IFormView view, String appId) {
        String cacheKey = String.format(
                cache,
                RequestContext.get().getTenantId(),
                RequestContext.get().getAccountId(),
                RequestContext.get().getUserId()
        );
        view.getPageCache().put(cacheKey, appId);
    }
}
