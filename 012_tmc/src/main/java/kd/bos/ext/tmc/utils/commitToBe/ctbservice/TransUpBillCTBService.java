/*
 * Commits fca_transupbill bills to bank processing through the inherited AbstractCommitToBeService
 * flow, and supplies that flow's table, bill entity, bank bill entity and fields to load.
 * splitBankBill reads the inherited payBillToBankBillMap and fills the inherited bankOpCol and
 * commitBeBankBillCol. rollback reads the inherited payBillList. When a commit must be undone,
 * rollback resets the affected entries and returns the bills to audited status in a separate
 * transaction.
 */
package kd.bos.ext.tmc.utils.commitToBe.ctbservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.tmc.utils.commitToBe.AbstractCommitToBeService;
import kd.bos.ext.tmc.utils.commitToBe.enums.BillStatusEnum;
import kd.bos.ext.tmc.utils.commitToBe.enums.FcaTransDetailStatusEnum;
import kd.bos.ext.tmc.utils.commitToBe.enums.FcaTransPayChanEnum;
import kd.bos.ext.tmc.utils.commitToBe.enums.FcaTransPayStatusEnum;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

public class TransUpBillCTBService extends AbstractCommitToBeService{
    @Override
    protected String getOrgProp() {
        // Returns null, so this service names no organization property.
        return null;
    }

    @Override
    protected String getEntityTable() {
        return "T_FCA_TRANSUPBILL";
    }

    @Override
    protected String getBillEntity() {
        return "fca_transupbill";
    }

    @Override
    protected String getBankBillEntity() {
        return "bei_banktransupbill";
    }

    @Override
    protected String selectField() {
        // Comma-separated properties loaded for each bill; they cover every entry and header field
        // that rollback reads or writes.
        return "entrys.payuser,entrys.state,entrys.paystatus,entrys.paychanel,entrys.submitpaytime,entrys.paystatus,billstatus";
    }

    @Override
    public void splitBankBill() {
        // The list is registered under "audit" before it is filled, so the loop's additions are
        // visible through bankOpCol; every mapped bank bill is audited, none is split to another
        // operation.
        List<Long> auditList = new ArrayList<>(payBillToBankBillMap.size());
        bankOpCol.put("audit", auditList);
        for (Map.Entry<Long, Long> one : payBillToBankBillMap.entrySet()){
            auditList.add(one.getValue());
            commitBeBankBillCol.add(one.getValue());
        }
    }

    @Override
    protected void doSignSuccess(List<Object> successIdList) {

    }

    @Override
    protected void rollback(List<Pair<Long, String>> rollbackPayBillIdList) {
        List<DynamicObject> rollbackPayBillList = new ArrayList<>(rollbackPayBillIdList.size());

        for (Pair<Long, String> result : rollbackPayBillIdList){
            // Linear search of the loaded bills by primary key; with n pairs and m bills this
            // costs n×m comparisons.
            DynamicObject transBill = payBillList.stream().filter(o -> o.getPkValue().equals(result.getLeft())).findFirst().orElse(null);
            // A pair whose id matches no loaded bill is skipped and leaves no trace in the saved
            // list.
            if (transBill == null) {
                continue;
            }
            DynamicObjectCollection entries = transBill.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entries){
                String state = (String)entry.get("state");
                String payStatus = (String)entry.get("paystatus");
                String paychanel = (String)entry.get("paychanel");

                // Only entries that are in normal state, in bank processing and on the bank
                // channel are reset; an entry paid through another channel keeps its payer, time
                // and pay status.
                if (FcaTransDetailStatusEnum.NORMAL.getValue().equals(state) && FcaTransPayStatusEnum.BEIPROC.getValue().equals(payStatus) && FcaTransPayChanEnum.BEI.getValue().equals(paychanel)){
                    entry.set("submitpaytime", null);
                    entry.set("payuser", 0L);
                    entry.set("paystatus", FcaTransPayStatusEnum.INIT.getValue());
                }
            }
            // The header returns to audited status even when no entry matched the reset condition.
            transBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
            rollbackPayBillList.add(transBill);
        }
        // An empty list skips the save and never opens a transaction.
        if (rollbackPayBillList.size() > 0) {
            // 更新单据状态为审核态
            try (TXHandle handle = TX.requiresNew()) {
                try {
                    SaveServiceHelper.update(rollbackPayBillList.toArray(new DynamicObject[0]));
                } catch (Exception e) {
                    // The new transaction is marked for rollback before the exception is rethrown,
                    // so a failed update commits no partial change and the caller still sees the
                    // error.
                    handle.markRollback();
                    throw e;
                }
            }
        }
    }
}
