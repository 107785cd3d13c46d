/*
 * Reverses event accounting entries, and optionally general ledger vouchers, for the selected
 * records by calling the fi/ai business service reverseGLAndAcctJE. executeOperate sends the
 * primary keys, the entity id and the JSON from getParamStr to that service. It turns the reply
 * into an operation result and caches it, with progress 100, under the option variable
 * GenerateProcessKey. callOperation wraps the parent call, takes the successful keys out of the
 * success list and prefixes each matching error with the record's number.
 */
package kd.bos.ext.fi.ai.v2.fah.operation;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.dap.cache.CacheHelper;
import kd.bos.ext.fi.ai.dap.cache.CacheModule;
import kd.bos.ext.fi.ai.dap.cache.DistributeCache;
import kd.bos.ext.fi.ai.v2.fah.BuildXLAAndGLUtils;
import kd.bos.ext.fi.ai.v2.fah.FahSerializeHelper;
import kd.bos.ext.fi.ai.v2.fah.constant.BuildVoucherServiceParamConstants;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * @Description 冲销事件会计及总账凭证
 */
public class ReverseGLAndAcctJEService extends EntityOperateService {
    /**
     * Event bills (ai_event) need the number field loaded so callOperation can read it when it
     * rewrites error messages.
     */
    @Override
    protected void preparePropertys(List<String> fieldKeys) {
        // 事件单根据事件单号分录
        if("ai_event".equals(this.getBillEntityType().getName()))
            fieldKeys.add("number");

        super.preparePropertys(fieldKeys);
    }

    @Override
    protected void executeOperate(DynamicObject[] objs) {
        //根据选择的数据获取ID
        Collection<Long> ids = new HashSet<>(objs.length);
        // Keys are cast to Long, and the HashSet drops duplicate keys before the service call.
        for(DynamicObject obj: objs)
            ids.add((Long)obj.getPkValue());

        String billType = this.getOption().getVariableValue("entityId");

        // The remote call returns a string, which BuildXLAAndGLUtils.buildResult combines with the
        // ids and the current operation result.
        String returnData = (String)DispatchServiceHelper.invokeBizService("fi", "ai", "IReverseGLAndAcctJEService", "reverseGLAndAcctJE", new Object[]{billType, ids, getParamStr()});

        OperationResult buildResult = BuildXLAAndGLUtils.buildResult(ids, returnData, getOperationResult());
  
        //通过进度条的缓存key获取缓存
        String generateProcessKey = getOption().getVariableValue("GenerateProcessKey");
        
        DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);
        String cacheData = distributeCache.get(generateProcessKey);
        //设置缓存数据
        Map<String, Object> cacheDataMap = new HashMap<String, Object>(8);
        // With no cached entry the progress map starts empty, so progress and result are still
        // written.
        if (cacheData != null) {
            cacheDataMap = (Map<String, Object>) SerializationUtils.fromJsonString(cacheData, Map.class);
        }
        //设置进度
        cacheDataMap.put("currProgress", 100);
        //放入构造好的操作结果operationResult
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        // Complex properties are included so the nested parts of the operation result survive
        // serialization.
        option.setIncludeComplexProperty(true);
        cacheDataMap.put("operationResult",DataEntitySerializer.serializerToString(buildResult, option));


        distributeCache.put(generateProcessKey, SerializationUtils.toJsonString(cacheDataMap));

        return;
    }

    public String getParamStr() {
        Map<String, Object> paramMap = new HashMap<String, Object>(3);

        // A mode of "a" in any letter case reverses both ledger and event entries; any other
        // value, including null, reverses event entries only.
        String reverseMode = this.getOption().getVariableValue("reversemode");

        if("a".equalsIgnoreCase(reverseMode)) {
            paramMap.put("create_mode", BuildVoucherServiceParamConstants.TaskGrps_Reverse_GL_XLA_Event);
        }
        else // 仅冲销事件会计分录
            paramMap.put("create_mode", BuildVoucherServiceParamConstants.TaskGrps_Reverse_XLA_Event);

        // Option variables are copied after create_mode, so a caller variable named create_mode
        // overrides the mode chosen above.
        paramMap.putAll(this.getOption().getVariables());

        return FahSerializeHelper.getInstance().toJSONString(paramMap);
    }

    @Override
    protected DynamicObject[] callOperation(DynamicObject[] objs) {
        DynamicObject[] processed = super.callOperation(objs);

        //操作成功的数据
        List<Object> successPkIds = this.getOperationResult().getSuccessPkIds();
        // Only returned objects whose keys are in the success list are kept; removeAll then takes
        // those same keys out of that list.
        DynamicObject[] successObjs = Stream.of(processed).filter(d -> successPkIds.contains(d.getPkValue())).toArray(DynamicObject[]::new);
        successPkIds.removeAll(Stream.of(successObjs).map(DataEntityBase::getPkValue).collect(Collectors.toList()));
        //取业务单号以补充错误信息提示，若源单号非准备好暂不支持也不影响此处功能
        IDataEntityProperty billNoProp = null;
        // The number property comes from the basedata number field, from "number" for ai_event, or
        // from the bill-number field of other bills; otherwise it stays null.
        if(this.subEntityType instanceof BasedataEntityType) {
            BasedataEntityType bdType = (BasedataEntityType)this.subEntityType;
            if(StringUtils.isNotBlank(bdType.getNumberProperty()))
                billNoProp = this.subEntityType.findProperty(bdType.getNumberProperty());
        }
        else if(this.subEntityType instanceof BillEntityType) {
            // 事件单根据事件单号分录
            if("ai_event".equals(this.subEntityType.getName()))
                billNoProp = this.subEntityType.findProperty("number");
            else
                billNoProp = this.subEntityType.findProperty(((BillEntityType)this.subEntityType).getBillNo());
        }

        //补充错误信息
        List<OperateErrorInfo> errors = this.getOperationResult().getAllErrorInfo();
        Map<Object, DynamicObject> dataMap = new HashMap<Object, DynamicObject>(processed.length);
        for(DynamicObject item: processed)
            dataMap.put(item.getPkValue(), item);//提供每种操作的被操作到的数据

        for(OperateErrorInfo error: errors) {
            DynamicObject errorObj = dataMap.get(error.getPkValue());
            if(errorObj != null) {
                // With no number property, billNo is the empty string rather than null, so the
                // numbered message is used with a blank number. The unnumbered message appears
                // only when the property value itself is null.
                String billNo = billNoProp == null ? "" : (String)billNoProp.getValue(errorObj);
                if(billNo == null)
                    error.setMessage(String.format(ResManager.loadKDString("冲销事件及会计分录失败：%1$s。", "ReverseGLAndAcctJEService_1", "bos-ext-fi", new Object[0]), error.getMessage()));
                else
                    error.setMessage(String.format(ResManager.loadKDString("编号%1$s冲销事件及会计分录失败：%2$s。", "ReverseGLAndAcctJEService_2", "bos-ext-fi", new Object[0]), billNo, error.getMessage()));
            }
        }

        return successObjs;
    }
}
