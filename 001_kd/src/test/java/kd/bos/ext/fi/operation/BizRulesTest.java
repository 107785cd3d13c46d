package kd.bos.ext.fi.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Business rules of 001_kd on operations: balance checks, in-process control, settlement, vouchers. */
class BizRulesTest {
    private static FiRun balance;
    private static FiRun arap;
    private static FiRun onTime;

    @BeforeAll
    static void run() throws Exception {
        balance = FiRun.of("bizrules-balance");
        arap = FiRun.of("bizrules-arap");
        onTime = FiRun.of("ontimevoucher");
    }

    @Test
    void accountWithABalanceCannotBeDisabledButAZeroOneCan() {
        assertTrue(balance.step(1).contains("success=false") && balance.step(1).contains("message=核算主体华东公司和账簿类型主账簿对应的科目库存现金余额为20"), balance.step(1));
        assertTrue(balance.step(2).contains("success=true, successPkIds=[12]"), balance.step(2));
    }

    @Test
    void orgWithABalanceIsNotCancelledAndOneWithoutBooksIs() {
        assertTrue(balance.step(3).contains("message=核算主体华东公司和账簿类型主账簿对应的科目库存现金余额为20"), balance.step(3));
        assertTrue(balance.step(4).contains("success=true, successPkIds=[101]"), balance.step(4));
    }

    @Test
    void execControlStopsOnHeaderAndEntryMessagesAtTheRightMoment() {
        assertTrue(arap.step(1).contains("B001:超额付款"), arap.step(1));
        assertTrue(arap.step(2).contains("【事中监控】\n第1行超额\n第2行超额"), arap.step(2));
        arap.has("getExecControlInfo [\"ap_finapbill\",\"close\",[3]]", "getExecControlInfo [\"ap_finapbill\",\"delete\",[3]]");
        assertTrue(arap.step(4).contains("success=true"), arap.step(4));
    }

    @Test
    void settlementRunsOnceForAnAuditWithTheOwnSideFirst() {
        arap.has("schemeSettle [[{\"id\":1,\"number\":\"ARS1\"},{\"id\":2,\"number\":\"APS2\"}],\"ar_finarbill\",[\"AR5\",\"AR6\"]]");
        assertEquals(1, arap.count("schemeSettle"));
    }

    @Test
    void voucherRequestIsPublishedAfterCommitOnlyAndAuditIsHandedOn() {
        onTime.has("mq: fi/kd.fi.ai.DapQueue {\"operationKey\":\"audit\",\"billIds\":[1,2],\"billEntity\":\"ap_finapbill\"}");
        assertEquals(1, onTime.count("kd.fi.ai.DapQueue"));
        assertEquals("step 3 call: {\"ap_finapbill\":\"audit\"}", onTime.step(3));
    }

    @Test
    void billAuditSendsAllBillsInOneCall() {
        onTime.has("batchGptAudit [\"[{\\\"traceId\\\":\\\"T-9\\\",\\\"preProcessModalOnly\\\":true,\\\"entityNumber\\\":\\\"ap_finapbill\\\",\\\"entityId\\\":1},"
                + "{\\\"traceId\\\":\\\"T-9\\\",\\\"preProcessModalOnly\\\":true,\\\"entityNumber\\\":\\\"ap_finapbill\\\",\\\"entityId\\\":2}]\"]");
    }
}
