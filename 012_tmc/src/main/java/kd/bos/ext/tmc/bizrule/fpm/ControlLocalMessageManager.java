/*
 * Keeps, per database route, a local table of fund-control record ids that serves as the
 * local-message side of an eventual-consistency flow. A single shared instance ensures each
 * route's table exists on first use. It checks for the table and, if absent, creates it with its
 * key in a separate transaction, then caches the route in memory so later calls skip the check.
 * Every public operation first ensures the table exists, then inserts ids with their bill type,
 * reports which ids exist, or deletes ids. Table names derive from the route key, and ids are
 * written inline into IN clauses.
 */
package kd.bos.ext.tmc.bizrule.fpm;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.utils.commitToBe.helper.EmptyUtil;

public class ControlLocalMessageManager {

    private static ControlLocalMessageManager instance;

    /**
     * Route keys whose table has been confirmed or created in this JVM; a concurrent map because
     * initTable reads it without locking.
     */
    private final Map<String, Boolean> initMap = new ConcurrentHashMap<>();

    private static final String TABLE_NAME = "t_fpm_ctr_record_";

    /**
     * Both %s take the table name; the IF NOT EXISTS guard on KSQL_USERTABLES keeps the create
     * from failing when the table already exists.
     */
    private static final String CREATE_SQL = "IF NOT EXISTS " +
            "(SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s')" +
            "CREATE TABLE %s (" +
            "FID BIGINT DEFAULT 0 NOT NULL," +
            "FENTITYTYPE VARCHAR(100) DEFAULT ' ' NOT NULL," +
            "FCREATE_TIME DATETIME" +
            ");";

    /**
     * Formatted with the upper-cased table name for the key name and the plain table name, with
     * FID as the key column.
     */
    private static final String PK_INDEX_SQL = "EXEC P_ALTERPK 'PK_%s', '%s', 'FID', '1'";

    /**
     * Inserts leave FCREATE_TIME unset.
     */
    private static final String INSERT_SQL = "insert into %s(FID, FENTITYTYPE) values(?, ?)";

    /**
     * The second %s is the id list written inline as decimal text, e.g. ids [5, 7] give "in
     * (5,7)".
     */
    private static final String DELETE_SQL = "delete from %s where FID in (%s)";

    private static final String QUERY_SQL = "select fid from %s where FID in (%s)";

    private ControlLocalMessageManager() {}

    /**
     * Double-checked creation under the class lock, so all callers share one instance and its
     * initMap.
     */
    public static ControlLocalMessageManager getInstance() {
        if (Objects.isNull(instance)) {
            synchronized (ControlLocalMessageManager.class) {
                if (Objects.isNull(instance)) {
                    instance = new ControlLocalMessageManager();
                }
            }
        }
        return instance;
    }

    /**
     * 确认指定数据路由的数据库已存在处理还返最终一致性信息表
     * @param routeKey
     */
    public void initTable(String routeKey) {
        // A null key always throws; a key already cached returns without touching the database.
        if (Objects.nonNull(routeKey) && !isInit(routeKey)) {
            doInitTable(routeKey);
        } else if (Objects.isNull(routeKey)) {
            throw new KDBizException("Control local message Table init failed, route key is null.");
        }
    }

    /**
     * 将预处理处理完成待提交的单据记录id，插入到一致性消息信息表中
     * @param ctrRecordList
     */
    public void insertLocalTXRecord(String routeKey, String billType, List<Long> ctrRecordList) {
        initTable(routeKey);
        if (ctrRecordList == null || ctrRecordList.size() == 0) {
            return;
        }
        List<Object[]> paramList = ctrRecordList.stream()
                .map(o -> new Object[]{o, billType})
                .collect(Collectors.toList());
        // One batch row per id, each pairing the id with billType.
        int[] result = DB.executeBatch(DBRoute.of(routeKey), getInsertSql(routeKey), paramList);
        if (result.length < 1) {
            throw new KDBizException("Local message record insert error");
        }
        // count() here is the length of the result array, so this checks that one batch result
        // came back per id, e.g. 3 ids need 3 results; the affected-row values are not inspected.
        long count = Arrays.stream(result).count();
        if (count != ctrRecordList.size()) {
            throw new KDBizException("Local message record insert error");
        }
    }

    /**
     * 批量查询指定data对象是否存在
     * @return
     */
    public Map<Long, Boolean> exists(String routeKey, List<Long> ctrRecordList) {
        initTable(routeKey);
        if (ctrRecordList == null || ctrRecordList.size() == 0) {
            return Collections.emptyMap();
        }
        Set<Long> dbIdList = new HashSet<>(ctrRecordList.size());
        try (DataSet ds = DB.queryDataSet(ControlLocalMessageManager.class.getName(), DBRoute.of(routeKey), getQuerySql(routeKey, ctrRecordList))) {
            while (ds.hasNext()) {
                Row row = ds.next();
                dbIdList.add(row.getLong(0));
            }
        }
        // Every requested id gets an entry that is true only if the query returned it, e.g. asking
        // for [1, 2] when only 1 is stored gives {1=true, 2=false}; duplicate ids collapse into
        // one key.
        Map<Long, Boolean> resultMap = new HashMap<>(ctrRecordList.size());
        for (Long recordId : ctrRecordList) {
            resultMap.put(recordId, dbIdList.contains(recordId));
        }
        return resultMap;
    }

    public void deleteLocalTxRecord(String routeKey, List<Long> ctrRecordList) {
        initTable(routeKey);
        if (ctrRecordList == null || ctrRecordList.size() == 0) {
            return;
        }
        // Ids absent from the table are simply not matched.
        DB.execute(DBRoute.of(routeKey), getDeleteSql(routeKey, ctrRecordList), new Object[0]);
    }

    /**
     * Synchronized and rechecked, so concurrent first calls for one route run the creation once
     * per JVM.
     */
    private synchronized void doInitTable(String routeKey) {
        if (!isInit(routeKey)) {
            // Runs in its own transaction so the table creation does not join the caller's
            // transaction; on failure it rolls back, rethrows and leaves the route uncached, so
            // the next call retries.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    boolean exists = DB.exitsTable(DBRoute.of(routeKey), getTableName(routeKey));
                    if (!exists) {
                        DB.execute(DBRoute.of(routeKey), getCreateSql(routeKey));
                        DB.execute(DBRoute.of(routeKey), getPkIndexSql(routeKey));
                    }
                    initMap.put(routeKey, Boolean.TRUE);
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }
    }

    private String getCreateSql(String routeKey) {
        String tableName = getTableName(routeKey);
        return String.format(CREATE_SQL, tableName, tableName);
    }

    private String getPkIndexSql(String routeKey) {
        String tableName = getTableName(routeKey);
        return String.format(PK_INDEX_SQL, tableName.toUpperCase(), tableName);
    }

    private String getInsertSql(String routeKey) {
        String tableName = getTableName(routeKey);
        return String.format(INSERT_SQL, tableName);
    }

    private String getDeleteSql(String routeKey, List<Long> ctrRecordList) {
        return String.format(DELETE_SQL, getTableName(routeKey), getInIdParameter(ctrRecordList));
    }

    private String getQuerySql(String routeKey, List<Long> ctrRecordList) {
        return String.format(QUERY_SQL, getTableName(routeKey), getInIdParameter(ctrRecordList));
    }

    private String getInIdParameter(List<Long> ctrRecordList) {
        return ctrRecordList.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    /**
     * Dots in the route key become underscores, e.g. route "a.b" maps to t_fpm_ctr_record_a_b.
     */
    private String getTableName(String routeKey) {
        if (EmptyUtil.isNoEmpty(routeKey)) {
            routeKey = routeKey.replaceAll("\\.", "_");
        }
        return TABLE_NAME + routeKey;
    }

    private boolean isInit(String routeKey) {
        // A route with no entry counts as not initialised.
        return initMap.getOrDefault(routeKey, false);
    }

}
