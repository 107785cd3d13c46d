/*
 * Runs voucher deletion for the bills that the base entity operation reports as successful. The
 * system parameter "fi.ai.fah.voucher.delete.batch.enable" chooses the path. One path passes all
 * the ids to the "IDeleteVoucherService" business service and merges the JSON error list it
 * returns. The other path builds a FahDeleteVoucherRequestTask, validates it, moves bill event
 * status through PROCESS, NEW or VOUCHER, and deletes the vouchers. Before any of this, a
 * DeleteVoucherValidator in the default validators rejects bills that have no generated voucher.
 * The chosen path's result is passed to FahOperateUtil.updateProcessInfo.
 */
package kd.bos.ext.fi.ai.operation;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.fi.ai.NewVoucherUtils;
import kd.bos.ext.fi.ai.operate.FahOperateUtil;
import kd.bos.ext.fi.ai.v2.fah.FahDeleteVoucherRequestTask;
import kd.bos.ext.fi.ai.v2.fah.FahDeleteVoucherValidator;
import kd.bos.ext.fi.ai.v2.fah.FahVoucherWriteBackSqlExecutor;
import kd.bos.ext.fi.ai.v2.fah.SysParamConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 删除凭证
 */
public class DeleteVoucherService extends EntityOperateService {
    private static final Log logger = LogFactory.getLog(DeleteVoucherService.class);

    @Override
    protected void preparePropertys(List<String> fieldKeys) {
        // The bill number is loaded only for "ai_event", because DeleteVoucherValidator quotes it
        // only for that entity in its "not yet generated" message.
        if ("ai_event".equals(getBillEntityType().getName())) {
            fieldKeys.add("number");
        }
        super.preparePropertys(fieldKeys);
    }

    /**
     * 删除凭证
     */
    @Override
    public OperationResult excute(Object[] ids) throws Exception {
        // 删除凭证及相关处理
        OperationResult sr = super.excute(ids);
        // executeOperate below is empty, so no voucher work happens inside super.excute; its
        // result only decides which ids execute_0 acts on.
        return execute_0(sr);
    }

    protected OperationResult execute_0(OperationResult sr) {
        // With no successful ids, the result is returned unchanged and updateProcessInfo is never
        // called.
        if (sr.getSuccessPkIds().isEmpty()) {
            logger.info("--getSuccessPkIds()--isEmpty");
            return sr;
        }
        // 是否启用批量删除新接口
        boolean batchDelete = Boolean.parseBoolean(SysParamConfig.get("fi.ai.fah.voucher.delete.batch.enable", "false"));
        OperationResult operationResult;
        // The parameter defaults to "false", and Boolean.parseBoolean accepts only "true" in any
        // letter case, so any other value selects the per-task path.
        if(batchDelete){
            operationResult= deleteVoucherV2_20250310(sr);
        }else{
            // 删除凭证
            operationResult= deleteVoucherV1_20240808(sr);
        }
        // 处理结果
        FahOperateUtil.updateProcessInfo(getOption(), operationResult);
        return operationResult;
    }


    /**
     * 通过业务服务批量删除凭证
     */
    private OperationResult deleteVoucherV2_20250310(OperationResult sr) {
        String billType = getBillEntityType().getName();
        List<Object> successPkIds = sr.getSuccessPkIds();
        // Ids go through toString so that keys held as Long or as String both parse; a non-numeric
        // id throws NumberFormatException.
        Set<Long> successPkIdSet = successPkIds.stream().map(m -> Long.parseLong(m.toString())).collect(Collectors.toSet());
        Map<String,String> paramMap = new HashMap<>(2);
        String paramJsonStr = JSON.toJSONString(paramMap);
        String errorMsg = (String) DispatchServiceHelper.invokeBizService("fi", "ai", "IDeleteVoucherService",
                "deleteVoucher", new Object[] {billType,successPkIdSet,paramJsonStr});
        // A non-empty reply is parsed as a JSON array of OperateErrorInfo and each entry is added
        // to sr. If parsing throws, the raw text becomes the message and the operation fails. An
        // empty parsed array leaves sr successful.
        if(StringUtils.isNotEmpty(errorMsg)){
            try{
                List<OperateErrorInfo> errorInfoList = JSON.parseArray(errorMsg, OperateErrorInfo.class);
                if(!errorInfoList.isEmpty()){
                    for(OperateErrorInfo operateErrorInfo:errorInfoList){
                        sr.addErrorInfo(operateErrorInfo);
                    }
                    sr.setSuccess(false);
                }
            }catch (Exception e){
                sr.setMessage(errorMsg);
                sr.setSuccess(false);
            }
        }
        return sr;
    }


    /**
     * 凭证删除
     */
    private OperationResult deleteVoucherV1_20240808(OperationResult sr) {
        FahDeleteVoucherRequestTask requestTask =
            new FahDeleteVoucherRequestTask(getBillEntityType().getName(), sr.getSuccessPkIds().stream().map(m -> Long.parseLong(m.toString())).collect(Collectors.toList()));
        // Both gen calls run in this order before the validator receives the task.
        requestTask.genRequestTask();
        requestTask.genRequestTaskBatch();
        // This list holds validation errors and later gets deletion errors appended, so it ends up
        // holding every error for the run.
        List<OperateErrorInfo> operationResult = FahDeleteVoucherValidator.newFahVoucherValidate(requestTask);

        // 将校验通过的单据状态更新为处理中
        FahVoucherWriteBackSqlExecutor fahVoucherWriteBackSqlExecutor =
            new FahVoucherWriteBackSqlExecutor(requestTask.getBillType());
        // Only the ids returned by removeErrorBillIds_event for the validation errors are moved to
        // PROCESS.
        fahVoucherWriteBackSqlExecutor.execute("deleteVoucherService", FahVoucherWriteBackSqlExecutor.FahBillEvtStatusBaseDataEnum.PROCESS,
            requestTask.removeErrorBillIds_event(operationResult));

        // 回调通知-收集删除前数据
        NewVoucherUtils.voucherDeleteDataCollect(requestTask);

        //将不需要删除的排除
        requestTask.getVoucherAndBillIdMap_event().keySet()
            .forEach(f -> requestTask.getVoucherAndBillIdMap_dap().remove(f));

        // Deletion errors are kept as their own list so that exactly those bills are restored to
        // VOUCHER below. The combined list decides which bills go to NEW.
        List<OperateErrorInfo> operateErrorInfos =
            NewVoucherUtils.deleteVoucherOperation(requestTask.getVoucherAndBillIdMap_dap(),
                requestTask.getVoucherAndBillIdMap_event(), requestTask.getNot_pushVoucher());
        operationResult.addAll(operateErrorInfos);
        // 删除成功的单据状态更新为新建
        fahVoucherWriteBackSqlExecutor.execute("deleteVoucherService", FahVoucherWriteBackSqlExecutor.FahBillEvtStatusBaseDataEnum.NEW,
                requestTask.removeErrorBillIds_event(operationResult));
        // 删除失败的单据状态恢复为已生成凭证
        fahVoucherWriteBackSqlExecutor.execute("deleteVoucherService", FahVoucherWriteBackSqlExecutor.FahBillEvtStatusBaseDataEnum.VOUCHER,
            operateErrorInfos.stream().map(m -> Long.parseLong(m.getPkValue().toString())).collect(Collectors.toList()));

        // Every error, from validation or from deletion, is copied onto sr; this path does not
        // change sr's success flag itself.
        operationResult.forEach(f -> sr.addErrorInfo(f));
        requestTask.genErrorTaskInfo(operationResult);
        return sr;
    }

    @Override
    protected void addDefaultValidator(List<AbstractValidator> validators) {
        super.addDefaultValidator(validators);
        String entityKey = this.billEntityType.getName();
        String operateName = this.getOpName();
        String operateType = (String)this.operateMetaMap.get("type");
        // The entity key set here is the name DeleteVoucherValidator compares with "ai_event".
        DeleteVoucherValidator vd = new DeleteVoucherValidator();
        vd.setEntityKey(entityKey);
        vd.setOperateKey(this.operationKey);
        vd.setOperationName(operateName);
        vd.setOperateType(operateType);
        validators.add(vd);
    }

    /**
     * Intentionally empty: all deletion work runs after super.excute, in execute_0.
     */
    protected void executeOperate(DynamicObject[] dataEntities) {
    }
}
