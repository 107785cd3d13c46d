/*
 * Sample entity operation service whose initialize does the base setup and then throws a
 * KDBizException with a localized message, so the operation stops before its validators or
 * transaction run. The overrides for default validators and the transactional call only delegate
 * to the base class, and executeOperate does nothing. getCustParam lazily parses the operation's
 * custom parameter JSON into a map and caches it in mapParam.
 */
package kd.bos.ext.fi.operation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.service.operation.EntityOperateService;

public class CustOpSampleService extends EntityOperateService {
    
    //操作自定义参数
    private Map<String, String> mapParam = null;
    
    /**
     * Reads the "parameter" map from operateMetaMap, then the "parameter" string inside it. A
     * blank string gives an empty HashMap; otherwise the JSON is deserialized. The result is
     * cached after the first call, so later changes to the metadata are not read again.
     */
    private Map<String, String> getCustParam() {
        if (mapParam == null) {
            Map<String, Object> custParamObj = (Map<String, Object>) operateMetaMap.get("parameter");
            String paramValue = (String) custParamObj.get("parameter");
            if (StringUtils.isBlank(paramValue)) {
                mapParam = new HashMap<>();
            } else {
                mapParam = SerializationUtils.fromJsonString(paramValue, Map.class);
            }
        }
        return mapParam;
    }
    
    @Override
    public void initialize(MainEntityType entityType, String operationKey, DynamicObject[] dataEntities) {
        super.initialize(entityType, operationKey, dataEntities);
        // Thrown after super.initialize, so the base fields are already set when the message is
        // raised.
        throw new KDBizException(ResManager.loadKDString("该操作仅为示例，不能正式配置在单据上运行业务。", "CustOpSampleService_0", "bos-ext-fi"));
    }
    
    @Override
    protected void addDefaultValidator(List<AbstractValidator> validators) {
        //可重写该方法，避免影响默认校验器逻辑
        super.addDefaultValidator(validators);
    }
    
    @Override
    protected void callOperationTransaction(DynamicObject[] dataEntities) throws Exception {
        //在事务中执行
        super.callOperationTransaction(dataEntities);
    }
    
    protected void executeOperate(DynamicObject[] dataEntities) {
        //示例，不执行任何业务
    }
}
