/*
 * Runs the functions scenario once and checks each printed function result: exact trace-way
 * matching, the default process route by material with a general fallback, the require type
 * reached through inventory info, group and strategy, the inware org of an accounting org,
 * production transaction types by business type and by org, the supplier of an org and advance
 * replace. A null result is the expected outcome for the steps meant to find nothing.
 */
package kd.bos.ext.mmc;

import static kd.bos.ext.mmc.MmcRun.has;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FunctionsTest {
    private static List<String> out;

    @BeforeAll
    static void run() throws Exception {
        out = MmcRun.run("functions");
    }

    @Test
    void traceWayMatchesTheNumberExactly() {
        has(out, "step 1 function: CheckRequireTypeTraceWay = true", "step 2 function: CheckRequireTypeTraceWay = false",
                "step 3 function: CheckRequireTypeTraceWay = false");
    }

    @Test
    void processRouteByMaterialElseTheGeneralRoute() {
        has(out, "step 4 function: GetDefaultProcessroute = 500", "step 5 function: GetDefaultProcessroute = 510",
                "step 6 function: GetDefaultProcessroute = null");
    }

    @Test
    void requireTypeThroughInventoryInfoGroupAndStrategy() {
        has(out, "step 7 function: GetDefaultRequireType = 40", "step 8 function: GetDefaultRequireType = null",
                "step 9 function: GetDefaultRequireType = null");
    }

    @Test
    void inwareOrgOfAnAccountingOrgElseNone() {
        has(out, "step 10 function: GetInwareOrgByOrg = 101", "step 11 function: GetInwareOrgByOrg = null");
    }

    @Test
    void productionTransactionTypes() {
        // Step 14 expects the number 0 rather than null, and step 19 matches only the start of the
        // returned object, so its other keys are not checked.
        has(out, "step 13 function: GetProdTransTypeByBizType = 800", "step 14 function: GetProdTransTypeByBizType = 0",
                "step 16 function: GetProdTransTypeByOrg = 810", "step 17 function: GetProdTransTypeByOrg = 820",
                "step 19 call: {\"id\":820", "step 20 call: null");
    }

    @Test
    void supplierAndAdvanceReplace() {
        has(out, "step 21 function: GetSupplierFromOrg = 700", "step 22 function: GetSupplierFromOrg = null",
                "step 24 function: IsAdvanceReplace = true");
    }
}
