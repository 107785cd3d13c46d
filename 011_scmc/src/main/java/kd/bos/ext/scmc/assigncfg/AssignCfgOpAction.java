/*
 * Before an operation's transaction runs, forwards the whole batch of bills, with the entity name
 * and operation key, to the triggerByOperation method of AssignCfgService (cloud mpscmm, app msbd)
 * through DispatchServiceHelper. The entity name is read from the first bill and sent for the
 * whole batch. Any exception from the service is logged and rethrown, so the operation stops.
 */
package kd.bos.ext.scmc.assigncfg;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 取值配置单据操作监听  
 */
public class AssignCfgOpAction extends AbstractOpBizRuleAction {

    private static final Log log = LogFactory.getLog(AssignCfgOpAction.class);
    
    // 产品CODE
    private static final String CLOUD_ID = "mpscmm";
    
    // 所属产品
    private static final String APP_ID = "msbd";
    
    // 服务名称
    private static final String SERVICE_NAME = "AssignCfgService";
    
    // 方法名
    public static final String METHOD_NAME = "triggerByOperation";
    
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        // A null or empty batch returns before bills[0] is read and without calling the service.
        if (ArrayUtils.isEmpty(bills)) {
            return;
        }
        MainEntityType mainEntityType = (MainEntityType)bills[0].getDataEntityType();
        String entityNumber = mainEntityType.getName();
        
        // 获取单据操作
        String operationKey = e.getOperationKey();
    
        // The ids are built only for the log line below; the service receives the bill objects
        // themselves. Each primary key is cast to Long.
        List<Long> ids = Stream.of(bills).map(item -> (Long)item.getPkValue()).collect(Collectors.toList());

        try {
            log.info("单据标识:{},单据id:{},操作编码:{}", entityNumber, ids, operationKey);
            // Argument order is entity name, bills, operation key, matching the remote method's
            // parameters.
            DispatchServiceHelper.invokeBizService(CLOUD_ID, APP_ID, SERVICE_NAME, METHOD_NAME,
                new Object[] {entityNumber, bills, operationKey});
        } catch (KDException ex) {
            log.error("取值配置异常KDException", ex.getMessage());
            // Rethrowing lets the framework abort the operation instead of continuing without
            // assignment.
            throw ex;
        } catch (Exception ex) {
            log.error("取值配置异常Exception", ex.getMessage());
            throw ex;
        }
    }
}
