/*
 * Plugs a bill-specific write-back implementation into the first voucher configuration of the
 * dapvoucher example. It then checks that writeBackBizBill sets or clears the bill's voucher flag
 * and that validateBizBill hands its answer to the plug-in. DemoWriteBack supplies the route, the
 * column and the flag values, and answers validate itself. The test adds a demo table, replaces
 * the scenario's steps and runs the scenario through the Launcher.
 */
package kd.bos.ext.fi.ai;

import static kd.bos.ext.fi.ai.KdRun.has;

import java.util.Collections;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.db.DBRoute;
import kd.bos.standin.Launcher;

/** The write-back base through a bill's own plug-in named in the voucher configuration (a bill app writes one). */
class WriteBackPluginTest {

    /** A bill app's plug-in: the voucher flag of the bill's own table. */
    public static class DemoWriteBack extends AbstractDapWriteBackImpl {
        @Override
        protected DBRoute getDBRoute() {
            return DBRoute.of("fi");
        }

        /**
         * fvchstatus is the column the test's CREATE TABLE declares, so the queried rows in step 3
         * show the flag that was written.
         */
        @Override
        protected String getVchStatusField() {
            return "fvchstatus";
        }

        /**
         * A value of 1 marks a bill with a voucher and 0 clears the mark: step 3 expects bill 101
         * to go from 0 to 1 after Create, and bill 102 from 1 to 0 after Delete.
         */
        @Override
        protected Object getVchEnableStatus() {
            return "1";
        }

        @Override
        protected Object getVchDisableStatus() {
            return "0";
        }

        /**
         * Returns one entry keyed by the first bill id, with the text "<operation> <voucherNo>".
         * For Delete and the map {101: 记-1} this gives {101: "Delete 记-1"}, which is the step 4
         * expectation.
         */
        @Override
        public Map<Long, String> validate(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {
            return Collections.singletonMap(billToVch.keySet().iterator().next(), operation + " " + billToVch.values().iterator().next().getVoucherNo());
        }
    }

    @Test
    void createMarksTheBillDeleteClearsItAndValidateAsksThePlugin() throws Exception {
        JSONObject scenario = KdRun.example("dapvoucher");
        // The configuration holds the plug-in's binary class name, which getName gives for the
        // nested class as WriteBackPluginTest$DemoWriteBack.
        scenario.getJSONObject("data").getJSONArray("ai_dapconfig").getJSONObject(0)
                .put("writebackplugin", DemoWriteBack.class.getName());
        // The table goes into the scenario's sql list. Row 101 starts unmarked and row 102 starts
        // marked, so each write-back has to flip its own row.
        scenario.getJSONArray("sql").add("CREATE TABLE t_demo_bill (fid BIGINT, fvchstatus CHAR(1))");
        scenario.getJSONArray("sql").add("INSERT INTO t_demo_bill VALUES (101, '0'), (102, '1')");
        // Replaces the example's own steps with four: two writeBackBizBill calls whose paramTypes
        // name the four-argument signature, a query of the demo table, and validateBizBill with a
        // map from bill id to voucher.
        scenario.put("steps", JSON.parseArray("["
                + "{\"step\": \"call\", \"class\": \"kd.bos.ext.fi.ai.DapVoucherUtil\", \"method\": \"writeBackBizBill\","
                + " \"paramTypes\": [\"VoucherOperation\", \"String\", \"long\", \"long\"], \"args\": [\"Create\", \"demo_bill\", 101, 9001]},"
                + "{\"step\": \"call\", \"class\": \"kd.bos.ext.fi.ai.DapVoucherUtil\", \"method\": \"writeBackBizBill\","
                + " \"paramTypes\": [\"VoucherOperation\", \"String\", \"long\", \"long\"], \"args\": [\"Delete\", \"demo_bill\", 102, 9001]},"
                + "{\"step\": \"sql\", \"query\": \"select fid, fvchstatus from t_demo_bill order by fid\"},"
                + "{\"step\": \"call\", \"class\": \"kd.bos.ext.fi.ai.DapVoucherUtil\", \"method\": \"validateBizBill\","
                + " \"args\": [\"Delete\", \"demo_bill\", {\"101\": {\"id\": 9001, \"voucherNo\": \"记-1\"}}]}]"));
        // Steps count from 1 in the order of the steps array, so step 3 is the query and step 4 is
        // the validate call.
        has(Launcher.run(scenario), "step 3 sql: [{\"fid\":101,\"fvchstatus\":\"1\"},{\"fid\":102,\"fvchstatus\":\"0\"}]",
                "step 4 call: {101:\"Delete 记-1\"}");
    }
}
