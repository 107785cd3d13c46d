/*
 * Tells the portal which accounts-payable menus to hide for a user, handling only the app key
 * +HKZHSKFXOX. A stored setting decides whether the manual settlement menus are hidden, and a
 * license check decides whether the invoice match menu is hidden. Settings are read through
 * batchGetConfigValue, which serves them from ConfigCache and falls back to one query on
 * ap_stdconfig for keys that are not cached.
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.fi.plugin.ArApConvert.util.ConfigCache;
import kd.bos.ext.fi.plugin.ArApConvert.util.EmptyUtils;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.service.IPortalAppMenuExtService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseGrayServiceHelper;

/**
 *@Description 动态控制菜单可见性
 */
public class ApHiddenMenuExtService implements IPortalAppMenuExtService {

    @Override
    public Map<String, Set<String>> getHideMenuIdsByBizAppIds(Long userId, Map<String, Set<String>> appIdAndMenuIdMap) {
        //需要查询业务菜单的可见性
        Map<String, Set<String>> result = new HashMap<>(8);
        //应付菜单
        Set<String> apMenuIds = appIdAndMenuIdMap.get("+HKZHSKFXOX");
        // Any other app, or an app with no menus, gets an empty map, so nothing is hidden.
        if (Objects.nonNull(apMenuIds) && !apMenuIds.isEmpty()) {
            //查询参数配置
            Map<String, String> configMap = batchGetConfigValue("isHiddenManualSettle");
            //1、是否隐藏手工结算
            boolean hiddenManualSettle = "true".equals(configMap.get("isHiddenManualSettle"));
            //以下是要隐藏的菜单
            Set<String> hiddenMenuIds = new HashSet<>(8);
            if (hiddenManualSettle) {
                hiddenMenuIds.addAll(getManualSettleHiddenMenuIds(apMenuIds));
            }
            //2、是否授权ap_invoicematch
            String imMenuId = "2061753771582577664";
            LicenseCheckResult imResult = LicenseGrayServiceHelper.checkGrayLicense("ap_invoicematch");
            // A null result counts as unlicensed. This menu id is added even when it is not in the
            // app's menu set.
            if (Objects.isNull(imResult) || !imResult.getHasLicense()) {
                hiddenMenuIds.add(imMenuId);
            }
            //返回隐藏菜单
            result.put("+HKZHSKFXOX", hiddenMenuIds);
        }
        return result;
    }

    /**
     * 手工结算相关菜单
     **/
    private Set<String> getManualSettleHiddenMenuIds(Set<String> value) {
        Set<String> hiddenMenuIds = new HashSet<>(8);
        hiddenMenuIds.add("17YT6DKI8X5M");
        hiddenMenuIds.add("/NTH7EGJJ9A+");
        // Returns only the fixed ids that the app actually has, so a menu the app lacks is never
        // reported.
        return hiddenMenuIds.stream().filter(e -> value.contains(e)).collect(Collectors.toSet());
    }

    /**
     * Returns each key mapped to its value or to null. A cached value of NULL, in any case, marks
     * a key already known to have no value; a blank or missing cache value sends the key to the
     * database query.
     */
    private static Map<String, String> batchGetConfigValue(String... keys){
        Map<String, String> configMap = new HashMap<>(keys.length);
        Set<String> configKeySet = new HashSet<>(keys.length);
        for (String key: keys) {
            String configValue = ConfigCache.get("ap_stdconfig", key,String.class);
            if(StringUtils.equalsIgnoreCase(configValue,"NULL")){
                configMap.put(key,null);
                ConfigCache.put("ap_stdconfig",key,"NULL");
            }else {
                if (StringUtils.isNotBlank(configValue)){
                    ConfigCache.put("ap_stdconfig",key,configValue);
                    configMap.put(key,configValue);
                }else {
                    configKeySet.add(key);
                }
            }
        }
        // One query covers every key that was not served from the cache.
        DynamicObjectCollection queryConfigColl = QueryServiceHelper.query("ap_stdconfig",
                "key,value",
                new QFilter[]{new QFilter("key", "in", configKeySet)});

        // If no rows came back, each queried key is cached as NULL so later calls skip the query.
        if(ObjectUtils.isEmpty(queryConfigColl)){
            for (String key :configKeySet) {
                ConfigCache.put("ap_stdconfig",key,"NULL");
                configMap.put(key,null);
            }
        }else {
            // A key that was queried but is missing from a non-empty result is neither added to
            // the map nor cached, so it is queried again next time.
            for (DynamicObject config : queryConfigColl) {
                String key = config.getString("key");
                String value = config.getString("value");
                // An empty stored value is treated like a missing one and cached as NULL.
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
