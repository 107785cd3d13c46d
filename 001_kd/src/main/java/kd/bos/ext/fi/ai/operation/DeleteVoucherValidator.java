/*
 * Rejects bills that have no generated voucher before voucher deletion runs. validate gathers the
 * bill ids and looks them up in t_ai_daptracker and in t_fah_evt_tracker (rows with fstatus '4'),
 * querying by bill type. For "ai_event" ids it first groups them by their own bill type. Each bill
 * missing from the found set gets an error. When parameter "ai.dap.open.reverse.voucher" is
 * "true", bills whose original voucher also has a reversing row are rejected as well. All queries
 * use the "gl" route.
 */
package kd.bos.ext.fi.ai.operation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.fi.ai.v2.fah.ExtDataQueryHelper;
import kd.bos.ext.fi.ai.v2.fah.SysParamConfig;

/**
 * 删除凭证 前校验
 */
public class DeleteVoucherValidator extends AbstractValidator {

    public void validate() {
        MainEntityType type = validateContext.getBillEntityType();
        List<Long> idList = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataObj : dataEntities) {
            // The bill primary key is cast to Long, so entities keyed by anything else throw
            // ClassCastException here.
            idList.add((Long)dataObj.getBillPkId());
        }
        Set<Long> vPks = new HashSet<>(idList.size());
        // entityKey is set by DeleteVoucherService from the bill entity name.
        if ("ai_event".equals(entityKey)) { // 单据事件
            // 根据billType分组，考虑dap情况
            Map<String, List<Long>> billTypeGroups = ExtDataQueryHelper.groupByBillType(idList);
            for (Map.Entry<String, List<Long>> billTypeGroup : billTypeGroups.entrySet()) {
                List<Long> subIdList = billTypeGroup.getValue();
                String billType = billTypeGroup.getKey();
                Set<Long> buildVchedBills = this.getBuildVchedBills(subIdList, billType);
                vPks.addAll(buildVchedBills);
            }
        } else {
            // For other entities, the entity's own name is the bill type, and the set is replaced
            // rather than merged.
            vPks = this.getBuildVchedBills(idList, type.getName());
        }
        
        // 尚未生成凭证的单据报错
        for (ExtendedDataEntity dataObj : dataEntities) {
            if (!vPks.contains(dataObj.getBillPkId())) {
                if ("ai_event".equals(entityKey)) { // 单据事件
                    this.addErrorMessage(dataObj,
                        String.format(
                            ResManager.loadKDString("编码%s：尚未生成凭证。", "DeleteVoucherService_1", "bos-ext-fi"),
                            dataObj.getValue("number")));
                } else {
                    this.addErrorMessage(dataObj,
                        ResManager.loadKDString("尚未生成凭证。", "DeleteVoucherService_2", "bos-ext-fi"));
                }
            }
        }

        // 如果启用dap凭证冲销，删除单据的校验中，增加校验逻辑，判断单据的凭证是否已冲销，如果已冲销，识别并进行报错，提示不允许删除
        if (!vPks.isEmpty() && "true".equalsIgnoreCase(SysParamConfig.get("ai.dap.open.reverse.voucher"))) {
            Set<Long> billIdSet = getBillIdsByBillIds(vPks);
            for (ExtendedDataEntity dataObj : dataEntities) {
                if (billIdSet.contains(dataObj.getBillPkId())) {
                    this.addErrorMessage(dataObj,
                        ResManager.loadKDString("禁止删除已冲销凭证。", "DeleteVoucherService_3", "bos-ext-fi"));
                }
            }
        }
    }

    /**
     * 根据单据id识别已冲销凭证的单据id
     * 
     * @param vPks 单据id
     * @return 已冲销凭证的单据id
     */
    private Set<Long> getBillIdsByBillIds(Set<Long> vPks) {
        // One voucher can cover several bills. If voucher 7 came from bills 1 and 2 and has a
        // reversal row, both 1 and 2 are returned.
        Set<Long> retSet = new HashSet<>(vPks.size());
        // 1、找出已生成凭证的单据
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fsourcebillid,fvoucherid from t_ai_daptracker where ");
        sql.appendIn(" fsourcebillid ", vPks.toArray());
        // Step 1 maps each original voucher (flag '0') to the set of source bills it was built
        // from.
        sql.append(" and freverseflag = ?", new Object[] {"0"});// 0 原凭证
        Map<Long, Set<Long>> vchBillIdMap = new HashMap<>(vPks.size());
        try (DataSet dataSet = DB.queryDataSet(DeleteVoucherValidator.class.getName(), DBRoute.of("gl"), sql)) {
            for (Row row : dataSet) {
                vchBillIdMap.computeIfAbsent(row.getLong("fvoucherid"), (v) -> {
                    return new HashSet<>();
                }).add(row.getLong("fsourcebillid"));
            }
        }
        // With no original vouchers there is nothing to check, and the second query is skipped.
        if (vchBillIdMap.isEmpty()) {
            return retSet;
        }
        // 2、根据凭证id判断是否被冲销，是的话获取对应单据id
        SqlBuilder reSql = new SqlBuilder();
        reSql.append("select distinct fvoucherid from t_ai_daptracker where");
        reSql.appendIn(" fvoucherid ", vchBillIdMap.keySet().toArray());
        reSql.append(" and freverseflag = ?", new Object[] {"1"});// 1：被冲销生成的负数
        Set<Long> reverseSet = new HashSet<>(vchBillIdMap.size());
        try (DataSet reverseDataSet = DB.queryDataSet(DeleteVoucherValidator.class.getName(), DBRoute.of("gl"), reSql)) {
            for (Row row : reverseDataSet) {
                reverseSet.add(row.getLong("fvoucherid"));
            }
        }
        if (!reverseSet.isEmpty()) {
            for (Long voucherId : reverseSet) {
                // get never returns null here, because reverseSet holds only vouchers taken from
                // the map's key set.
                retSet.addAll(vchBillIdMap.get(voucherId));
            }
        }
        // 3、返回单据id
        return retSet;
    }

    private Set<Long> getBuildVchedBills(Collection<Long> billPks, String billType) {
        // Ids are sent in comma-joined chunks of 2000. For example, 4500 ids trigger queries at i
        // = 2000, 4000 and 4500 with 2000, 2000 and 500 ids. Exactly 2000 ids take the
        // single-query branch.
        int size = billPks.size();

        // 超过2000条时分批查询
        if (size > 2000) {
            Set<Long> vchids = new HashSet<>(billPks.size());

            Set<Object> cache = new HashSet<>(billPks.size());
            int i = 0;
            for (Object billid : billPks) {
                cache.add(billid);
                i++;
                // The i == size test flushes the last partial chunk. When size is a multiple of
                // 2000, both tests hold on the same pass, so there is only one flush.
                if (i % 2000 == 0 || i == size) {
                    String joinids = StringUtils.join(cache.toArray(), ',');
                    Set<Long> vchidsTmp = this.getVchedIds(billType, joinids);
                    vchids.addAll(vchidsTmp);
                    cache.clear();
                }
            }
            return vchids;
        } else {
            String joinids = StringUtils.join(billPks.toArray(), ',');
            return this.getVchedIds(billType, joinids);
        }

    }

    /**
     * Returns the ids from joinids that appear in either tracker for billType, so a match in one
     * table is enough.
     */
    private Set<Long> getVchedIds(String billType, String joinids) {
        String sql;
        // 启用凭证冲销时只查原凭证
        if ("true".equalsIgnoreCase(SysParamConfig.get("ai.dap.open.reverse.voucher"))) {
            sql = "select fsourcebillid from t_ai_daptracker where fsourcebillid in (" + joinids
                    + ") and fbilltype = ? and freverseflag = '0'";
        } else {
            sql = "select fsourcebillid from t_ai_daptracker where fsourcebillid in (" + joinids
                    + ") and fbilltype = ?";
        }
        // The handler reads the rows into a fresh set, which is the value DB.query returns.
        Set<Long> result = DB.query(DBRoute.of("gl"), sql, new Object[] {billType}, e -> {
            Set<Long> idSet = new HashSet<>(16);
            while (e.next()) {
                idSet.add(e.getLong("fsourcebillid"));
            }
            return idSet;
        });

        Set<Long> result_event = DB.query(DBRoute.of("gl"),
            "select fsrc_billid from t_fah_evt_tracker where fsrc_billid in (" + joinids
                    + ") and fsrc_billtype = ? and fstatus = '4'",
            new Object[] {billType}, e -> {
                Set<Long> idSet = new HashSet<>(16);
                while (e.next()) {
                    idSet.add(e.getLong("fsrc_billid"));
                }
                return idSet;
            });
        // The event-tracker ids are merged into the first set, and that set is returned.
        result.addAll(result_event);

        return result;
    }
}
