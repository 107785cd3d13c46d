/*
 * Runs the shared helpers once through the helpers scenario and checks the printed lines of its
 * numbered call steps. The tests group related steps, and the step numbers do not follow test
 * order. step() takes the first line that starts with a step head and compares the rest exactly.
 * has() only requires some line anywhere in the output to contain each text. Numbers printed with
 * a fixed scale, such as 12.0000000000, are compared as text, so a change of scale fails a test
 * even when the value is equal.
 */
package kd.bos.ext.fi;

import static kd.bos.ext.fi.KdRun.has;
import static kd.bos.ext.fi.KdRun.run;
import static kd.bos.ext.fi.KdRun.step;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The helpers other apps call (prices, rates, base data, orgs, payees), started by the launcher's call step. */
class HelpersTest {
    /**
     * Holds the output of the one scenario run that all tests here read; it is filled by the
     * BeforeAll method.
     */
    private static List<String> out;

    @BeforeAll
    static void runHelpers() throws Exception {
        out = run("helpers");
    }

    @Test
    void unitPriceCalculatorDiscountsByPercent() {
        // The checked figures agree with each other: 180.00 + 23.40 = 203.40, which is two units
        // at 101.70. Adding back 22.60 gives 226.00, so the discount is 10% of the undiscounted
        // total. Note that has() searches the whole output, not just step 1.
        String target = step(out, "step 1 call: ");
        has(out, "\"amount\":180.00", "\"discountamount\":22.60", "\"pricetaxtotal\":203.40", "\"tax\":23.40");
        assertEquals(true, target.contains("\"acttaxunitprice\":101.7000000000"));
    }

    @Test
    void unitPriceCalculatorTakesAWholeDiscountRowWithoutQuantity() {
        // A row without quantity gives unit prices of 0.00 and an adjustamt of 0; only the start
        // of the printed target is compared.
        assertEquals(true, step(out, "step 49 call: ").startsWith("done | target {\"acttaxunitprice\":0.00,\"actunitprice\":0.00,\"adjustamt\":0,\"amount\":0.00,"));
    }

    @Test
    void quotationAndExchangeRates() {
        // Steps 4 and 5 print a pair whose item1 carries the same "0"/"1" code that keys the maps
        // of steps 6 and 7.
        assertEquals("15.38", step(out, "step 2 call: "));
        assertEquals("100", step(out, "step 3 call: "));
        assertEquals("{\"item1\":\"0\",\"item2\":7.1}", step(out, "step 4 call: "));
        assertEquals("{\"item1\":\"0\",\"item2\":1}", step(out, "step 5 call: "));
        // No table given: the org's cash-management init names it; quoteType true is "1".
        assertEquals("{\"1\":0.14}", step(out, "step 6 call: "));
        assertEquals("{\"0\":1}", step(out, "step 7 call: "));
        // Steps 36 and 37 come late in the scenario but belong with the rates: they print one rate
        // of 7.1 and one result of 0.
        assertEquals("7.1", step(out, "step 36 call: "));
        assertEquals("0", step(out, "step 37 call: "));
    }

    @Test
    void baseDataLookups() {
        // Only the id of the found record is pinned for steps 8 and 9; steps 11 and 15 print null.
        has(out, "step 8 call: {\"id\":6,", "step 9 call: {\"id\":100,", "step 11 call: null", "step 12 call: true",
                "step 13 call: false", "step 14 call: \"/img/a.png\"", "step 15 call: null");
        assertEquals("true", step(out, "step 42 call: "));
        assertEquals("false", step(out, "step 43 call: "));
        // Compared exactly, so the key order and the nested country object both count.
        assertEquals("{\"city\":\"Suzhou\",\"country\":{\"id\":86,\"name\":\"中国\"},\"province\":\"Jiangsu\"}", step(out, "step 10 call: "));
    }

    @Test
    void casEmptinessEqualityAndFormatting() {
        assertEquals("true", step(out, "step 16 call: "));
        assertEquals("true", step(out, "step 17 call: "));
        assertEquals("true", step(out, "step 18 call: "));
        // Grouping and decimal signs follow the JVM's locale.
        assertEquals("\"" + new java.text.DecimalFormat("#,##0.00").format(1234567.89) + "\"", step(out, "step 19 call: "));
        // Joining uses a comma plus a space, and an empty list throws instead of giving an empty
        // string.
        assertEquals("\"1, 2, 3\"", step(out, "step 20 call: "));
        assertEquals("threw IllegalArgumentException: intList.size cannot be 0!", step(out, "step 21 call: "));
        assertEquals("\"b.c\"", step(out, "step 22 call: "));
        assertEquals("\"Acme\"", step(out, "step 23 call: "));
        assertEquals("1001", step(out, "step 24 call: "));
    }

    @Test
    void payeeInfoFromSupplierBankAndAddress() {
        has(out, "step 25 call: {", "\"payeebanknum\":\"B\"", "\"accountname\":\"Acme B\"", "\"payeeaddress\":\"Main Road 9\"",
                "\"payeeemail\":\"ap@acme.test\"");
        // Step 26 expects an empty result and step 27 a result holding only the payee number.
        assertEquals("{}", step(out, "step 26 call: "));
        assertEquals("{\"payeenumber\":\"U007\"}", step(out, "step 27 call: "));
        // From pre-loaded data: the matching account for a receipt; without a number no bank and the name as account name.
        has(out, "step 45 call: {", "\"payeracctbanknum\":\"A\"", "\"accountname\":\"Acme A\"");
        assertEquals("{\"payeename\":\"Acme\",\"accountname\":\"Acme\",\"payeenumber\":\"S500\"}", step(out, "step 46 call: "));
    }

    @Test
    void orgsByDelegationPermissionAndCurrency() {
        has(out, "step 29 call: {\"id\":100,", "step 31 call: {\"id\":100,");
        // Step 30 prints a list of ids, while steps 32 and 34 print a null result as the text
        // null.
        assertEquals("[100]", step(out, "step 30 call: "));
        assertEquals("null", step(out, "step 32 call: "));
        has(out, "step 33 call: {\"id\":1,\"number\":\"CNY\"");
        assertEquals("null", step(out, "step 34 call: "));
        assertEquals("true", step(out, "step 35 call: "));
        // The context's org is permitted and a fund org.
        has(out, "step 44 call: {\"id\":100,");
    }

    @Test
    void unitConversionAndBaseQuantity() {
        // Step 38 keeps ten decimal places, while steps 39 and 40 print whole numbers without a
        // scale.
        assertEquals("12.0000000000", step(out, "step 38 call: "));
        assertEquals("1", step(out, "step 39 call: "));
        assertEquals("36", step(out, "step 40 call: "));
    }

    @Test
    void batchBaseCurrencyByEachBillsOrgInit() {
        // The bills are hash-map keys: each pair is looked for on its own.
        String both = step(out, "step 47 call: ");
        has(out, "\"billno\":\"P1\",", "\"billno\":\"P2\",");
        // Splitting on the tail of each entry mapped to CNY with limit -1, then subtracting one,
        // counts how often that tail occurs. For bills P1 and P2 the split gives 3 pieces, hence
        // 2.
        assertEquals(2, both.split("\\}:\\{\"id\":1,\"number\":\"CNY\"", -1).length - 1);
        // The bill of id 0 gets no currency, so its entry maps to null.
        assertEquals("{{\"id\":0,\"billno\":\"P3\"}:null}", step(out, "step 48 call: "));
    }
}
