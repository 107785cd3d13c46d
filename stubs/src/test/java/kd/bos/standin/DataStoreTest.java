// Stand-in for the host platform: tests of the data store rules the jobs rest on.
package kd.bos.standin;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class DataStoreTest {
    @BeforeEach
    void load() {
        DataStore.reset();
        DataStore.load(JSON.parseObject("{'entities':{'po':{'fields':{'billno':'text','org':'ref:bos_org'},"
                + "'entries':{'billentry':{'fields':{'material':'ref:bd_material','qty':'decimal'}}}}},"
                + "'data':{'bos_org':[{'id':100,'number':'O1'},{'id':200,'number':'O2'}],"
                + "'bd_material':[{'id':7,'number':'M-7'},{'id':8,'number':'X-8'}],"
                + "'po':[{'id':1,'billno':'PO1','org':100,'billentry':[{'id':11,'material':7,'qty':5},{'id':12,'material':8,'qty':3}]},"
                + "{'id':2,'billno':'PO2','org':200,'billentry':[{'id':21,'material':8,'qty':4}]}]},"
                + "'sql':['CREATE TABLE t_x (fid BIGINT PRIMARY KEY, fname VARCHAR(50))',\"INSERT INTO t_x VALUES (1,'a')\"]}"));
    }

    private List<Object> ids(QFilter... filters) {
        return Arrays.stream(BusinessDataServiceHelper.load("po", "id", filters)).map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void filtersOnDottedAndEntryPaths() {
        assertEquals(Arrays.asList(1L), ids(new QFilter("billentry.material.number", "like", "M%")));
        assertEquals(Arrays.asList(1L, 2L), ids(new QFilter("billentry.material.number", "=", "X-8")));
        QFilter f = new QFilter("org.id", "=", 100L);
        f.and(new QFilter("billno", "=", "PO2")); // and/or change the receiver
        assertEquals(Arrays.asList(), ids(f));
        f.or(new QFilter("org.number", "in", new String[] {"O2"}));
        assertEquals(Arrays.asList(2L), ids(f));
        assertEquals(Arrays.asList(1L), ids(new QFilter("billentry.material", "in", Arrays.asList(7L)), null));
        assertEquals(Arrays.asList(1L, 2L), ids(QFilter.isNotNull("org"), new QFilter("1", "!=", 2)));
        assertEquals(Arrays.asList(), ids(new QFilter("1", "!=", 1)));
    }

    @Test
    void selectGivesAliasesAndARowPerEntryRow() {
        DynamicObjectCollection rows = QueryServiceHelper.query("po", "billno, org.number as orgno, billentry.qty q, billentry.material",
                new QFilter[] {new QFilter("billentry.qty", ">", 3)}, "billentry.qty desc");
        assertEquals(2, rows.size());
        assertEquals("O1", rows.get(0).getString("orgno"));
        assertEquals(0, new BigDecimal("5").compareTo(rows.get(0).getBigDecimal("q")));
        assertEquals(7L, rows.get(0).getLong("billentry.material"));
        assertEquals("PO2", rows.get(1).getString(0));
        assertNull(QueryServiceHelper.queryOne("po", "id", new QFilter("billno", "=", "none").toArray()));
    }

    @Test
    void loadGivesCopiesAndSaveStores() {
        DynamicObject po = BusinessDataServiceHelper.loadSingle(1L, "po");
        assertEquals("O1", po.getDynamicObject("org").getString("number"));
        assertEquals(100L, po.getLong("org_id"));
        assertEquals(7L, po.getDynamicObjectCollection("billentry").get(0).getLong("material.id"));
        assertEquals(po, po.getDynamicObjectCollection("billentry").get(0).getParent());
        po.set("billno", "changed");
        po.set("org_id", 200L);
        assertEquals("PO1", BusinessDataServiceHelper.loadSingle(1L, "po").getString("billno"));
        SaveServiceHelper.save(new DynamicObject[] {po});
        DynamicObject again = BusinessDataServiceHelper.loadSingle(1L, "po");
        assertEquals("changed", again.getString("billno"));
        assertEquals("O2", again.getString("org.number"));
        DynamicObject fresh = BusinessDataServiceHelper.newDynamicObject("po");
        fresh.getDynamicObjectCollection("billentry").addNew().set("material", 7L);
        try (TXHandle h = TX.requiresNew()) {
            SaveServiceHelper.save(new DynamicObject[] {fresh});
            assertEquals("sys", TX.getWrittenRouteKey());
            h.markRollback();
        }
        assertFalse(QueryServiceHelper.exists("po", fresh.getPkValue()));
        SaveServiceHelper.save(new DynamicObject[] {fresh});
        assertTrue(fresh.getLong("id") >= DataStore.FIRST_ID);
        DynamicObject row = BusinessDataServiceHelper.loadSingle(fresh.getPkValue(), "po").getDynamicObjectCollection("billentry").get(0);
        assertEquals("M-7", row.getString("material.number"));
    }

    @Test
    void dataSetGroupsAndSums() {
        try (DataSet ds = QueryServiceHelper.queryDataSet("t", "po", "billentry.material.number m, billentry.qty qty", null, null);
                DataSet g = ds.groupBy(new String[] {"m"}).sum("qty").finish()) {
            StringBuilder sb = new StringBuilder();
            g.forEach(r -> sb.append(r.getString("m")).append('=').append(r.getBigDecimal("qty").intValue()).append(';'));
            assertEquals("M-7=5;X-8=7;", sb.toString());
        }
    }

    @Test
    void dbRunsSqlWithParametersOnH2() {
        DB.execute(DBRoute.of("x"), "INSERT INTO t_x VALUES (?, ?)", new Object[] {2L, "b"});
        try (TXHandle h = TX.requiresNew()) {
            DB.execute(DBRoute.of("x"), "INSERT INTO t_x VALUES (?, ?)", new Object[] {3L, "c"});
            h.markRollback();
        }
        String names = DB.query(DBRoute.basedata, "SELECT group_concat(fname ORDER BY fid SEPARATOR '') n FROM t_x WHERE fid >= ?",
                new Object[] {1L}, rs -> rs.next() ? rs.getString("n") : null);
        assertEquals("ab", names);
        assertTrue(DB.exitsTable(DBRoute.basedata, "t_x"));
    }
}
