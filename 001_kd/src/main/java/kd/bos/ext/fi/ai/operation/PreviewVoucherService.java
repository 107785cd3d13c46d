/*
 * Runs a voucher preview operation along one of two paths, chosen in excute by the option variable
 * build_mode. When it is not "true", the base operation runs first and the ids it accepted go to
 * the remote BuildVoucherService, one call per bill type; event bills are further split by event
 * class. The outcome is then read back through the gl app cache. When build_mode is "true", the
 * ids are stored in the billIds field and the GenerateProcessKey option is copied before the base
 * operation runs. callOperation keeps only the succeeded objects and prefixes error messages with
 * bill numbers, and executeOperate sends the remaining ids to IBuildXLAAndGLService. Finally the
 * serialized result and a progress of 100 are written to a distributed cache under that key.
 */
package kd.bos.ext.fi.ai.operation;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.dap.cache.CacheHelper;
import kd.bos.ext.fi.ai.dap.cache.CacheModule;
import kd.bos.ext.fi.ai.dap.cache.DistributeCache;
import kd.bos.ext.fi.ai.v2.fah.BuildXLAAndGLUtils;
import kd.bos.ext.fi.ai.v2.fah.ExtDataQueryHelper;
import kd.bos.ext.fi.ai.v2.fah.FahSerializeHelper;
import kd.bos.ext.fi.ai.v2.fah.constant.BuildVoucherServiceParamConstants;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.DapEntityOperateService;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 重写生成凭证的服务为预览凭证
 */
public class PreviewVoucherService extends DapEntityOperateService {

    private static final Log log = LogFactory.getLog(PreviewVoucherService.class);

    private Set<Long> billIds;
    /**
     * 基础平台生成唯一key
     */
    private String GenerateProcessKey = "";

    @Override
    public OperationResult excute(Object[] ids) throws Exception {
        String buildMode = getOption().getVariableValue("build_mode", (String) null);
        if("true".equalsIgnoreCase(buildMode)){
            return getXlaOperationResult(ids);
        }else{
            return getVoucherOperationResult(ids);
        }
    }

    private OperationResult getVoucherOperationResult(Object[] ids) throws Exception {
        // The base operation runs before any voucher is built, so ids it rejects can be excluded
        // below.
        OperationResult sr = super.excute(ids);
        if (sr.getSuccessPkIds().size() == 0) {
            return sr;
        }
        Set<Long> billIds = new HashSet<>();
        // When the base operation reported any error or validation message, only its success ids
        // are previewed; otherwise every input id is. For example, with ids 1, 2 and 3 and a
        // failure on 2, only 1 and 3 go forward.
        if (sr.getAllErrorOrValidateInfo().size() > 0) {
            List<Object> successPkIds = sr.getSuccessPkIds();
            for (Object successId : successPkIds) {
                billIds.add(Long.valueOf(successId.toString()));
            }
        } else {
            for (Object id : ids) {
                billIds.add(Long.valueOf(id.toString()));
            }
        }
        Date start = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(start);
        // Field 13 is Calendar.SECOND, so the mark time is one second before now; 10:00:05 becomes
        // 10:00:04, and a second of 0 rolls back into the previous minute, giving 09:59:59.
        calendar.set(13, calendar.get(13) - 1);
        // Collects the option variables passed to the remote service as one JSON string; only the
        // variables actually present are added, and multidap alone is converted, to a Boolean that
        // is true only for the text "true".
        Map<String, Object> map = new HashMap<>(4);
        map.put("previewpageid", getOption().getVariableValue("previewpageid"));
        if (getOption().getVariables().containsKey("tempId")) {
            map.put("tempInfo", getOption().getVariableValue("tempId"));
        }
        if (getOption().getVariables().containsKey("multidap")) {
            map.put("multidap", Boolean.valueOf(getOption().getVariableValue("multidap")));
        }
        if (getOption().getVariables().containsKey("ignoretemplateunique")) {
            map.put("ignoretemplateunique", getOption().getVariableValue("ignoretemplateunique"));
        }
        if (getOption().getVariables().containsKey("vchtemplateprevoucher")) {
            map.put("vchtemplateprevoucher", getOption().getVariableValue("vchtemplateprevoucher"));
        }
        String paramStr = SerializationUtils.toJsonString(map);
        StringBuilder error = new StringBuilder();
        String errorMsg;
        // For the event entity, the ids are regrouped by the bill type ExtDataQueryHelper reports.
        // Groups typed as events are split again by event class, and every other group is built
        // under its own type. Error texts from all groups are appended with no separator.
        if ("ai_event".equals(getOperationContext().getEntityTypeId())) {
            Map<String, List<Long>> billTypeGroups = ExtDataQueryHelper.groupByBillType(billIds);
            for (Entry<String, List<Long>> billTypeGroup : billTypeGroups.entrySet()) {
                if ("ai_event".equals(billTypeGroup.getKey())) {
                    errorMsg = splitEventBuildVoucher(new HashSet<>(billTypeGroup.getValue()), paramStr);
                } else {
                    errorMsg = buildVoucher(billTypeGroup.getKey(), new HashSet<>(billTypeGroup.getValue()), paramStr);
                }
                if (StringUtils.isNotBlank(errorMsg)) {
                    error.append(errorMsg);
                }
            }
        } else {
            errorMsg = buildVoucher(getOperationContext().getEntityTypeId(), billIds, paramStr);
            if (StringUtils.isNotBlank(errorMsg)) {
                error.append(errorMsg);
            }
        }
        // Both cache entries are keyed by the preview page id. Only when both are blank is the
        // result rebuilt from the ids, the collected errors and the mark time; otherwise the base
        // operation result object is returned.
        IAppCache cache = AppCache.get("gl");
        String newCacheValue = cache.get("accSys_" + getOption().getVariableValue("previewpageid") + "_perviewvouchernew", String.class);
        String oldCacheValue = cache.get("accSys_" + getOption().getVariableValue("previewpageid") + "_perviewvoucher", String.class);
        if (StringUtils.isBlank(newCacheValue) && StringUtils.isBlank(oldCacheValue)) {
            return DapOperationResultHelper.buildResult(billIds.toArray(new Long[0]), error.toString(), sr, calendar.getTime());
        }
        return super.createOperationResult();
    }

    /**
     * 获取基础平台生成校验key
     */
    @Override
    public String getGenerateProcessKey() {
        // Holds "" unless setGenerateProKey found a GenerateProcessKey option variable.
        return this.GenerateProcessKey;
    }

    private OperationResult getXlaOperationResult(Object[] ids) throws Exception {
        // Unlike the voucher path, all input ids are taken here; ids that fail validation are
        // removed later, in doBuildXlaAndGlExecuteOperate.
        Set<Long> billIds = new HashSet<>(16);
        for (Object id : ids) {
            billIds.add(Long.valueOf(id.toString()));
        }
        // doBuildXlaAndGlExecuteOperate reads this field rather than a parameter, so it must be
        // set before the base excute below.
        this.billIds = billIds;
        long superStart = System.currentTimeMillis();
        // The key is read before the base operation runs because parseXlaParams adds it to the
        // service parameters.
        setGenerateProKey();
        log.info("--XlaAndGl--GenerateProcessKey:{};ids.size:{}", this.GenerateProcessKey, ((Integer)ids.length));
        OperationResult sr = super.excute(ids);
        log.info("super.excute+生成子分类账和总账合计耗时：{}", (System.currentTimeMillis() - superStart));
        // 生成完成后
        DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);
        // Existing progress data under the key is kept and only currProgress and operationResult
        // are overwritten. A missing entry starts from an empty map.
        String cacheData = distributeCache.get(this.GenerateProcessKey);
        Map<String,Object> cacheDataMap = new HashMap<>(8);
        if (cacheData != null) {
            cacheDataMap = SerializationUtils.fromJsonString(cacheData, Map.class);
        }
        cacheDataMap.put("currProgress", 100);
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        // Complex properties are included so that nested parts of the operation result are
        // serialized as well.
        option.setIncludeComplexProperty(true);
        cacheDataMap.put("operationResult", DataEntitySerializer.serializerToString(sr,option));
        distributeCache.put(this.GenerateProcessKey, SerializationUtils.toJsonString(cacheDataMap));
        return sr;
    }

    @Override
    protected DynamicObject[] callOperation(DynamicObject[] objs) {
        // Only in build_mode does the returned array shrink to objects whose pk is in the success
        // list; otherwise the base result passes through unchanged.
        DynamicObject[] results = super.callOperation(objs);
        String buildMode = getOption().getVariableValue("build_mode", (String) null);
        if("true".equalsIgnoreCase(buildMode)){
            // 校验失败的单据不往下操作
            List<Object> succids = getOperationResult().getSuccessPkIds();
            DynamicObject[] succeeded = Stream.of(results).filter(obj -> succids.contains(obj.getPkValue())).toArray(DynamicObject[]::new);
            // The pks of the kept objects are removed from the list returned by getSuccessPkIds.
            succids.removeAll(Stream.of(succeeded).map(DataEntityBase::getPkValue).collect(Collectors.toList()));
            // Picks the property that holds the bill number. Base data uses its number property
            // when one is named, event bills use "number", and other bills use their bill-number
            // field. Any other entity type leaves it null.
            IDataEntityProperty billNoProp = null;
            if (subEntityType instanceof BasedataEntityType) {
                BasedataEntityType bdType = (BasedataEntityType)subEntityType;
                if (StringUtils.isNotBlank(bdType.getNumberProperty())) {
                    billNoProp = subEntityType.findProperty(bdType.getNumberProperty());
                }
            } else if (subEntityType instanceof BillEntityType) {
                // 事件中心单据取number字段作为单据编号
                if ("ai_event".equals(((BillEntityType)subEntityType).getName())){
                    billNoProp = subEntityType.findProperty("number");
                }else {
                    billNoProp = subEntityType.findProperty(((BillEntityType)subEntityType).getBillNo());
                }

            }
            // Indexes the objects by pk so that each error can find its object. Errors whose pk
            // matches no object keep their message.
            List<OperateErrorInfo> errors = getOperationResult().getAllErrorInfo();
            Map<Object,DynamicObject> dataMap = new HashMap<>(results.length);
            for (DynamicObject obj : results) {
                dataMap.put(obj.getPkValue(), obj);
            }
            for (OperateErrorInfo error : errors) {
                DynamicObject errorObj = dataMap.get(error.getPkValue());
                if (errorObj != null) {
                    // A missing property yields "" and therefore the numbered format with an empty
                    // number. The generic "预览凭证失败" format is used only when the property exists
                    // but its value is null. For example, bill number AB01 with message X becomes
                    // 单据编号“AB01”预览凭证失败：X.
                    String billNo = (billNoProp == null) ? "" : (String)billNoProp.getValue(errorObj);
                    if (billNo == null) {
                        error.setMessage(String.format(ResManager.loadKDString("预览凭证失败：%s", "PreviewVoucherService_1", "bos-ext-fi", new Object[0]), new Object[] { error.getMessage() }));
                    } else {
                        error.setMessage(String.format(ResManager.loadKDString("单据编号“%1$s”预览凭证失败：%2$s", "PreviewVoucherService_2", "bos-ext-fi", new Object[0]), new Object[] { billNo, error.getMessage() }));
                    }
                }
            }
            return succeeded;
        }
        return results;
    }

    @Override protected void executeOperate(DynamicObject[] dataObjects) {
        // Outside build_mode nothing is executed here; the voucher path does its work after the
        // base excute returns.
        String buildMode = getOption().getVariableValue("build_mode", (String) null);
        if("true".equalsIgnoreCase(buildMode)){
            doBuildXlaAndGlExecuteOperate(dataObjects);
        }
    }

    private void doBuildXlaAndGlExecuteOperate(DynamicObject[] dataObjects) {
        OperationResult sr = getOperationResult();
        // 前置校验失败的单据不操作
        if (!sr.getAllErrorOrValidateInfo().isEmpty()) {
            // Ids in the validation result's error pks are dropped from the shared billIds field
            // before dispatch, so failed bills are not sent to the service.
            billIds.removeAll(sr.getValidateResult().getErrorPkIds());
        }
        // 生成凭证的参数传递
        String paramStr = parseXlaParams();
        log.info("--XLA--parseXlaParams--paramStr:{}", paramStr);
        // 生成子分类账、总账和接口凭证服务
        long startTime = System.currentTimeMillis();
        // The service receives the filtered billIds field, while the result below is built from
        // the pks of the objects passed to this method.
        String returnData = dispatchBuildXlaAndGl(this.billIds, paramStr);
        Set<Long> ids = BuildXLAAndGLUtils.buildSetData(dataObjects);
        BuildXLAAndGLUtils.buildXlaResult(ids, returnData, getOperationResult());
        log.info("生成子分类账和接口表凭证总耗时：{}", (System.currentTimeMillis() - startTime));
    }

    private String parseXlaParams() {
        Map<String, String> param = new HashMap<>(16);
        String varStr;
        // When a popup parameter JSON is present, its entries are used as they are and none of the
        // defaults below are added.
        if ((varStr = this.getOption().getVariableValue("SubmitPopWinValue", null)) != null) {
            // 从参数页面传来的
            Map<String, String> returnParamMap = FahSerializeHelper.fromJsonString(varStr, Map.class);
            param.putAll(returnParamMap);
        } else {
            // 默认包含哪些任务组s
            param.put("isPreview", "true");
            // The default run is a preview limited to the task groups in
            // TaskGrps_Bill_To_InterfaceVoucher, with the caller's requestId passed through.
            param.put("includeTaskGrp", FahSerializeHelper.toJsonString(BuildVoucherServiceParamConstants.TaskGrps_Bill_To_InterfaceVoucher));
            param.put("requestId",this.getOption().getVariableValue("requestId", null));
        }
        // Put last, so it replaces any GenerateProcessKey entry that came from the popup map.
        param.put("GenerateProcessKey", GenerateProcessKey);
		return FahSerializeHelper.getInstance().toJSONString(param);
	}

    /**
     * 总入口
     */
    private String dispatchBuildXlaAndGl(Set<Long> billIds, String paramStr) {
        StringBuilder error = new StringBuilder();
        String errorMsg;
        // Groups by bill type as the voucher path does, but event bills are not split by event
        // class here; each group is one remote call, and the error texts are concatenated.
        if ("ai_event".equals(getOperationContext().getEntityTypeId())) {
            Map<String, List<Long>> billTypeGroups = ExtDataQueryHelper.groupByBillType(billIds);
            for (Entry<String, List<Long>> billTypeGroup : billTypeGroups.entrySet()) {
                errorMsg = (String) DispatchServiceHelper.invokeBizService("fi", "ai", "IBuildXLAAndGLService", "buildXLAAndGL", new Object[] { billTypeGroup.getKey(), new HashSet(billTypeGroup.getValue()), paramStr });
                if (StringUtils.isNotBlank(errorMsg)) {
                    error.append(errorMsg);
                }
            }
        } else {
            errorMsg =
                (String)DispatchServiceHelper.invokeBizService("fi", "ai", "IBuildXLAAndGLService", "buildXLAAndGL", new Object[] { getOperationContext().getEntityTypeId(), billIds, paramStr });
            if (StringUtils.isNotBlank(errorMsg)) {
                error.append(errorMsg);
            }
        }
        log.info("#####dispatchBuildXlaAndGl--error:{}", error);
        return error.toString();
    }

    /**
     * Returns the remote service's error text; a blank value is treated as success by the callers.
     */
    private String buildVoucher(String billType, Set<Long> billIds, String paramStr) {
        return (String) DispatchServiceHelper.invokeBizService("fi", "ai", "BuildVoucherService", "buildVoucher", new Object[] { billType, billIds,
            paramStr });
    }
    
    private String splitEventBuildVoucher(Set<Long> billIds, String paramStr) {
        Map<Long, Set<Long>> eventIdsByClass = new HashMap();
        // Ids not returned by this query are in no group and so are not built. The eventclass
        // value of each row becomes the group key, so bills of one class share one remote call.
        DynamicObjectCollection events = QueryServiceHelper.query("ai_event", "id,eventclass", new QFilter("id", "in", billIds).toArray());
        for (DynamicObject event : events) {
            Set<Long> ids = eventIdsByClass.computeIfAbsent(event.getLong("eventclass"), fun -> new HashSet());
            ids.add(Long.valueOf(event.getLong("id")));
        }
        String error =null;
        StringBuilder allErrors = new StringBuilder();
        for (Entry<Long, Set<Long>> entry : eventIdsByClass.entrySet()) {
            error = eventBuildVoucher(paramStr, entry);
            if (StringUtils.isNotBlank(error)) {
                allErrors.append(error);
            }
        }
        return allErrors.toString();
    }

    private String eventBuildVoucher(String paramStr, Entry<Long, Set<Long>> entry) {
        // This is reached only from the event branch of the voucher path, so the entity type id
        // passed is the event type, followed by the ids and the class id.
        return (String) DispatchServiceHelper.invokeBizService("fi", "ai", "BuildVoucherService", "eventBuildVoucher", new Object[] {
            getOperationContext().getEntityTypeId(), entry.getValue(), paramStr, entry.getKey() });
    }

    private void setGenerateProKey(){
        // Without the variable, the field keeps its previous value, initially "".
        if(getOption().containsVariable("GenerateProcessKey")) {
            String GenerateProcessKey = getOption().getVariableValue("GenerateProcessKey");
            this.GenerateProcessKey = GenerateProcessKey;
        }
    }
}
