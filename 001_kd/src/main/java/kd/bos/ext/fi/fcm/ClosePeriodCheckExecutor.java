package kd.bos.ext.fi.fcm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.fcm.mservice.CheckItemDetail;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Runs close-period check items (fcm_checkitem: number, name, suggest type, plug-in class and its
 * parameters as JSON) for one org and period, each through its {@link IClosePeriodCheckPlugin}.
 */
public class ClosePeriodCheckExecutor {

    private static final Log LOG = LogFactory.getLog(ClosePeriodCheckExecutor.class);

    public static final ClosePeriodCheckExecutor instance = new ClosePeriodCheckExecutor();

    private static final String CHECK_ITEM = "fcm_checkitem";

    /**
     * One result per check item: SUCCESS when its plug-in passes, FAIL with the plug-in's messages
     * and the bills it points at when it does not, ERROR when the plug-in can't be run.
     */
    public CheckExecutionResult execute(CheckItemExecutionParam param) {
        List<CheckExecutionResult.CheckResultWrapper> results = new ArrayList<>();
        List<Long> ids = param.getCheckItemIds() == null ? Collections.emptyList() : param.getCheckItemIds();
        Map<Object, DynamicObject> items = BusinessDataServiceHelper.loadFromCache(ids.toArray(), CHECK_ITEM);
        for (Long id : ids) {
            DynamicObject item = items.get(id);
            if (item == null) {
                continue;
            }
            CheckItemDetail detail = new CheckItemDetail(id, item.getString("number"), item.getString("name"),
                    item.getString("suggesttype"));
            results.add(runItem(param, item, detail));
        }
        return new CheckExecutionResult(results);
    }

    @SuppressWarnings("unchecked")
    private CheckExecutionResult.CheckResultWrapper runItem(CheckItemExecutionParam param, DynamicObject item,
            CheckItemDetail detail) {
        CheckContext context = new CheckContext(param.getOrgId(), param.getBizAppId(), param.getSubBizAppCode(),
                param.getPeriodId(), param.getPeriodStartDate(), param.getPeriodEndDate());
        String params = item.getString("pluginparams");
        context.setPluginDefineParams(StringUtils.isEmpty(params) ? Collections.emptyMap() : JSON.parseObject(params, Map.class));
        try {
            IClosePeriodCheckPlugin plugin = (IClosePeriodCheckPlugin) Class.forName(item.getString("plugin"))
                    .getDeclaredConstructor().newInstance();
            CheckResult result = plugin.execute(context);
            if (result.getIsSuccess()) {
                return new CheckExecutionResult.CheckResultWrapper(detail, ExecuteStatus.SUCCESS, join(result.getMessages()));
            }
            CheckExecutionResult.CheckResultWrapper wrapper = new CheckExecutionResult.CheckResultWrapper(detail,
                    ExecuteStatus.FAIL, join(result.getMessages()));
            wrapper.setOnlineViewId(result.getOnlineViewId());
            if (StringUtils.isNotEmpty(result.getOnlineQueryParams())) {
                wrapper.setBillFilters(new QFilter[] {QFilter.fromSerializedString(result.getOnlineQueryParams())});
            }
            return wrapper;
        } catch (Throwable e) {
            LOG.error("close period check item " + detail.getNumber() + " failed", e);
            return CheckExecutionResult.CheckResultWrapper.error(detail, String.format(ResManager.loadKDString(
                    "检查项“%1$s”执行异常：%2$s", "ClosePeriodCheckExecutor_0", "bos-ext-fi"), detail.getName(), e.getMessage()));
        }
    }

    private static String join(List<String> messages) {
        return messages == null ? null : String.join("\n", messages);
    }

    /**
     * The filters of a standard check item on a bill: the context's org on the org field, and the
     * context's period on the period field (the period's dates when the context has them, else its
     * id).
     */
    public static List<QFilter> buildFiltersForStandardCheckitem(CheckContext context, String entityName,
            String periodProp, String orgProp) {
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter(orgProp, "=", context.getOrgId()));
        if (context.getPeriodStartDate() != null && context.getPeriodEndDate() != null) {
            filters.add(new QFilter(periodProp, ">=", context.getPeriodStartDate()));
            filters.add(new QFilter(periodProp, "<=", context.getPeriodEndDate()));
        } else {
            filters.add(new QFilter(periodProp, "=", context.getPeriodId()));
        }
        return filters;
    }

    /**
     * Whether the app has the check item of this number enabled for the org and book type
     * (fcm_checkitemcfg rows).
     */
    public static boolean isCheckItemEnable(String bizAppNumber, String bookTypeId, long orgId, String checkItemNumber) {
        return QueryServiceHelper.exists("fcm_checkitemcfg", new QFilter[] {
                new QFilter("bizapp", "=", bizAppNumber), new QFilter("booktype", "=", bookTypeId),
                new QFilter("org", "=", orgId), new QFilter("checkitem.number", "=", checkItemNumber),
                new QFilter("enable", "=", true)});
    }
}
