/*
 * Runs the period-end reconciliation check against the general ledger for a business app during
 * period close and records the outcome as a check-item row. executeOperate reads the app, book
 * type, target period and cache key from the options. It resolves the org and business book from
 * the first entity and the previous period, then confirms the ledger book's current period. check
 * calls the reconciliation service and appends a result row to the check-item entity held in the
 * shared "gl" app cache. The entity is deserialized from the cache and written back under the same
 * key.
 */
package kd.bos.ext.fi.operation.closeperiod;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class IntellCheckService {

    private static final Log logger = LogFactory.getLog(IntellCheckService.class);

    /**
     * Error codes carried by the KDBizException from the reconciliation service: FAIL marks an
     * unbalanced result, ERROR a failure during reconciliation.
     */
    private static final String FAIL = "2";
    private static final String ERROR = "7";

    // 应用与总账账簿上对应业务账簿字段的映射
    public static Map<String, String> appConfig = new HashMap<>();
    static {
        appConfig.put("fa", "assetbook");
        appConfig.put("cal", "costaccount");
        appConfig.put("ar", "policybook");
    }

    /**
     * Shared "gl" app cache; the key "periodClose_" + closeCacheKey must already hold a serialized
     * bd_closecheckitem entity when executeOperate runs.
     */
    private static IAppCache cache = AppCache.get("gl");

    protected static void executeOperate(DynamicObject[] objs, OperateOption options, OperationResult operationResult) {
        String appNumber = options.getVariableValue("bizapp", "");
        String cacheKey = "periodClose_" + options.getVariableValue("closeCacheKey");
        logger.info("con_check_appNumber:" + appNumber);
        // An empty app number or gl returns without touching the result or the cache.
        if (!StringUtils.isNotEmpty(appNumber) || "gl".equalsIgnoreCase(appNumber)) {
            // gl核算无智能核对
            return;
        }
        logger.info("con_check_begin");
        // 根据本期找上一期期末
        DynamicObject bizBook = objs[0];
        Long acctOrg = (Long)bizBook.getDynamicObject("org").getPkValue();

        Map<String, Object> param = new HashMap<>(5);
        String booktypeField = options.getVariableValue("booktype", "");

        QFilter typeFilter = null;
        if (StringUtils.isNotEmpty(booktypeField)) {
            Long typeId = bizBook.getLong(booktypeField);
            typeFilter = new QFilter(booktypeField, "=", typeId);
        }
        QFilter orgFilter = new QFilter("org", "=", acctOrg);
        String bizBookEntity = bizBook.getDataEntityType().getName();
        // For ar the book is looked up in ar_policy instead of the entity's own type.
        if ("ar".equalsIgnoreCase(appNumber)) {
            // 应收策略的特殊处理
            bizBookEntity = "ar_policy";
        }
        bizBook = QueryServiceHelper.queryOne(bizBookEntity, "id", new QFilter[] {typeFilter, orgFilter});
        Long bizBookId = bizBook == null ? null : bizBook.getLong("id");
        // ap and cas use 0 as book id, which also selects the accounttype '1' filter in
        // getPeriodId.
        if ("ap".equalsIgnoreCase(appNumber)
                || "cas".equalsIgnoreCase(appNumber)) {
            // 应付和出纳没有账簿，该账簿id传0
            bizBookId = 0L;
        }
        // The target period comes from option "reachperiod" (default "0"); the check uses the
        // period before it.
        Long currperiod = getPrePeriod(Long.parseLong(options.getVariableValue("reachperiod", "0")));
        Long periodId = getPeriodId(appNumber, bizBookId, acctOrg);
        // When either period resolves to 0 the check is skipped and the result and cache stay
        // unchanged.
        if (periodId.equals(0L) || currperiod.equals(0L)) {
            // 账簿不存在或账簿期间错误
            logger.info("con_check_no_period");
            return;
        }
        param.put("periodId", currperiod);
        param.put("appNumber", appNumber);
        param.put("bizBookId", bizBookId);
        param.put("orgId", acctOrg);
        param.put("init", false);

        // 读取缓存中的检查项
        String cacheValue = cache.get(cacheKey, String.class);
        DynamicObject checkData = (DynamicObject)DataEntitySerializer.deSerializerFromString(cacheValue,
                EntityMetadataCache.getDataEntityType("bd_closecheckitem"));
        DynamicObjectCollection entitys = checkData.getDynamicObjectCollection("entryentity");
        // check appends its row to checkData's entry collection, so serializing checkData
        // afterwards stores the new row in the cache.
        check(operationResult, param, checkData.getDynamicObjectCollection("entryentity"));
        // 反向写入缓存
        cache.put(cacheKey, DataEntitySerializer.serializerToString(checkData));
    }

    /**
     * Returns the non-adjusting period of the same period type with the highest id below
     * reachperiod, or 0 if none. Example: same-type periods 101 and 103 and target 105 give 103.
     */
    private static Long getPrePeriod(Long reachperiod) {
        if (reachperiod == null) {
            return 0L;
        }
        String entityName = "bd_period";
        String selector = "id,name,periodtype.id periodtype_id,periodyear,periodnumber,begindate,enddate";
        DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(reachperiod, entityName);
        Object periodtypeid = currPeriod.get("periodtype_id");

        QFilter filterDate = new QFilter("id", "<", reachperiod);
        QFilter isAdjust = new QFilter("isadjustperiod", "=", false);
        QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);

        DynamicObjectCollection perPeriods = QueryServiceHelper.query(entityName, selector,
                new QFilter[] {filterDate, filterType, isAdjust}, "id desc", 1);
        if (perPeriods == null || perPeriods.size() == 0) {
            // 期间不存在，不检查
            return 0L;
        }
        return perPeriods.get(0).getLong("id");
    }

    /**
     * 获取总账账簿的当前期间
     */
    private static Long getPeriodId(String appNumber, Long bizBookId, Long acctOrgId) {
        // Only enabled ledger books of the org are considered.
        QFilter orgFilter = new QFilter("org", "=", acctOrgId);
        QFilter enableFilter = new QFilter("enable", "=", '1');
        DynamicObject[] acctBooks = null;
        // For mapped apps, returns the current period of the first ledger book whose linked-book
        // collection contains bizBookId (matched on fbasedataid_id), else 0.
        if (appConfig.get(appNumber) != null) {
            String acctorgSelectFields = "org.id,curperiod.id," + appConfig.get(appNumber) + ".id";
            acctBooks = BusinessDataServiceHelper.load("gl_accountbook", acctorgSelectFields,
                    new QFilter[] {orgFilter, enableFilter});
            for (DynamicObject acctBook : acctBooks) {
                DynamicObjectCollection bizBooks = (DynamicObjectCollection)acctBook.get(appConfig.get(appNumber));
                if (bizBooks == null || bizBooks.size() == 0) {
                    continue;
                }
                for (DynamicObject eachBook : bizBooks) {
                    if (bizBookId != null && bizBookId.longValue() == eachBook.getLong("fbasedataid_id")) {
                        return acctBook.getLong("curperiod_id");
                    }
                }
            }
            return 0L;
        } else {
            // 没有对应的业务账簿字段，直接取总账账簿
            QFilter booksTypeFilter = null;
            // Without a business book id the lookup is limited to books of account type '1'; the
            // first loaded book's current period is returned, or 0 when none load.
            if (bizBookId == null || bizBookId == 0) {
                booksTypeFilter = new QFilter("bookstype.accounttype", "=", '1');
            }
            String acctorgSelectFields = "org.id,curperiod.id";
            acctBooks = BusinessDataServiceHelper.load("gl_accountbook", acctorgSelectFields,
                    new QFilter[] {orgFilter, enableFilter, booksTypeFilter});
            return acctBooks.length > 0 ? acctBooks[0].getLong("curperiod_id") : 0L;
        }
    }

    @SuppressWarnings("unchecked")
    private static void check(OperationResult operationResult, Map param, DynamicObjectCollection entitys) {
        String icon = "/icons/pc/entrance/zz_pztx_48_48.png";
        String errorMsg = null;
        String errorCode = null;
        String result = null;

        try {
            logger.info("con_check_mservice,param:" + JSONObject.toJSONString(param));
            result = (String)DispatchServiceHelper.invokeBizService("fi", "frm",
                    "ReconciliationService", "execute", new Object[] {JSONObject.toJSONString(param)});
        } catch (KDBizException e) {
            // 2和7需要在列表显示具体的信息。
            errorMsg = e.getMessage();
            errorCode = e.getErrorCode().getCode();
            if (e.getArgs().length > 0) {
                result = e.getArgs()[0].toString();
            }
        }
        logger.info("con_check_result:" + errorMsg);
        if (errorMsg != null) {
            logger.info("con_check_result:error");
            if (FAIL.equals(errorCode)) {
                // 不平时
                setCheckInfo(entitys,
                        ResManager.loadKDString("本期与总账对账不平。", "ClosePeriodOp_28", "bos-ext-fi"),
                        "0", result, "frm_reconciliation_rst_fst", null, icon);
            } else if (ERROR.equals(errorCode)) {
                // 异常时
                setCheckInfo(entitys,
                        ResManager.loadKDString("本期与总账对账不平。", "ClosePeriodOp_28", "bos-ext-fi"),
                        "0", result, null, errorMsg, icon);
            }
            operationResult.setSuccess(false);
            return;
        }
        logger.info("con_check_result:success");
        // On success a row with state "1" is added and the result is left as it was.
        setSuccessInfo(entitys, ResManager.loadKDString("期末对账检查", "ClosePeriodOp_29", "bos-ext-fi"),
                "1", icon);
    }

    /**
     * Builds on setSuccessInfo's row and adds the form query, form number and message used to show
     * details.
     */
    private static DynamicObject setCheckInfo(DynamicObjectCollection entitys, String checkitem,
            String checkstate, String formquery, String formnumber, String message, String menuid) {
        DynamicObject entity = setSuccessInfo(entitys, checkitem, checkstate, menuid);
        entity.set("formquery", formquery);
        entity.set("formnumber", formnumber);
        entity.set("message", message);

        return entity;
    }

    private static DynamicObject setSuccessInfo(DynamicObjectCollection entitys, String checkitem,
            String checkstate, String menuid) {
        // Creates a row of the collection's own type, appends it and returns it so callers can set
        // further fields.
        DynamicObject entity = new DynamicObject(entitys.getDynamicObjectType());
        entity.set("checkitem", checkitem);
        entity.set("checkstate", checkstate);
        entity.set("menuid", menuid);
        entitys.add(entity);

        return entity;
    }
}
