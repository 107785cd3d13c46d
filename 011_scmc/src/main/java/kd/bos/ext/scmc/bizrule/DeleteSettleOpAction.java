/*
 * Before an operation's transaction, asks the intercompany settlement service (scmc/ism
 * SettleBillService.batchDeleteSettleBill) to delete the settlement bills for the batch's ids.
 * This is skipped when the "ismoperate" option is "true". The call runs under a TX.requiresNew
 * handle. Exceptions are captured and rethrown as KDBizException only after that handle closes. A
 * result whose isSuccess is false is passed to checkErroInfo, which parses its JSON info.
 */
package kd.bos.ext.scmc.bizrule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.SCMCLang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.ExceptionUtils;

public class DeleteSettleOpAction extends AbstractOpBizRuleAction
{

    private static final Log logger=LogFactory.getLog(DeleteSettleOpAction.class);


    @Override public void beforeExecuteOperationTransaction(BeforeOperationArgs e)
    {
        DynamicObject[] datas = e.getDataEntities();
        if(datas == null || datas.length == 0)
        {
            return;
        }
        OperateOption option = getOption();
        // The comparison ignores case and defaults to "false", so only an explicit "true" or
        // "TRUE" skips the settlement call.
        boolean isIgnore=  "true".equalsIgnoreCase(option.getVariableValue("ismoperate","false"));
        if(isIgnore)
        {
            return;
        }
        //单据标识
        String entityName = datas[0].getDataEntityType().getName();
        //单据id
        List<Long> ids = new ArrayList<>(datas.length);
        for (DynamicObject data:datas)
        {
            long billId = data.getLong("id");
            ids.add(billId);
        }
        //结算返回结果
        Map<String,Object> result=null;
        //是否执行异常
        boolean isException = false;
        //异常信息
        String erroMessage = null;
        //创建新事务
        try(TXHandle tx = TX.requiresNew())
        {
            try
            {
                logger.info(String.format("组织间结算反结算服务调用开始：【%s】【%s】",entityName,ids));
                result = (Map<String,Object>)DispatchServiceHelper.invokeBizService("scmc", "ism", "SettleBillService", "batchDeleteSettleBill", new Object[] {ids,entityName});
                logger.info(String.format("组织间结算反结算服务调用结束：【%s】",result));
            }catch (Exception excep)
            {
                isException=true;
                // The full stack trace text becomes the message shown through
                // SCMCLang.ismCallFail.
                erroMessage=ExceptionUtils.getExceptionStackTraceMessage(excep);
            }
        }
        if(isException)
        {
            throw new KDBizException(SCMCLang.ismCallFail(erroMessage));
        }
        else
        {
            // The service result is read by its "isSuccess" and "info" keys; only a false flag
            // leads to parsing the info.
            Boolean isSuccess = (Boolean)result.get("isSuccess");
            if(!isSuccess)
            {
                checkErroInfo((String)result.get("info"));
            }
        }

    }

    /**
     * Expects info to be a JSON object whose values are lists of {code, message} maps. For
     * {"a":[{"code":"ISMEC-000000"},{"code":"E1","message":"m1"}]}, the first entry counts as
     * success and the method throws with "m1". Messages from several failing entries are joined
     * with no separator.
     */
    private void checkErroInfo(String info)
    {
        // Starting at true means an empty map, or one holding only ISMEC-000000 codes, raises
        // nothing.
        boolean isSkip= true;
        StringBuilder erroStrs=new StringBuilder();
        try
        {
            Map<String,List<Map<String,String>>> detailInfos = (Map<String,List<Map<String,String>>>)SerializationUtils.fromJsonString(info,Map.class);
            for(Map.Entry<String,List<Map<String,String>>> detailInfo:detailInfos.entrySet())
            {
                for (Map<String,String> erroInfo:detailInfo.getValue())
                {
                    if(!"ISMEC-000000".equals(erroInfo.get("code")))
                    {
                        isSkip=false;
                        erroStrs.append(erroInfo.get("message"));
                    }
                }
            }
        }catch (Exception e)
        {
            // A parse failure is only logged; isSkip stays true unless a failing entry was already
            // seen, so unparsable info does not stop the operation.
            logger.error(String.format("组织间结算反结算服务调用结束，解析结果异常：【%s】", ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
        if(!isSkip) {
            throw new KDBizException(String
                .format(ResManager.loadKDString("组织间结算反结算失败：“%s”", "unSettleErro", "bos-ext-scmc"),
                    erroStrs.toString()));
        }

    }
}
