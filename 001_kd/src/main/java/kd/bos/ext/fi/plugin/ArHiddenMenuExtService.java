/*
 * Tells the portal which accounts-receivable menus to hide, handling only the app key
 * /BBRH+122=39. Four settings are read from ap_stdconfig through the same cache-then-query helper,
 * and each one switches on one fixed group of menu ids. Each group is cut down to the menus this
 * app actually has before being merged into one hidden set.
 */
package kd.bos.ext.fi.plugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.ext.fi.plugin.ArApConvert.util.ConfigCache;
import kd.bos.ext.fi.plugin.ArApConvert.util.EmptyUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.service.IPortalAppMenuExtService;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class ArHiddenMenuExtService implements IPortalAppMenuExtService {
	@Override
	public Map<String, Set<String>> getHideMenuIdsByBizAppIds(Long userId, Map<String, Set<String>> appIdAndMenuIdMap) {
		//需要查询业务菜单的可见性
		Map<String, Set<String>> result = new HashMap<>(8);
		//应收菜单
		Set<String> arMenuIds = appIdAndMenuIdMap.get("/BBRH+122=39");
		// Any other app, or an app with no menus, gets an empty map.
		if (Objects.nonNull(arMenuIds) && !arMenuIds.isEmpty()) {
			//查询参数配置
			Map<String, String> configMap = batchGetConfigValue("isHiddenOldBadDebt","isHiddenManualSettle",
					"isHiddenArInvoice","showDiffMenuByCus");
			//1、是否隐藏老版坏账系列菜单
			boolean hiddenOldBadDebt = "true".equals(configMap.get("isHiddenOldBadDebt"));
			//2、是否隐藏手工结算
			boolean hiddenManualSettle = "true".equals(configMap.get("isHiddenManualSettle"));
			//3、是否隐藏开票审批单相关菜单
			boolean hiddenArInvoice = "true".equals(configMap.get("isHiddenArInvoice"));
			// When this setting is true, it also adds menus to the hidden set, through
			// getShowMenuByCus.
			boolean showDiffMenuByCus = "true".equals(configMap.get("showDiffMenuByCus"));

			//以下是要隐藏的菜单
			Set<String> hiddenMenuIds = new HashSet<>(8);
			if (hiddenOldBadDebt) {
				hiddenMenuIds.addAll(getBadDebtHiddenMenuIds(arMenuIds));
			}
			if (hiddenManualSettle) {
				hiddenMenuIds.addAll(getManualSettleHiddenMenuIds(arMenuIds));
			}
			if(hiddenArInvoice){
				hiddenMenuIds.addAll(getArInvoiceHiddenMenuIds(arMenuIds));
			}
			if(showDiffMenuByCus){
				hiddenMenuIds.addAll(getShowMenuByCus(arMenuIds));
			}

			// The entry is put even when the set is empty, so the app key is present whenever the
			// app has menus.
			result.put("/BBRH+122=39", hiddenMenuIds);
		}
		return result;
	}

	/**
	 * Returns the subset of these four ids that is present in value. The ids returned are hidden,
	 * not shown.
	 */
	private Set<String> getShowMenuByCus(Set<String> value) {
		Set<String> hiddenMenuIds = new HashSet<>(8);
		hiddenMenuIds.add("/K1W7JWJY6N7");
		hiddenMenuIds.add("2015900493993233408");
		hiddenMenuIds.add("2036945066731244544");
		hiddenMenuIds.add("2015946201798559744");
		return hiddenMenuIds.stream().filter(e -> value.contains(e)).collect(Collectors.toSet());
	}

	/**
	 *坏账系列相关菜单
	 **/
	private Set<String> getBadDebtHiddenMenuIds(Set<String> value) {
		// Each group method returns only the ids found in value, so a menu the app lacks is never
		// listed.
		Set<String> hiddenMenuIds = new HashSet<>(8);
		hiddenMenuIds.add("/TW1GP3PW=7E");
		hiddenMenuIds.add("/T94UJR44/Q9");
		hiddenMenuIds.add("/SWWHWL5N7=E");
		return hiddenMenuIds.stream().filter(e -> value.contains(e)).collect(Collectors.toSet());
	}

	/**
	 *手工结算相关菜单
	 **/
	private Set<String> getManualSettleHiddenMenuIds(Set<String> value) {
		Set<String> hiddenMenuIds = new HashSet<>(8);
		hiddenMenuIds.add("/PEW77G9B=C2");
		hiddenMenuIds.add("/FT0K3AIL4MV");
		return hiddenMenuIds.stream().filter(e -> value.contains(e)).collect(Collectors.toSet());
	}

	/**
	 * 开票审批单相关菜单
	 **/
	private Set<String> getArInvoiceHiddenMenuIds(Set<String> value) {
		Set<String> hiddenMenuIds = new HashSet<>(8);
		//标准开票申请
		hiddenMenuIds.add("/CLG+N5J618Q");
		//开票条件定义表单
		hiddenMenuIds.add("/K1W7JWJY6N7");
		//标准结算单
		hiddenMenuIds.add("/H0QW70+2RHL");

		hiddenMenuIds.add("1+/44JK8BC=B"); // 价差分摊单
		hiddenMenuIds.add("14OFA7P4STMT");
		return hiddenMenuIds.stream().filter(e -> value.contains(e)).collect(Collectors.toSet());
	}

	/**
	 * Returns each requested key mapped to its value or to null. It reads the ap_stdconfig cache
	 * and entity, the same way the payable menu service does.
	 */
	private static Map<String, String> batchGetConfigValue(String... keys){
		Map<String, String> configMap = new HashMap<>(keys.length);
		Set<String> configKeySet = new HashSet<>(keys.length);
		for (String key: keys) {
			String configValue = ConfigCache.get("ap_stdconfig", key,String.class);
			// NULL, in any case, is the cached marker for a key that has no stored value.
			if(StringUtils.equalsIgnoreCase(configValue,"NULL")){
				configMap.put(key,null);
				ConfigCache.put("ap_stdconfig",key,"NULL");
			}else {
				if (StringUtils.isNotBlank(configValue)){
					ConfigCache.put("ap_stdconfig",key,configValue);
					configMap.put(key,configValue);
				}else {
					// A blank or missing cache value sends the key to the database query.
					configKeySet.add(key);
				}
			}
		}
		DynamicObjectCollection queryConfigColl = QueryServiceHelper.query("ap_stdconfig",
				"key,value",
				new QFilter[]{new QFilter("key", "in", configKeySet)});

		// If no rows came back, every queried key is cached as NULL so later calls skip the
		// database.
		if(ObjectUtils.isEmpty(queryConfigColl)){
			for (String key :configKeySet) {
				ConfigCache.put("ap_stdconfig",key,"NULL");
				configMap.put(key,null);
			}
		}else {
			// A key that was queried but not returned is left out of the map and uncached.
			// configMap.get then yields null, which the caller treats the same as false.
			for (DynamicObject config : queryConfigColl) {
				String key = config.getString("key");
				String value = config.getString("value");
				// An empty stored value is cached as NULL, the same as a missing one.
				if(EmptyUtils.isNotEmpty(value)){
					ConfigCache.put("ap_stdconfig",key,value);
					configMap.put(key,value);
				}else {
					ConfigCache.put("ap_stdconfig",key,"NULL");
					configMap.put(key,null);
				}
			}
		}
		return configMap;
	}

}
