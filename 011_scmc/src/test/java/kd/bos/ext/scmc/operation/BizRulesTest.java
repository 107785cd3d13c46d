/*
 * Checks business-rule behaviour on the "bizrules" and "bizrules-errors" scenarios, which run once
 * and fill the shared static lists good and errors. One test instead builds a variant of
 * "bizrules" with runWith. count returns how many lines contain a text, so assertEquals on it pins
 * how often a service call was printed, not just that it was printed.
 */
package kd.bos.ext.scmc.operation;

import static kd.bos.ext.scmc.operation.ScmcRun.count;
import static kd.bos.ext.scmc.operation.ScmcRun.has;
import static kd.bos.ext.scmc.operation.ScmcRun.run;
import static kd.bos.ext.scmc.ScmcRun.runWith;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BizRulesTest {
    private static List<String> good;
    private static List<String> errors;

    @BeforeAll
    static void runAll() throws Exception {
        good = run("bizrules");
        errors = run("bizrules-errors");
    }

    @Test
    void invAccAndInvBillRegisteredOnlyOnTheSchemesOperation() {
        has(good, "service: lts.im.InvAccService.updateInvAcc [null]", "service: lts.im.InvBillService.addInvBill [{\"id\":1,");
        // Bill 1's scheme updates on submit only (not save); bill 2's code X never does.
        assertEquals(1, count(good, "InvAccService.collectInvAccData"));
        assertEquals(1, count(good, "InvBillService.addInvBill"));
    }

    @Test
    void invAccUpdatedForEveryBillOfTheBatch() throws Exception {
        List<String> out = runWith("bizrules", s -> {
            // Sets the second bill's invscheme to 41, then replaces all steps with one submit of
            // bills 1 and 2.
            s.getJSONObject("data").getJSONArray("im_purinbill").getJSONObject(1).put("invscheme", 41);
            s.getJSONArray("steps").clear();
            s.getJSONArray("steps").add(JSON.parse("{\"step\": \"operation\", \"key\": \"submit\", \"entity\": \"im_purinbill\", \"ids\": [1, 2]}"));
        });
        has(out, "InvAccService.collectInvAccData [{\"id\":2,");
        // Two collect calls, one per bill of the batch, where the unchanged scenario printed one.
        assertEquals(2, count(out, "InvAccService.collectInvAccData"));
    }

    @Test
    void sendInvBillMessageSavesTitleAndContentOfFirstBill() {
        has(good, "\"title\":\"入库单：单据编号:IN-1;\",\"content\":\"入库单：单据编号:IN-1;1、数量:5;2、数量:3;\",\"entitynumber\":\"im_purinbill\",\"operation\":\"audit\",\"bizdataid\":1");
        // One record per operation, though the first audit carries two bills.
        assertEquals(2, count(good, "save: im_msgcenter"));
    }

    @Test
    void priceQuerySendsIdsAndTheBillOnlyInBillMode() {
        // The list-mode call carries billIds [1,2] and fromDatabase, while the bill-mode call
        // carries the bill object itself.
        has(good, "CalCostService.priceQuery [{\"operationKey\":\"audit\",\"billIds\":[1,2],\"modelType\":\"list\",\"fromDatabase\":true",
                "CalCostService.priceQuery [{\"operationKey\":\"audit\",\"bill\":{\"id\":1,");
    }

    @Test
    void serviceFailureAndBadCountFailTheOperation() {
        // The first error is the cost service's failure text; the second is the
        // NumberFormatException message for the non-numeric count "two".
        has(errors, "step 1 operation: OperationResult{success=false, successPkIds=[], errors=[audit null: 无成本]}",
                "errors=[submit null: For input string: \"two\"]");
    }
}
