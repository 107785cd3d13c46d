/*
 * Plain SQL access to the unique-code table and the bill-type mapping table on a given route. Code
 * rows are inserted singly or in batches, removed by mapping id with one or many values, and
 * looked up to report which values already exist. Mapping rows are read by bill type and created
 * with the next free id.
 */
package kd.bos.ext.bd.bizuniquecode;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;

public class BizUniqueCodeStorageHelper {

    public static void delete(DBRoute dbRoute, List<String> uniqueCodeValue, int billTypeHash) {
        String deleteSql = "delete from T_GBS_BIZUNIQUECODE where fmappingid = ? and funiquecodevalue in (%s) ";
        // Parameter order follows the placeholders, mapping id first and then the values; for
        // example, codes [A, B] give in (?,?) with parameters [hash, A, B].
        String exeSql = String.format(deleteSql, constructPlaceHolder(uniqueCodeValue.size()));
        Object[] parameters = new Object[uniqueCodeValue.size() + 1];
        parameters[0] = billTypeHash;
        for (int i = 1; i <= uniqueCodeValue.size(); i++) {
            parameters[i] = uniqueCodeValue.get(i - 1);
        }
        DB.execute(dbRoute, exeSql,
                parameters);
    }

    public static void delete(DBRoute dbRoute, String uniqueCodeValue, int billTypeHash) {
        DB.execute(dbRoute, "delete from T_GBS_BIZUNIQUECODE where funiquecodevalue = ? and fmappingid = ?",
                new Object[] { uniqueCodeValue, billTypeHash });
    }

    public static void save(DBRoute dbRoute, int billTypeHash, String propertyValue, Date date) {
        String sql = "insert into T_GBS_BIZUNIQUECODE(funiquecodevalue,fmappingid,fcreatedtime) values (?, ?, ?)";
        Object[] param = { propertyValue, billTypeHash, date };
        DB.execute(dbRoute, sql, param);
    }

    /**
     * Returns the first fid found for the bill type, or null; the unique index on FBILLTYPE allows
     * at most one such row.
     */
    public static Integer loadMappingId(DBRoute dbRoute, String billType) {
        String selectSql = "SELECT fid FROM T_GBS_BIZUNIQUECODEMAPPING WHERE fbillType = ?";
        return DB.query(dbRoute, selectSql, new Object[] { billType }, resultSet -> {
            if (resultSet.next()) {
                return resultSet.getInt("fid");
            }
            return null;
        });
    }

    /**
     * Runs in its own transaction, so the new mapping row is committed apart from the caller's
     * work. One lock for every bill type keeps two first uses from taking the same max(fid) + 1;
     * it is held until that transaction has committed.
     */
    public static int saveMappingTable(DBRoute dbRoute, String billType) {
        DLock lock = DLock.create("T_GBS_BIZUNIQUECODEMAPPING", "mappingId");
        lock.lock();
        try (TXHandle tx = TX.requiresNew()) {
            Integer maxId = DB.query(dbRoute, "SELECT max(fid)  as maxId FROM T_GBS_BIZUNIQUECODEMAPPING",
                    new Object[0], resultSet -> {
                        if (resultSet.next()) {
                            return resultSet.getInt("maxId");
                        }
                        return null;
                    });
            // An aggregate query yields one row, and JDBC getInt returns 0 for SQL NULL, so an
            // empty table gives fid 1, while existing ids 1, 2 and 3 give 4.
            int fid = maxId == null ? 1 : maxId + 1;
            String sql = "insert into T_GBS_BIZUNIQUECODEMAPPING(fid,fbillType) values (?, ?)";
            Object[] param = { fid, billType };
            DB.execute(dbRoute, sql, param);
            return fid;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns only the values that already have a row under billTypeHash; null or empty input
     * returns an empty list without querying.
     */
    public static List<String> getByUniqueCodeValuesAndBillTypeHash(DBRoute dbRoute, List<String> uniqueCodeValues, int billTypeHash) {
        if (uniqueCodeValues == null || uniqueCodeValues.isEmpty()) {
            return Collections.emptyList();
        }
        String selectSql = "SELECT funiquecodevalue FROM T_GBS_BIZUNIQUECODE WHERE fmappingid = ? and funiquecodevalue in (%s)";
        String exeSql = String.format(selectSql, constructPlaceHolder(uniqueCodeValues.size()));
        Object[] parameters = new Object[uniqueCodeValues.size() + 1];
        parameters[0] = billTypeHash;
        for (int i = 1; i <= uniqueCodeValues.size(); i++) {
            parameters[i] = uniqueCodeValues.get(i - 1);
        }
        List<String> result = new ArrayList<>();
        // Rows are collected into result inside the callback; the callback's own return value is
        // not used.
        DB.query(dbRoute, exeSql, parameters, resultSet -> {
            while (resultSet.next()) {
                result.add(resultSet.getString("funiquecodevalue"));
            }
            return null;
        });
        return result;
    }

    /**
     * Each record must hold the code value, mapping id and created time in that order; all rows
     * are sent in one batch call.
     */
    public static void batchSave(DBRoute dbRoute, List<Object[]> records) {
        String sql = "INSERT INTO T_GBS_BIZUNIQUECODE(funiquecodevalue, fmappingid, fcreatedtime) VALUES (?, ?, ?)";
        DB.executeBatch(dbRoute, sql, records);
    }

    /**
     * Builds a comma-joined run of len question marks; for example, 3 gives ?,?,?.
     */
    private static String constructPlaceHolder(int len) {
        List<String> placeHolders = new ArrayList<>(len);
        for (int i = 0; i < len; i++) {
            placeHolders.add("?");
        }

        return Joiner.on(",").join(placeHolders);
    }
}
