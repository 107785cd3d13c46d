/*
 * Reads bill parameter records from fa_billparam by cloud id, app id and parameter key, restricted
 * to enabled rows and narrowed by optional extra filters. queryOne and query load through the
 * cache and return null when nothing matches; getStringValue reads one record's value or
 * value_tag, and the typed getters parse that string. existsParamType checks fa_billparam_type for
 * a parameter type under a fixed cloud.
 */
package kd.bos.ext.fi.fa.business.util;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

public class FiBillParamUtil {
    private static Log log = LogFactory.getLog(FiBillParamUtil.class);

    @SdkDeprecated
    public static DynamicObject queryOne(String cloudId, String appId, String paramKey, List<QFilter> customFilters) {
        // All three keys must be non-empty or a KDBizException is thrown before any lookup;
        // customFilters may be null or empty.
        if (!StringUtils.isEmpty(paramKey) && !StringUtils.isEmpty(cloudId) && !StringUtils.isEmpty(appId)) {
            QFilter filter = new QFilter("param", "=", paramKey);
            filter.and("bizcloud", "=", cloudId);
            filter.and("bizapp", "=", appId);
            filter.and("enable", "=", true);
            // Each extra filter is AND-ed onto the base filter, so extra filters can only narrow
            // the match.
            if (CollectionUtils.isNotEmpty(customFilters)) {
                for (QFilter customFilter : customFilters) {
                    filter.and(customFilter);
                }
            }

            // Only id, value, value_tag, description, enable and syspre are requested for the
            // single record.
            DynamicObject paramObj = BusinessDataServiceHelper.loadSingleFromCache("fa_billparam", BillUtil.comma(new String[]{"id", "value", "value_tag", "description", "enable", "syspre"}), new QFilter[]{filter});
            if (paramObj == null) {
                log.info("根据cloudId[{}]、appId[{}]、paramKey[{}]、customFilters[{}]未找到fa_billparam数据或配置已被禁用！", new Object[]{cloudId, appId, paramKey, customFilters});
                return null;
            } else {
                return paramObj;
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("云ID、应用ID、参数key都不能为空。", "FiBillParamUtil_0", "bos-ext-fi", new Object[0]));
        }
    }

    @SdkDeprecated
    public static DynamicObjectCollection query(String cloudId, String appId, String paramKey, List<QFilter> customFilters) {
        if (!StringUtils.isEmpty(paramKey) && !StringUtils.isEmpty(cloudId) && !StringUtils.isEmpty(appId)) {
            QFilter filter = new QFilter("param", "=", paramKey);
            filter.and("bizcloud", "=", cloudId);
            filter.and("bizapp", "=", appId);
            filter.and("enable", "=", true);
            if (CollectionUtils.isNotEmpty(customFilters)) {
                for (QFilter customFilter : customFilters) {
                    filter.and(customFilter);
                }
            }

            // Requests org, depreuse and entity besides the fields queryOne loads.
            String selectFields = BillUtil.comma(new String[]{"id", "org", "depreuse", "entity", "value", "value_tag", "description", "enable", "syspre"});
            Map<Object, DynamicObject> paramObjsMap = BusinessDataServiceHelper.loadFromCache("fa_billparam", selectFields, new QFilter[]{filter});
            DynamicObjectCollection paramObjs = new DynamicObjectCollection();
            // The cache returns a map keyed by id; its values are copied into a new collection for
            // the caller.
            paramObjs.addAll(paramObjsMap.values());
            // No match gives null rather than an empty collection, so callers must null-check.
            if (CollectionUtils.isEmpty(paramObjs)) {
                log.info("根据cloudId[{}]、appId[{}]、paramKey[{}]、customFilters[{}]未找到fa_billparam数据或配置已被禁用！", new Object[]{cloudId, appId, paramKey, customFilters});
                return null;
            } else {
                return paramObjs;
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("云ID、应用ID、参数key都不能为空。", "FiBillParamUtil_0", "bos-ext-fi", new Object[0]));
        }
    }

    public static String getStringValue(String cloudId, String appId, String paramKey, List<QFilter> customFilters, boolean returnTag) {
        DynamicObject paramObj = queryOne(cloudId, appId, paramKey, customFilters);
        // returnTag picks value_tag instead of value; a missing record gives null.
        return paramObj == null ? null : paramObj.getString(returnTag ? "value_tag" : "value");
    }

    public static Integer getIntegerValue(String cloudId, String appId, String paramKey, List<QFilter> customFilters) {
        String valueStr = getStringValue(cloudId, appId, paramKey, customFilters, false);
        // Null or empty text gives null; non-numeric text such as "1.5" makes Integer.parseInt
        // throw NumberFormatException.
        return StringUtils.isEmpty(valueStr) ? null : Integer.parseInt(valueStr);
    }

    public static Long getLongValue(String cloudId, String appId, String paramKey, List<QFilter> customFilter) {
        String valueStr = getStringValue(cloudId, appId, paramKey, customFilter, false);
        // Same rule as getIntegerValue, with Long range.
        return StringUtils.isEmpty(valueStr) ? null : Long.parseLong(valueStr);
    }

    public static boolean getBooleanValue(String cloudId, String appId, String paramKey, List<QFilter> customFilter) {
        String valueStr = getStringValue(cloudId, appId, paramKey, customFilter, false);
        // Boolean.parseBoolean is true only for "true" in any case, so "1" or "yes" gives false,
        // as does a missing value.
        return StringUtils.isEmpty(valueStr) ? false : Boolean.parseBoolean(valueStr);
    }

    public static BigDecimal getBigDecimalValue(String cloudId, String appId, String paramKey, List<QFilter> customFilter) {
        String valueStr = getStringValue(cloudId, appId, paramKey, customFilter, false);
        // Text must be a valid BigDecimal, such as "12.50"; otherwise the constructor throws
        // NumberFormatException.
        return StringUtils.isEmpty(valueStr) ? null : new BigDecimal(valueStr);
    }

    public static List<String> getListValue(String cloudId, String appId, String paramKey, List<QFilter> customFilter) {
        String valueStr = getStringValue(cloudId, appId, paramKey, customFilter, false);
        // Splits on commas without trimming: "a, b,,c," gives ["a", " b", "", "c"], since
        // String.split drops only trailing empty parts.
        return StringUtils.isEmpty(valueStr) ? null : Arrays.stream(valueStr.split(",")).collect(Collectors.toList());
    }

    public static boolean existsParamType(String appId, String paramKey) {
        // Unlike the other lookups this has no empty-key check and no enable filter, and matches a
        // fixed bizcloud value with the app id and the number.
        return QueryServiceHelper.exists("fa_billparam_type", new QFilter[]{new QFilter("bizcloud", "=", "83bfebc8000002ac"), new QFilter("bizapp", "=", appId), new QFilter("number", "=", paramKey)});
    }
}
