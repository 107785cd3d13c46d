/*
 * Each call wraps the module's distributed cache region in a new DistributeCache.
 */
package kd.bos.ext.fi.ai.dap.cache;

public class CacheHelper {

    public static DistributeCache getDistributeCache(CacheModule module) {
        return new DistributeCache(module);
    }
}
