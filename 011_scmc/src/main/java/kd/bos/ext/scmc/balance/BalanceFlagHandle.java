/*
 * Stores the "balanceFlag" setting as a row in T_IM_INVDBPARAM on the scm route and mirrors it
 * into the "im" app cache. isNewBalanceTb reads neither and returns true.
 */
package kd.bos.ext.scmc.balance;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class BalanceFlagHandle {
    private static final String KEY_FLAG = "balanceFlag";

    /**
     * 是否新表
     */
    @SdkDeprecated
    public static boolean isNewBalanceTb() {
        return true;
    }

    public static void changeFlag(boolean isNew) {
        String sql = null;
        if (isNew) {
            // A fresh global id serves as the row key; org id 0 and value '1' mark the flag as
            // set.
            long id = DB.genGlobalLongId();
            sql = "insert into T_IM_INVDBPARAM(fid,forgid,fkey,fvalue) values (" + id + "," + 0 + ",'"
                    + KEY_FLAG + "','1')";
        }
        else {
            // Clearing deletes every row with this key, whatever its org.
            sql = "delete from T_IM_INVDBPARAM where fkey='" + KEY_FLAG + "'";
        }
        DB.execute(new DBRoute("scm"), sql);

        // 更新缓存
        IAppCache cache = AppCache.get("im");
        // The cache is written after the database so the stored and cached values agree.
        cache.put(KEY_FLAG, isNew);

    }
}
