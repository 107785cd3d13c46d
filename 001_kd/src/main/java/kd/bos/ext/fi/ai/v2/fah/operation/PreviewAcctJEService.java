/*
 * Runs the standard entity operation through the parent service and returns that result unchanged
 * when no record succeeded. Otherwise it returns a newly created operation result. The per-record
 * operate step is empty.
 */
package kd.bos.ext.fi.ai.v2.fah.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.operation.EntityOperateService;

public class PreviewAcctJEService extends EntityOperateService {
    @Override
    public OperationResult excute(Object[] ids) throws 	Exception   {
        OperationResult resultInner = super.excute(ids);
        
        
        if(resultInner.getSuccessPkIds().isEmpty()) {
            //全部失败了
            return resultInner;
        }
        OperationResult resultExternal = super.createOperationResult();

        return  resultExternal;

    }	
 
    
    @Override
    protected void executeOperate(DynamicObject[] objs) {
        

    }   

          
     
 
}
