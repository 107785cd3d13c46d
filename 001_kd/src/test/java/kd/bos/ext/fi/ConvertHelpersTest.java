/*
 * Runs the ap/ar conversion helpers once through the helpers-convert scenario and checks the
 * printed line of each numbered call step. Every test reads the same shared output and looks up
 * its own step heads with KdRun.step, which fails when a head is missing. Most checks compare the
 * exact printed text, so the field order in the printed JSON matters, except where a test parses
 * the text back into a map.
 */
package kd.bos.ext.fi;

import static kd.bos.ext.fi.KdRun.run;
import static kd.bos.ext.fi.KdRun.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

/** The public helpers of the ap/ar conversions, called directly as other apps do. */
class ConvertHelpersTest {
    /**
     * Holds the output of the single scenario run, which every test reads; it stays null until the
     * BeforeAll method has run.
     */
    private static List<String> out;

    /**
     * Runs once for the class, so a launch that fails makes every test here fail rather than each
     * test repeating the run.
     */
    @BeforeAll
    static void runHelpers() throws Exception {
        out = run("helpers-convert");
    }

    @Test
    void invoiceBizTypeFollowsTheSupplierCategory() {
        // Suppliers 501 and 500 end up with different invoice business types, and the customer row
        // gets no field at all. The expected text therefore pins both the value picked for each
        // supplier and the row the helper leaves alone.
        assertEquals("done | args [[{\"asstacttype\":\"bd_supplier\",\"asstact\":501,\"invoicebiztype\":77},"
                + "{\"asstacttype\":\"bd_supplier\",\"asstact\":500,\"invoicebiztype\":1533341968170710016},{\"asstacttype\":\"bd_customer\"}]]",
                step(out, "step 1 call: "));
    }

    @Test
    void initValueOfOneOrgAndItsMissingInit() {
        String filled = step(out, "step 2 call: ");
        // Uses contains rather than equals, so only these four fields must appear together and in
        // this order; any other fields of the filled row may vary.
        assertTrue(filled.contains("\"basecurrency\":1,\"exchangerate\":\"1\",\"quotation\":\"0\",\"bizdate\":\"2024-03-01\""), filled);
        // Only an ap_finapbill target gets the payables text; other targets get the receivables one.
        assertEquals("threw KDBizException: 组织:Org3没有进行应收初始化设置，请到应收应用下先进行结束初始化后再试。", step(out, "step 3 call: "));
    }

    @Test
    void rateOfOneWithoutARateMappingBecomesZero() {
        // Each of these steps prints its arguments after the helper has run, so these strings are
        // the rows as the helper left them.
        assertEquals("done | args [{}]", step(out, "step 4 call: "));
        assertEquals("done | args [{\"exchangerate\":\"1\"}]", step(out, "step 5 call: "));
    }

    @Test
    void payeeAndPartnerBankLookups() {
        // Steps 6 and 7 are checked only for the account text, so other fields of the returned
        // lookup may change freely.
        assertTrue(step(out, "step 6 call: ").contains("\"accountStr\":\"P2\""));
        assertTrue(step(out, "step 7 call: ").contains("\"accountStr\":\"B\""));
        assertEquals("{}", step(out, "step 8 call: "));
        // Uses endsWith, so only the last printed argument is pinned: the bill row with account P2
        // and bank 2.
        assertTrue(step(out, "step 9 call: ").endsWith("{\"payeebanknum\":\"P2\",\"bebank\":2}]"));
        // Account and bank both filled: nothing changes.
        assertTrue(step(out, "step 10 call: ").endsWith("{\"payeebanknum\":\"KEEP\",\"bebank\":1}]"));
    }

    @Test
    void ruleMappingsPushAndSaveAndGroupMode() {
        assertEquals("true", step(out, "step 11 call: "));
        assertEquals("false", step(out, "step 12 call: "));
        // A hash map of keys: compared as a map.
        assertEquals(JSON.parseObject("{\"e_amount\":true,\"exchangerate\":true}"), JSON.parseObject(step(out, "step 13 call: ")));
        assertEquals("true", step(out, "step 14 call: "));
        assertEquals("false", step(out, "step 15 call: "));
        // The expected text is the word threw, then the exception's simple class name, then its
        // message.
        assertEquals("threw KDBizException: 不允许分录行合并下推，请前往“转换规则>分单合并>单据体行合并策略”修改。", step(out, "step 16 call: "));
    }

    @Test
    void settlementTypeNamesFollowTheirCodes() {
        // The names are printed as JSON strings, hence the escaped quotes around them.
        assertEquals("\"本票\"", step(out, "step 17 call: "));
        assertEquals("\"支票\"", step(out, "step 18 call: "));
    }
}
