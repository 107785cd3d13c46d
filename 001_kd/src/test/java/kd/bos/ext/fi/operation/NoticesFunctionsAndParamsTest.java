/*
 * Runs the urgedo, accountedit, functions and billparam-threads examples once for the class, and
 * each test then reads the output of one of them.
 */
package kd.bos.ext.fi.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The urge notification, the account field's edit, the functions, the bill parameters and the finance pools. */
class NoticesFunctionsAndParamsTest {
    private static FiRun urge;
    private static FiRun account;
    private static FiRun functions;
    private static FiRun params;

    @BeforeAll
    static void run() throws Exception {
        urge = FiRun.of("urgedo");
        account = FiRun.of("accountedit");
        functions = FiRun.of("functions");
        params = FiRun.of("billparam-threads");
    }

    @Test
    void detailOpensTheMessageCentreWhateverTheMessageLinksAndWithoutAMainViewByUrl() {
        // Messages 123 and 124 open the message centre with their own ids. Messages 125 and 126
        // are marked read by user 1001, and 126 is also dropped from that user's client.
        urge.has("\"customparameters\":{\"messageId\":123,\"tabType\":2}", "\"customparameters\":{\"messageId\":124,\"tabType\":2}",
                "url: ?formId=wf_msg_center", "message center: read 125 by [1001]", "message center: read 126 by [1001]",
                "notification: client of 1001 drops 126");
        // No form is shown and two apps are opened, so the detail goes through openApp rather than
        // through a form.
        assertEquals(0, urge.count("form: show"));
        assertEquals(2, urge.count("openApp:"));
    }

    @Test
    void accountListFollowsThePeriodSkipsTheEndDateOnInitialBalancesAndLooksUpFullNames() {
        // Dates print in the JVM's time zone: the checks leave the zone out.
        account.has("edit filters=[startdate <= Sun Mar 31 00:00:00 ", " 2024, enddate >= Sun Mar 31 00:00:00 ",
                "edit filters=[accounttable = 7]", "edit filters=[enddate = Tue Dec 31 00:00:00 ",
                "lookup columns [number, fullname]", "lookup columns [number, name]", "\"customParams\":{\"acct_filter\":\"true\"}");
    }

    @Test
    void unmatchedValueAsksToCheckTheMapping() {
        // Step 1 maps to a currency name. Step 2 finds no match and returns the message asking to
        // check the function mapping.
        assertEquals("step 1 function: DataMapperMatch = \"人民币\"", functions.step(1));
        assertEquals("step 2 function: DataMapperMatch = \"请检查“函数映射”是否配置正确。\"", functions.step(2));
    }

    @Test
    void districtGoesThroughItsCityAProvinceHasNoCityAndOtherTypesAreRefused() {
        assertEquals("step 6 function: GetProvinceCity = \"浙江省\"", functions.step(6));
        // Step 7 returns null, with no city to report.
        assertEquals("step 7 function: GetProvinceCity = null", functions.step(7));
        // Step 9 passes a Boolean, and the refusal names the actual type it received.
        assertTrue(functions.step(9).contains("实际类型:java.lang.Boolean"), functions.step(9));
    }

    @Test
    void billParametersAreReadWithCustomFiltersTagsAndTypes() {
        assertEquals("step 1 call: 3", params.step(1));
        assertEquals("step 2 call: \"三天\"", params.step(2));
        assertEquals("step 6 call: false", params.step(6));
        assertEquals("step 8 call: true", params.step(8));
    }

    @Test
    void financePoolsRunTasksWithinTheirTypesThreads() {
        // Four depre tasks run, but no line reports a fourth one running at once.
        assertEquals(4, params.count("task: depre#"));
        assertEquals(0, params.count("running 4 of depre"));
        assertEquals("step 11 call: 7", params.step(11));
    }

    @Test
    void aBlockedPoolMakesTheSubmitterWaitWhileADefaultPoolRefusesTheOverflow() {
        // Nine aging tasks run and never five at once: the blocked pool makes the submitter wait
        // instead of refusing, so step 12 finishes.
        assertEquals("step 12 call: done", params.step(12));
        assertEquals(9, params.count("task: aging#"));
        assertEquals(0, params.count("running 5 of aging"));
        // Step 13 overflows a default pool, which throws RejectedExecutionException.
        assertTrue(params.step(13).startsWith("step 13 call: threw RejectedExecutionException"), params.step(13));
        // All four rebuild tasks still ran.
        assertEquals(4, params.count("task: rebuild#"));
    }
}
