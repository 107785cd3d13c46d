/*
 * Checks the data-access helpers through the fahdao scenario: the status field and values a bill
 * type is registered with, the vouchers and related bills found in the event tracker, and the
 * updates and deletes the voucher service makes.
 */
package kd.bos.ext.fi.ai;

import static kd.bos.ext.fi.ai.KdRun.has;

import org.junit.jupiter.api.Test;

class FahDaoTest {

    @Test
    void registrationGivesStatusFieldAndAllowedValues() throws Exception {
        // Step 2 shows that an unregistered bill type gives an empty field name and an empty value
        // list rather than null.
        has(KdRun.run("fahdao"), "step 1 call: {\"item1\":\"billstatus\",\"item2\":[\"C\",\"D\"]}", "step 2 call: {\"item1\":\"\",\"item2\":[]}",
                "step 3 call: {\"demo_bill\":{\"item1\":\"bizdate\",\"item2\":\"org\"}}");
    }

    @Test
    void eventTrackerGivesGeneratedVouchersAndTheirOtherBills() throws Exception {
        has(KdRun.run("fahdao"), "step 4 call: [9001]", "step 5 call: []", "step 6 call: [101,102]");
    }

    @Test
    void voucherServiceUpdatesAndDeletesTrackerAndBusinessVoucher() throws Exception {
        // Step 9 shows each voucher row's period matching its tracker's period, and step 12 shows
        // one row left in each of the five tables.
        has(KdRun.run("fahdao"),
                "step 9 sql: [{\"fglvoucherid\":9001,\"fperiodid\":202405,\"fbookeddate\":\"2024-05-31\",\"tracker_period\":202405},{\"fglvoucherid\":9002,\"fperiodid\":202404,\"tracker_period\":202404}]",
                "step 12 sql: [{\"biz\":1,\"bizentry\":1,\"bizsub\":1,\"tracker\":1,\"trackerentry\":1}]");
    }
}
