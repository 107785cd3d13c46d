/*
 * Validator that adds an error to each bill whose upstream bills already have a row in
 * msmod_reserve_record. Upstream bills are found through BOTP row link-up tracking. It gathers the
 * upstream ids of all bills, queries reserve records once for their union, then checks each bill's
 * own upstream set against the bill ids returned.
 */
package kd.bos.ext.scmc.reservation.validation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * @description：自动预留上游校验器
 */
public class AutoReserveValidate extends AbstractValidator {

    private final static Log log = LogFactory.getLog(AutoReserveValidate.class);


    @Override
    public void validate() {
        this.checkSrcReserve();
    }

    private void checkSrcReserve() {
        // The cast requires every bill primary key to be a Long; any other key type fails with
        // ClassCastException.
        int len = dataEntities.length;
        Long[] billIds = new Long[len];
        for (int i = 0; i < len; i++) {
            billIds[i] = (Long) dataEntities[i].getBillPkId();
        }
        Set<Long> srcBillIds = new HashSet<>(16);
        Map<Long, Set<Long>> srcIdsMap = getSrcBotpIds(billIds);
        for (Set<Long> srcIds : srcIdsMap.values()) {
            srcBillIds.addAll(srcIds);
        }
        // Bills without upstream links add nothing, so when no bill has links the query is never
        // made.
        if (srcBillIds.isEmpty()) {
            return;
        }
        QFilter reF = new QFilter("bill_id", "in", srcBillIds);
        DataSet reserveRecords = QueryServiceHelper.queryDataSet(this.getClass().getName() + ":checkSrcReserve", "msmod_reserve_record", "bill_id", reF.toArray(), null);
        Set<Long> reserveBillIds = new HashSet<>(16);
        try {
            while (reserveRecords.hasNext()) {
                Row row = reserveRecords.next();
                reserveBillIds.add(row.getLong("bill_id"));
            }
        } finally {
            reserveRecords.close();
        }
        if (reserveBillIds.isEmpty()) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Object pkId = dataEntity.getBillPkId();
            // getBillPkId returns Object, but the lookup works because the map keys are equal Long
            // values. A bill missing from the link-up result gets null and is skipped.
            Set<Long> srcIds = srcIdsMap.get(pkId);
            if (srcIds == null || srcIds.isEmpty()) {
                continue;
            }
            log.info("来源单据id为：" + srcIds);
            log.info("预留记录单据id为：" + reserveBillIds);
            // removeAll returns true when at least one upstream id has a reserve record. For
            // example, sources {1, 2} and records {2} give an error. It also removes the matched
            // ids from the map's set, which is not read again.
            if (srcIds.removeAll(reserveBillIds)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("上游单据已存在预留记录，不允许继续预留。", "AutoReserveValidate_0", "bos-ext-scmc"));
            }

        }

    }

    private Map<Long, Set<Long>> getSrcBotpIds(Long[] billIds) {
        //下游单据id->上游单据ids
        Map<Long, Set<Long>> srcBillIds = new HashMap<>(16);
        // The result maps each downstream bill id to its link-up node. findAllSourceNodes yields
        // the upstream rows, whose bill ids are deduplicated in a set.
        Map<Long, BFRowLinkUpNode> linkUpNodes = BFTrackerServiceHelper.loadBillLinkUpNodes(entityKey, billIds, false);
        for (Map.Entry<Long, BFRowLinkUpNode> entry : linkUpNodes.entrySet()) {
            List<BFRowLinkUpNode> srcNodes = entry.getValue().findAllSourceNodes();
            Set<Long> ids = new HashSet<>(srcNodes.size());
            for (BFRowLinkUpNode row : srcNodes) {//遍历上游单据
                ids.add(row.getRowId().getBillId());

            }
            srcBillIds.put(entry.getKey(), ids);
        }
        return srcBillIds;
    }

}
