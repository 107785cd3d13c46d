/*
 * Keeps each bill type's wait table (the entity alias plus "_dapw") in step with voucher
 * generation, and reads the general-ledger business-voucher flag. Table names and the DB route
 * both come from the entity type in the metadata cache. executeWriteBillDBOperation first checks
 * that the table exists. It then splits the bill ids into batches of 1000 with splitbatch and runs
 * one delete per batch; for INSERTWRITE it follows each delete with one new row per bill of that
 * batch.
 */
package kd.bos.ext.fi.ai;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 生成凭证的公共方法：分批、单据的登记表（待生成 _dapw、不生成 _dapn）及业务凭证参数
 */
public class DapBuildVoucherCommonUtil {

    /** 单据生成标识的处理方式：生成凭证后删除待生成记录，删除凭证后写回待生成记录 */
    public enum executeType {
        /**
         * executeWriteBillDBOperation tests only for INSERTWRITE; DELETEWRITE, like any other
         * value, gets the delete alone.
         */
        DELETEWRITE, INSERTWRITE
    }

    /** 总账参数：启用业务凭证 */
    private static final String ENABLE_BIZ_VOUCHER = "enablebizvoucher";

    /**
     * Each batch is a copy of its slice, in order, with the remainder last: 2500 ids at size 1000
     * give batches of 1000, 1000 and 500, and an empty list gives no batches.
     */
    public static <T> List<List<T>> splitbatch(List<T> list, int batchSize) {
        List<List<T>> batches = new ArrayList<>();
        for (int i = 0; i < list.size(); i += batchSize) {
            batches.add(new ArrayList<>(list.subList(i, Math.min(i + batchSize, list.size()))));
        }
        return batches;
    }

    public static String getDBRouteKey(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName).getDBRouteKey();
    }

    /** 不生成凭证的登记表：单据表名 + "_dapn" */
    public static String getBlackTableName(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName).getAlias() + "_dapn";
    }

    /** 待生成凭证的登记表：单据表名 + "_dapw" */
    public static String getWaitTableName(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName).getAlias() + "_dapw";
    }

    /** 组织的总账参数“启用业务凭证” */
    public static Boolean getEnableBizVoucherSystemParam(Long orgId) {
        AppParam appParam = new AppParam();
        appParam.setAppId("gl");
        appParam.setOrgId(orgId);
        Map<String, Object> params = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        // A missing parameter map, or a value that is not Boolean TRUE, reads as false, so the
        // result is never null.
        return params != null && Boolean.TRUE.equals(params.get(ENABLE_BIZ_VOUCHER));
    }

    /**
     * 生成凭证后从待生成登记表删除单据（DELETEWRITE）；删除凭证后按操作人写回待生成记录（INSERTWRITE）
     */
    public static void executeWriteBillDBOperation(String billType, String reoper, List<Long> billIds, executeType type) {
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billType);
        DBRoute route = DBRoute.of(entityType.getDBRouteKey());
        String table = getWaitTableName(billType);
        if (!DB.exitsTable(route, table)) {
            return;
        }
        // The delete runs for both types; for INSERTWRITE it first clears any earlier rows of
        // these bills, so each bill ends with one freshly inserted row.
        for (List<Long> batch : splitbatch(billIds, 1000)) {
            SqlBuilder delete = new SqlBuilder();
            delete.append("delete from " + table + " where", new Object[0]);
            delete.appendIn(" fsourcebillid ", batch.toArray());
            DB.execute(route, delete);
            if (type == executeType.INSERTWRITE) {
                long[] ids = DB.genLongIds(table, batch.size());
                List<Object[]> params = new ArrayList<>(batch.size());
                Date now = new Date();
                // ids holds exactly batch.size() new keys, matched to rows by index; every row of
                // a batch shares one timestamp and has the current user as creator.
                for (int i = 0; i < batch.size(); i++) {
                    params.add(new Object[] {ids[i], batch.get(i), billType, reoper, now, RequestContext.get().getCurrUserId()});
                }
                DB.executeBatch(route, "insert into " + table
                        + " (fid,fsourcebillid,fbilltype,freoper,fcreatetime,fcreatorid) values (?,?,?,?,?,?)", params);
            }
        }
    }
}
