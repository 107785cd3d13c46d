/*
 * Runs one voucher operation over a set of bill ids as a Callable that returns the operation's
 * result. call first installs a copy of the captured RequestContext, so the work runs in the
 * submitter's context on whatever thread executes it. doTask then resolves the operation key,
 * builds the option variables and executes the operation through OperationServiceHelper. It hands
 * the result to FahOperateUtil to check and cache under the task id. An exception inside that
 * execution becomes a failed result, and the task's progress cache entry is marked finished with
 * the error message.
 */
package kd.bos.ext.fi.ai.operate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.dap.cache.CacheHelper;
import kd.bos.ext.fi.ai.dap.cache.CacheModule;
import kd.bos.ext.fi.ai.dap.cache.DistributeCache;
import kd.bos.ext.fi.ai.v2.fah.FahSerializeHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FahOperateTask implements Callable<OperationResult> {

    private final static Log logger = LogFactory.getLog(FahOperateTask.class);

    /**
     * This key holds the progress value in the cached map, and the same key with "_error" appended
     * holds the failure message.
     */
    public final static String CURRTASKKEY = "currProgress";
    public String operateClassName;
    RequestContext rc;
    Set<Long> idSet;
    String entityId;
    String taskId;
    String operateKey;
    String optionStr;
    boolean isReverse;
    String requestId;

    public FahOperateTask(){

    }

    public FahOperateTask(RequestContext rc, Set<Long> idSet, String entityId, String taskId, String operateKey, String optionStr,boolean isReverse,String requestId) {
        this.rc = rc;
        this.idSet = idSet;
        this.entityId = entityId;
        this.taskId = taskId;
        this.operateKey = operateKey;
        this.optionStr = optionStr;
        this.isReverse = isReverse;
        this.requestId = requestId;
    }

    @Override
    public OperationResult call() {
        RequestContext.copyAndSet(rc);
        return doTask();
    }

    private OperationResult doTask() {
        List<Map<String, Object>> opts = EntityMetadataCache.getDataEntityOperate(entityId);
        String voucherOpt = operateKey;
        // With no explicit key, the first declared operation whose type matches
        // "reverseglandacctje" (when reversing) or "generatevoucher" (otherwise) is chosen,
        // ignoring case; if none matches, voucherOpt stays empty.
        if(StringUtils.isEmpty(voucherOpt)) {
            String paramValue = isReverse ?  "reverseglandacctje": "generatevoucher";
            String keyName = paramValue;
        	 for (Map<String, Object> opt : opts) {
                 String optKey = (String) opt.get("type");
                 if (optKey.equalsIgnoreCase(keyName)) {
                     voucherOpt = (String) opt.get("key");
                     break;
                 }
             }
        }
       
        OperateOption create = OperateOption.create();

        // Caller variables are copied first, so the four fixed variables set below overwrite any
        // caller entry with the same name.
        if(null != optionStr) {
            Map<String, String> optionMap = FahSerializeHelper.getInstance().parse(optionStr, Map.class);
            for (Map.Entry<String, String> entrySet : optionMap.entrySet()) {
                create.setVariableValue(entrySet.getKey(), entrySet.getValue());
            }
        }

        // The task id is passed as GenerateProcessKey so the operation and this task refer to the
        // same progress entry.
        create.setVariableValue("GenerateProcessKey", taskId);
        create.setVariableValue("build_mode", "true");
        create.setVariableValue("entityId", entityId);
        create.setVariableValue("requestId",requestId);

        // This check sits outside the try, so a null id set is thrown to the caller instead of
        // being turned into a failed result.
        if(null == idSet) {
            throw new RuntimeException("idSet is null");
        }

        try {
            long start = System.currentTimeMillis();
            OperationResult operationResult = OperationServiceHelper.executeOperate(voucherOpt, entityId, idSet.toArray(), create);

            // A failure while checking or caching the result is also caught below and reported as
            // an error result.
            FahOperateUtil.checkAndCacheOperationResult(taskId, operationResult);

            long end = System.currentTimeMillis();
            logger.info("{}_cost, {} ms, requestId: {}",voucherOpt,(end-start),requestId);
            return operationResult;
        } catch (Exception e) {
            logger.error("{}_error：{}",voucherOpt,e.getMessage());
            return buildErrorResult(e);
        }
    }

    /**
     * Writes a progress of 100 with the error message under the task id, so anything polling that
     * cache entry sees the task end, then returns an unsuccessful result with the same message.
     */
    OperationResult buildErrorResult(Exception e) {
        String message = e.getMessage();
        String progressTag = taskId;
        DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);
        Map<String, Object> cacheDataMap = new HashMap<>(8);
        cacheDataMap.put(FahOperateTask.CURRTASKKEY, 100);
        cacheDataMap.put(FahOperateTask.CURRTASKKEY + "_error", message);
        distributeCache.put(progressTag, SerializationUtils.toJsonString(cacheDataMap));
        OperationResult operationResult = new OperationResult();
        operationResult.setSuccess(false);
        operationResult.setMessage(message);
        return operationResult;
    }



}
