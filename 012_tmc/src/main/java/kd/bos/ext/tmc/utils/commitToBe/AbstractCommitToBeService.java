package kd.bos.ext.tmc.utils.commitToBe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.tmc.utils.commitToBe.helper.ParameterHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The commit-to-bank flow: loads the pay bills, keeps those whose org commits to the bank, lets the
 * subclass split their bank bills into operations, runs each operation on the bank bills, rolls the
 * pay bills of failed bank bills back (their errors go into the result) and signs the successes.
 */
public abstract class AbstractCommitToBeService implements ICommitToBeService {
    /** Pay bill id to bank bill id. */
    protected Map<Long, Long> payBillToBankBillMap = new LinkedHashMap<>();
    /** Operation key to the bank bill ids it runs on. */
    protected Map<String, List<Long>> bankOpCol = new LinkedHashMap<>();
    /** Bank bills committed to the bank. */
    protected Collection<Long> commitBeBankBillCol = new ArrayList<>();
    /** The pay bills, loaded with selectField(). */
    protected List<DynamicObject> payBillList = new ArrayList<>();

    void init(List<Pair<Long, Long>> payBankPairs) {
        for (Pair<Long, Long> pair : payBankPairs) {
            payBillToBankBillMap.put(pair.getLeft(), pair.getRight());
        }
    }

    @Override
    public void executeOperate(OperationResult result) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(getBillEntity(), selectField() + (getOrgProp() == null ? "" : "," + getOrgProp()),
                new QFilter[]{new QFilter("id", "in", payBillToBankBillMap.keySet())});
        for (DynamicObject bill : bills) {
            DynamicObject org = getOrgProp() == null ? null : bill.getDynamicObject(getOrgProp());
            if (org != null && !ParameterHelper.isBizBillCommitBe((Long) org.getPkValue())) {
                payBillToBankBillMap.remove((Long) bill.getPkValue());
                continue;
            }
            payBillList.add(bill);
        }
        splitBankBill();
        Map<Long, Long> bankToPay = new LinkedHashMap<>();
        payBillToBankBillMap.forEach((pay, bank) -> bankToPay.put(bank, pay));
        List<Pair<Long, String>> rollbackList = new ArrayList<>();
        List<Object> successIdList = new ArrayList<>();
        for (Map.Entry<String, List<Long>> op : bankOpCol.entrySet()) {
            if (op.getValue().isEmpty()) {
                continue;
            }
            OperationResult bankResult = OperationServiceHelper.executeOperate(op.getKey(), getBankBillEntity(), op.getValue().toArray(), OperateOption.create());
            List<String> done = new ArrayList<>();
            bankResult.getSuccessPkIds().forEach(id -> done.add(String.valueOf(id)));
            for (Long bankId : op.getValue()) {
                if (done.contains(String.valueOf(bankId))) {
                    successIdList.add(bankId);
                    continue;
                }
                String message = bankResult.getMessage();
                for (IOperateInfo info : bankResult.getAllErrorOrValidateInfo()) {
                    if (String.valueOf(bankId).equals(String.valueOf(info.getPkValue()))) {
                        message = info.getMessage();
                    }
                }
                if (message == null) {
                    message = String.format(ResManager.loadKDString("银企单据%1$s执行“%2$s”失败。", "AbstractCommitToBeService_0", "bos-ext-tmc"), bankId, op.getKey());
                }
                Long payBillId = bankToPay.get(bankId);
                rollbackList.add(Pair.of(payBillId, message));
                OperateErrorInfo info = new OperateErrorInfo(message, ErrorLevel.Error, payBillId);
                info.setTitle(op.getKey());
                result.addErrorInfo(info);
            }
        }
        if (!rollbackList.isEmpty()) {
            rollback(rollbackList);
        }
        doSignSuccess(successIdList);
    }

    /** The pay bill's org property; null when the bills are not gated by org. */
    protected abstract String getOrgProp();

    protected abstract String getEntityTable();

    protected abstract String getBillEntity();

    protected abstract String getBankBillEntity();

    protected abstract String selectField();

    public abstract void splitBankBill();

    protected abstract void doSignSuccess(List<Object> successIdList);

    protected abstract void rollback(List<Pair<Long, String>> rollbackPayBillIdList);
}
