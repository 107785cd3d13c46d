/*
 * Reports whether material advance replacement is enabled by looking up one fixed initialization
 * record with initstatus "C" and isstartadvance set. The answer is cached per thread, so later
 * calls on the same thread skip the lookup. Nothing here clears that cache, so a thread keeps its
 * first answer.
 */
package kd.bos.ext.mmc.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料提前替代初始化单公用方法
 *
 */
public class AdvanceReplaceHelper {

	/**
	 * 保存当前线程提前替代初始化状态信息
	 *
	 * key：缓存标识； value：数据是否找到
	 */
	private static final ThreadLocal<Map<String, Boolean>> repThreadLocal = new ThreadLocal<>();

	/**
	 * 判断是否启用物料提前替代功能
	 *
	 * @return true：启用物料提前替代，false 不启用
	 */
	public static boolean isAdvRep() {

		// 首先取缓存
		Map<String, Boolean> threadCacheMap = repThreadLocal.get();
		String keyString = "IsAdvanceReplace";
		if (threadCacheMap == null) {
			threadCacheMap = new HashMap<>(16);
			repThreadLocal.set(threadCacheMap);
		}
		if (threadCacheMap.containsKey(keyString)) {
			return threadCacheMap.get(keyString).booleanValue();
		}
		QFilter qf = new QFilter("id", QCP.equals, 2083620399551101952L);
		qf.and(new QFilter("initstatus", QCP.equals, "C"));
		qf.and(new QFilter("isstartadvance", QCP.equals, true));

		DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("mpdm_replaceadvanceinit", "id",
				new QFilter[] { qf });
		// Any record matching all three filters means enabled. No match gives false, and false is
		// cached as well.
		boolean value = obj == null ? Boolean.FALSE : Boolean.TRUE;
		threadCacheMap.put(keyString, value);
		return value;
	}

}
