/*
 * Looks up ai_sysparam values by key through a distributed cache and fills the cache on a miss;
 * put and remove change only the cache, never the entity.
 */
package kd.bos.ext.fi.ai.v2.fah;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.ai.dap.cache.CacheHelper;
import kd.bos.ext.fi.ai.dap.cache.CacheModule;
import kd.bos.ext.fi.ai.dap.cache.DistributeCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SysParamConfig
{
  private static final DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.SYS_PARAM);
  public static final String ENTITYNAME = "ai_sysparam";
  private static final String NAME = "key";
  private static final String VALUE = "value";
  private static final String NULL = "NULL";

  public static String get(String key)
  {
    String value = cache.get(key);
    // On a miss, one row is queried by its key column; a key with no row is cached as the "NULL"
    // marker so later calls skip the query.
    if (null == value) {
      DynamicObject obj = QueryServiceHelper.queryOne("ai_sysparam", "value", new QFilter[] { new QFilter("key", "=", key) });
      if (null != obj) {
        value = obj.getString("value");
        cache.put(key, value);
      }
      else
        cache.put(key, "NULL");
    }

    // The marker maps back to null, so a stored value of "NULL" also reads as null.
    if ("NULL".equals(value)) {
      return null;
    }
    return value;
  }

  public static String get(String key, String defaultValue)
  {
    String value = get(key);
    return value == null ? defaultValue : value;
  }
  public static void remove(String key) {
    cache.remove(key);
  }

  public static void put(String key, String value) {
    cache.put(key, value);
  }
}
