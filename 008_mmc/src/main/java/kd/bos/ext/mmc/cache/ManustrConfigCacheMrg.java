/*
 * Wraps one distributed sessionless cache region holding manufacturing strategy configuration as
 * string values grouped by type and key, plus a per-tenant local memory cache. Every put uses the
 * shared, settable timeout. An entry holds either data or the DATA_LOADED marker, which means a
 * lookup found nothing; isData and isLoaded tell the two apart. The tenant id from the request
 * context goes into the bill type name and the local cache.
 */
package kd.bos.ext.mmc.cache;

import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.KDBizException;

public class ManustrConfigCacheMrg {
    
    private ManustrConfigCacheMrg() {}
    /**
     * region.
     */
   private static final String MANUSTR_CONFIG_REGION = "MANUSTR_CONFIG";
   /**
    * IDistributeCache.
    */
   private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(MANUSTR_CONFIG_REGION);
   /**
    * 缓存key值开头.
    */
   private static final String MANUSTR_CONFIG = "MANUSTR_CONFIG_";
   /**
    * 单据类型缓存key.
    */
   public static final String DATA_MANUSTR_CONFIG_REGION_BILLTYPE =  "MANUSTR_CONFIG_BILLTYPE";
   public static final String DATA_MANUSTR_CONFIG_REGION_FILTER =  "MANUSTR_CONFIG_FILTER";
	
   public static final String DATA_LOADED = "DATA_LOADED";
   /**
    * 缓存超时时间.
    */
    private static int timeout = 600;
   /**
    * 获取当前租户ID.
    */
   private static String getAcctId() {
       // A blank tenant id aborts with a business exception, so no key or local cache is ever
       // built without a tenant.
       String acctId = CacheKeyUtil.getAcctId();
       if (acctId == null || acctId.length() == 0) {
           throw new KDBizException(ResManager.loadKDString("当前租户为空。", "PlanOrderCacheMrg_0", "mpscmm-msplan-common", new Object[0]));
       }
       return acctId;
   }
   /**
    * 本地缓存.
    */
   public static LocalMemoryCache getLocalCtrlCache(){
       CacheConfigInfo info = new CacheConfigInfo();
       // Entries expire after 10 * 60 = 600, the same figure as the distributed timeout default,
       // and the cache holds at most 10000.
       info.setTimeout(10 * 60);
       info.setMaxMemSize(10000);
       return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(ManustrConfigCacheMrg.getAcctId(),
               ManustrConfigCacheMrg.MANUSTR_CONFIG_REGION, info);
   }
   /**
    * 清除该类型的缓存.
    */
   public static void clearCache(String type) {
       cache.removeType(type);
   }
   
   public static void clearCaches(String type,String[] keys) {
       cache.remove(type,keys);
   }
   
   public static void clearCache(String type,String key) {
       cache.remove(type,key);
   }
   
   public static void clearCacheWithPrefix(String type,String keyPrefix) {
       // Keys are fetched first and then removed one by one, so entries with the prefix that are
       // written between the two steps remain.
       List<String> keyList =  cache.getKeysWithPrefix(type,keyPrefix);
       for(String key: keyList) {
    	   cache.remove(type,key);
       }
   }
   public static String getCache(String type,String key) {
       Object dir = cache.get(type,key);
       // The putters in this class store only strings, so the cast holds for entries written here.
       return (String)dir;
   }

   public static void putCache(String type,String key, String value) {
       cache.put(type,key,value,getTimeout());
   }

   /**
    * 增加hashmap缓存.
    */
   public static void putCache(String type,Map<String,String> values) {
        cache.put(type,values,getTimeout());
   }
   
public static Map<String,String> getCache(String type) {
       return cache.getAll(type);
   }
   
  
   /**
    * 表示该单据类型控制策略已经加载完毕，没有配置信息.
    */
   public static void loaded(String type,String key) {
       cache.put(type,key,DATA_LOADED,getTimeout());
   }
   
   /**
    * 判断当前标识是有数据还是控制策略已经加载完毕（没有配置信息）.
    */
   public static boolean isData(String value) {
       // Null, empty and the DATA_LOADED marker all count as no data; any other string is data.
       if (value == null || value.length() == 0)
           return false;
       else
           return ! DATA_LOADED.equals(value);
   }
   /**
    * 判断当前标识是否表示已经加载（有数据或没有配置信息）.
    */
   public static boolean isLoaded(String value) {
       // Any non-empty value, data or marker, means the bill was already looked up.
       return (value == null || value.length() == 0) ? false : true;
   }
    /**
     * 获取单据类型的key.
     */
    public static String getManustrConfigBilltype() {
        return DATA_MANUSTR_CONFIG_REGION_BILLTYPE + "_" + getAcctId();
    }  
    
	public static int getTimeout() {
		return timeout;
	}
	/**
	 * The field is static, so this changes the timeout for every later put in this JVM.
	 */
	public static void setTimeout(int timeout) {
		ManustrConfigCacheMrg.timeout = timeout;
	}
}
