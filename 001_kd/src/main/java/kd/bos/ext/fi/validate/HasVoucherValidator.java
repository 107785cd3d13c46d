/*
 * Rejects the current operation for bills that already have vouchers. The check runs only when
 * BuildXlaOrGlSelectModeServiceImpl reports true for the entity, or when the entity is one of the
 * bill form types flagged for vouchers. That list is kept in the ai app cache and loaded from
 * bos_entityobject on first use. DapVoucherUtil.getBillIdByFahAndAiTracker supplies the tracked
 * ids, and each bill found among them gets an error naming the operation.
 */
package kd.bos.ext.fi.validate;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.ext.fi.ai.v2.fah.BuildXlaOrGlSelectModeServiceImpl;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.log4j.Logger;

/****
 * 单据是否生成凭证检查校验器
 */
public class HasVoucherValidator extends AbstractValidator {
    
    private static Logger log = Logger.getLogger(HasVoucherValidator.class);
    
    private static final String FI_AI_DAP_BILLTYPE = "fi-ai-dap-billtype";

    @Override
    public void validate() {
        log.info("执行“单据是否生成凭证校验器”校验");
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        
        validateFahAndAiDapTracker();
    }
    
    /**
     * 当单据启用了财务集成的凭证生成方式，或单据类型属于可生成凭证的单据类型（缓存）时，
     * 检查单据是否已生成凭证。
     */
    private void validateFahAndAiDapTracker() {
        // Either condition is enough to go on. Because of short-circuit evaluation, the cache
        // lookup runs only when the service returns false.
        if (!new BuildXlaOrGlSelectModeServiceImpl().getBuildXlaOrGlSelectMode(this.getEntityKey()) 
            && !this.getCachedVoucherBillTypes().contains(this.getEntityKey())) {
            return;
        }
        
        Set<Long> idSet = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            idSet.add(dataEntity.getDataEntity().getLong("id"));
        }
        
        // The result maps keys to sets of bill ids. Only the id sets are read here, so the keys do
        // not change the outcome.
        Map<String, Set<Long>> billIdMap = DapVoucherUtil.getBillIdByFahAndAiTracker(getEntityKey(), idSet);

        if (billIdMap.isEmpty()) {
            return;
        }

        // 存在已生成凭证的单据，则添加错误信息
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Long id = dataEntity.getDataEntity().getLong("id");
            // The loop does not stop at the first match, so a bill whose id appears in several
            // sets gets one error per set.
            for (Map.Entry<String, Set<Long>> entry : billIdMap.entrySet()) {
                if (entry.getValue().contains(id)) {
                    String operationName = this.getOperationName();

                    if (ResManager.loadKDString("未知方法", "HasVoucherValidator_0", "bos-ext-fi", new Object[0]).equals(operationName)) {
                        operationName =  ResManager.loadKDString("执行该操作", "HasVoucherValidator_1", "bos-ext-fi", new Object[0]);
                    }

                    String message = String.format(ResManager.loadKDString("单据已生成凭证，不能%1$s。", "HasVoucherValidator_2", "bos-ext-fi", new Object[0]), operationName);
                    addMessage(dataEntity, message, ErrorLevel.Error);
                }
            }

        }
    }
    
    private Set<String> getCachedVoucherBillTypes() {
        // The set is shared through the ai app cache under FI_AI_DAP_BILLTYPE. While an entry is
        // cached, that set is returned and the query below does not run.
        IAppCache cache = AppCache.get("ai");
        Set<String> billTypes = cache.get(FI_AI_DAP_BILLTYPE, Set.class);
        if (null == billTypes) {
            billTypes = new HashSet<>();
            // Only form models whose voucher flag is 1 count. Their entity ids are the bill type
            // keys compared with getEntityKey.
            QFilter modeltypeQfilter = new QFilter("modeltype", QCP.equals, "BillFormModel");
            QFilter voucherQfilter = new QFilter("voucher", QCP.equals, "1");
            try (DataSet childDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),  "bos_entityobject", "id",
                    new QFilter[] {modeltypeQfilter, voucherQfilter}, null);) {
                Iterator<Row> childIte = childDataSet.iterator();
                while (childIte.hasNext()) {
                    Row rowChild = childIte.next();
                    billTypes.add(rowChild.getString("id"));
                }
            }
            // An empty result is stored as well, so it is returned as is on later calls.
            cache.put(FI_AI_DAP_BILLTYPE, billTypes);
        }
        return billTypes;
    }
}
