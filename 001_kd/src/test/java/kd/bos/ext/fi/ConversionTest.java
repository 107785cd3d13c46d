/*
 * Runs the named conversion scenarios and checks the lines they print. Each test takes the output
 * of run and finds a step's line, then either parses the target bill JSON from it or matches the
 * expected exception text. The steps in a scenario run in order, and a step that throws does not
 * keep later steps from producing their bills.
 */
package kd.bos.ext.fi;

import static kd.bos.ext.fi.KdRun.has;
import static kd.bos.ext.fi.KdRun.run;
import static kd.bos.ext.fi.KdRun.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** The conversion plug-ins of ap/ar bills, run through the launcher's conversion step. */
class ConversionTest {

    private static JSONObject target(List<String> out, String stepHead) {
        // The JSON starts at the first brace of the line that step returns for the head, so a line
        // with no brace makes substring(-1) throw.
        String line = step(out, stepHead);
        return JSON.parseObject(line.substring(line.indexOf('{')));
    }

    @Test
    void finApBillFromPurInBill() throws Exception {
        List<String> out = run("convert-finap");
        // BillNoRecalculateConvertPlugin: the inbound row with verifyqty 0 needs no recalculation, as a list of Long ids.
        has(out, "step 1 convert: option: {\"noRecalculateSrcEntryIds\":\"[11]\"}");
        JSONObject bill = target(out, "step 1 convert: target ap_finapbill ");
        assertEquals("2024-03-01", bill.getString("bizdate"));
        assertEquals(1L, bill.getLongValue("basecurrency"));
        // 1130.00 is the amount 1000.00 plus 130.00 tax at 13%; the row amounts below split the
        // same way.
        assertEquals("1130.00", bill.getString("pricetaxtotal"));
        assertEquals("1000.00", bill.getString("unverifyamount"));
        assertTrue(bill.getBooleanValue("relationpay"));
        assertEquals(2L, bill.getLongValue("paymentcurrency"));
        assertEquals(1533341968170710016L, bill.getLongValue("invoicebiztype"));
        assertTrue(bill.getBooleanValue("istaxdeduction"));
        assertEquals("B", bill.getString("payeebanknum"));
        JSONObject row = bill.getJSONArray("detailentry").getJSONObject(0);
        assertEquals("1000.00", row.getString("e_amount"));
        assertEquals("130.00", row.getString("e_tax"));
        // The pay condition 30%/70% splits the plan; the due date is the latest plan date.
        JSONArray plan = bill.getJSONArray("planentity");
        // 30% of 1130.00 is 339.00, and the remaining 70% is 791.00.
        assertEquals("339.00", plan.getJSONObject(0).getString("planpricetax"));
        assertEquals("791.00", plan.getJSONObject(1).getString("planpricetax"));
        assertEquals("2024-03-31", bill.getString("duedate"));
        has(out, "step 2 convert: threw KDBizException: 组织:Org3没有进行应付初始化设置，请到应付应用下先进行结束初始化后再试。");
    }

    @Test
    void busBillsFromInboundAndSalesOrder() throws Exception {
        List<String> out = run("convert-bus");
        JSONObject ap = target(out, "step 1 convert: target ap_busbill ");
        assertEquals("1130.00", ap.getString("pricetaxtotal"));
        assertEquals("1130.00", ap.getString("unwoffamt"));
        assertEquals("1000.00", ap.getJSONArray("entry").getJSONObject(0).getString("e_amount"));
        assertEquals(100L, ap.getLongValue("payorg"));
        JSONObject ar = target(out, "step 2 convert: target ar_busbill ");
        JSONObject row = ar.getJSONArray("entry").getJSONObject(0);
        assertEquals("180.00", row.getString("e_amount"));
        assertEquals("22.60", row.getString("e_discountamount"));
        // 203.40 is the row amount 180.00 plus 13% tax, which is 23.40.
        assertEquals("203.40", ar.getString("recamount"));
        // The gift row keeps its quantities but no amounts.
        JSONObject gift = ar.getJSONArray("entry").getJSONObject(1);
        // Neither amount field may appear on the gift row, not even as zero.
        assertFalse(gift.containsKey("e_recamount") || gift.containsKey("e_amount"));
        assertEquals("1", gift.getString("e_unconfirmqty"));
    }

    @Test
    void enabledExecControlRefusesOtherPartnerTypes() throws Exception {
        List<String> out = run("convert-bus-errors");
        // The second expected line shows that step 2 still converts after step 1 throws.
        has(out, "step 1 convert: threw KDBizException: 下推失败，目标单的往来类型须为客户、供应商或人员，请检查。",
                "step 2 convert: target ap_busbill");
    }

    @Test
    void busBillWithoutAnOrgIsLeftOutOfTheInitAndTheOthersConvert() throws Exception {
        List<String> out = run("convert-bus-errors");
        // Step 3 prints two bills. The one whose JSON opens with org 100 carries the amount, and
        // the one opening with asstacttype, which has no org, carries none.
        assertTrue(step(out, "step 3 convert: target ap_busbill {\"org\":100").contains("\"amount\":\"1000.00\""));
        assertFalse(step(out, "step 3 convert: target ap_busbill {\"asstacttype\"").contains("\"amount\""));
        // Step 4 repeats the check for receivables, where the bill with org 100 carries 180.00.
        assertTrue(step(out, "step 4 convert: target ar_busbill {\"org\":100").contains("\"amount\":\"180.00\""));
        assertFalse(step(out, "step 4 convert: target ar_busbill {\"asstacttype\"").contains("\"amount\""));
    }

    @Test
    void finArBillFromSalesOrder() throws Exception {
        List<String> out = run("convert-finar");
        JSONObject bill = target(out, "step 1 convert: target ar_finarbill ");
        // 226.00 is 200.00 plus 26.00 tax at 13%, and the first plan row takes 30% of it, which is
        // 67.80.
        assertEquals("226.00", bill.getString("recamount"));
        assertEquals("26.00", bill.getString("tax"));
        assertEquals(100L, bill.getLongValue("recorg"));
        assertTrue(bill.getBooleanValue("relationpay"));
        assertEquals("67.80", bill.getJSONArray("planentity").getJSONObject(0).getString("planpricetax"));
        // An org that is no fund org leaves recorg empty.
        assertFalse(target(out, "step 2 convert: target ar_finarbill ").containsKey("recorg"));
        has(out, "step 3 convert: threw KDBizException: 组织:Org3没有进行应收初始化设置");
    }

    @Test
    void finArBillWithoutAnOrgLeavesTheOtherBillsConverted() throws Exception {
        // Only the step 4 bill whose JSON opens with org 100 is read; its total and first plan row
        // must match the step 1 bill.
        String bill = step(run("convert-finar"), "step 4 convert: target ar_finarbill {\"org\":100,");
        assertTrue(bill.contains("\"recamount\":\"226.00\"") && bill.contains("\"planpricetax\":\"67.80\""), bill);
    }

    @Test
    void payApplySumsEntriesAndRefusesMergingRules() throws Exception {
        List<String> out = run("convert-payapply-lqd");
        JSONObject apply = target(out, "step 1 convert: target ap_payapply ");
        // The expected strings have no decimals, unlike those of the ap/ar bills above.
        assertEquals("150", apply.getString("applyamount"));
        assertEquals("130", apply.getString("approvalamount"));
        assertEquals("1", apply.getString("exchangeRate"));
        assertEquals(2L, apply.getJSONArray("entry").getJSONObject(0).getLongValue("e_bebank"));
        // Step 2 refuses the merging rule, while step 3 still produces its bill.
        has(out, "step 2 convert: threw KDBizException: 不允许分录行合并下推", "step 3 convert: target ap_payapply");
    }

    @Test
    void liquidationFiltersRowsAndChecksTheClearRange() throws Exception {
        List<String> out = run("convert-payapply-lqd");
        // With the org variable set, the row condition adds the settle org and keeps only
        // part-payment rows in the allowed statuses.
        has(out, "step 4 convert: row condition: billstatus in ('D','F','I') and entry.settleorg = 100 and entry.e_paymenttype.ispartpayment = true");
        JSONObject bill = target(out, "step 4 convert: target ap_liquidation ");
        assertEquals("900", bill.getString("liquidationamt"));
        assertEquals("bd_material", bill.getJSONArray("entryentity").getJSONObject(0).getString("itemtype"));
        has(out, "step 5 convert: threw KDBizException: 付款单FK-02清理失败：未结算金额超过清理范围，如需继续清理，请修改系统参数-应付-付款清理范围。");
        // A receipt without the org variable: the part-receivable rows only, no org condition.
        has(out, "step 6 convert: row condition: billstatus ='D' and entry.e_receivingtype.ispartreceivable = true");
        assertEquals("400", target(out, "step 6 convert: target ar_liquidation ").getString("liquidationamt"));
    }

    @Test
    void pushAndSaveWithoutASavedBillSplitsThePlanAsUsual() throws Exception {
        List<String> out = run("convert-finap");
        JSONObject bill = target(out, "step 3 convert: target ap_finapbill ");
        // The unsettled amount equals the full total of 1130.00, and the plan keeps its two rows,
        // the second being 70%, or 791.00.
        assertEquals("1130.00", bill.getString("unsettleamount"));
        assertEquals(2, bill.getJSONArray("planentity").size());
        assertEquals("791.00", bill.getJSONArray("planentity").getJSONObject(1).getString("planpricetax"));
    }

    @Test
    void liquidationCountsWhatSavedBillsAlreadyCleared() throws Exception {
        List<String> out = run("convert-lqd-errors");
        // The clear range check adds the clearing amounts of saved clearing bills tied to the bill
        // to its unsettled amount.
        has(out, "step 1 convert: threw KDBizException: 付款单FK-01清理失败：未结算金额+单据已关联未清项清理单的清理金额合计，不在清理范围内");
    }

    @Test
    void liquidationOfABillWithoutAnOrgStopsWithThePermissionError() throws Exception {
        // A bill without an org stops with the permission error rather than converting.
        has(run("convert-lqd-errors"), "step 2 convert: threw KDBizException: 该结算组织没有生成清理单的权限。");
    }
}
