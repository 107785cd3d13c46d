/*
 * Gathers close and anti-close check results in memory, grouped by an org and book key, and writes
 * them out when closed. Each collect overload feeds one map from key to result list. close then
 * passes each list to ClosePeriodResultServiceHelper, under a key taken from the operation option
 * or from the close event ID.
 */
package kd.bos.ext.fi.operation.closeperiod.result;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.util.StringUtils;

/**
 * 结账、反结账检查结果收集器,按组织、账簿缓存结账结果信息。
 * 关闭时写入结账结果服务缓存记录
 */
public class ClosePeriodResultCollector implements AutoCloseable {

    /**
     * Maps each result key to its check results. A list is created on first use, so a key maps to
     * an empty list only if an empty collection was added.
     */
    private final Map<String, List<CloseCheckItemResult>> results;

    private final OperateOption operateOption;

    private final String closeEventId;

    public ClosePeriodResultCollector(OperateOption operateOption, String closeEventId) {
        this.operateOption = operateOption;
        this.closeEventId = closeEventId;
        this.results = new HashMap<>();
    }

    /**
     * 添加结账结果信息,按组织、账簿缓存
     *
     * @param companyId    公司ID
     * @param bookTypeId   账簿类型ID
     * @param checkContent 校验内容
     */
    public void collect(long companyId, long bookTypeId, CloseCheckItemResult checkContent) {
        // A positive book type is joined into the key: company 100 with book type 5 gives "100_5".
        // A book type of 0 or less gives just "100".
        collect((bookTypeId > 0L) ? companyId + "_" + bookTypeId : String.valueOf(companyId), checkContent);
    }

    public void collect(String resultKey, CloseCheckItemResult checkContent) {
        results.computeIfAbsent(resultKey, k -> new ArrayList<>(10)).add(checkContent);
    }

    public void collect(String resultKey, Collection<CloseCheckItemResult> checkContent) {
        results.computeIfAbsent(resultKey, k -> new ArrayList<>(10)).addAll(checkContent);
    }

    /**
     * 写入结账结果服务缓存记录
     */
    @Override
    public void close() {
        String closeCacheKey = operateOption.getVariableValue("closeCacheKey", "");
        // 有结账缓存键时全部结果写入该键，否则按结账事件ID加结果键分别写入
        if (StringUtils.isNotEmpty(closeCacheKey)) {
            results.forEach((resultKey, resultList) ->
                    ClosePeriodResultServiceHelper.recordItemResult(closeCacheKey, resultList));
        } else if (StringUtils.isNotEmpty(closeEventId)) {
            // The event ID and result key are joined with no separator, so event "E1" and key
            // "100_5" give "E1100_5". If there is neither a cache key nor an event ID, nothing is
            // written.
            results.forEach((resultKey, resultList) ->
                    ClosePeriodResultServiceHelper.recordItemResult(closeEventId + resultKey, resultList));
        }
    }
}
