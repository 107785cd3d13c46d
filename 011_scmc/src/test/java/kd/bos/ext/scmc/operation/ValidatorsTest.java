/*
 * Checks the advance-payment validator and the expense-update validator by scenario output. They
 * cover refused audits with their messages, the records sent to executeOpRecController, negative
 * amounts for outbound rows without a link, and entities the rule's parameter skips.
 */
package kd.bos.ext.scmc.operation;

import static kd.bos.ext.scmc.operation.ScmcRun.has;
import static kd.bos.ext.scmc.operation.ScmcRun.run;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

class ValidatorsTest {
    @Test
    void advancePaymentRefusesOrderBelowRequiredAndBillTheServiceNames() throws Exception {
        List<String> out = run("advancepayment");
        // Bill 1 is refused because its received amount of 80 is below the required 100. Bill 2's
        // text comes from the service. The record's bfRowIds point back to bill 1, entry 11.
        has(out, "AdvancePaymentValidator 1: 销售订单的收款计划，通过预收控制发货，订单SO-1关联已收金额合计80小于应收金额100，不允许审核。",
                "AdvancePaymentValidator 2: 预收不足",
                "executeOpRecController [\"sm_delivernotice\",\"审核\",[{\"amount\":80,\"bfRowIds\":[{\"billId\":1,\"entryId\":11,\"tableId\":7}],\"rowId\":21,\"billId\":2}]]");
    }

    @Test
    void unlinkedOutboundRowFallsBackToItsSourceIdsWithNegativeAmount() throws Exception {
        // The unlinked outbound row uses its source ids, bill 2 and entry 21, and sends amount
        // -80.
        has(run("advancepayment"), "isNegativeBill [41,true]",
                "executeOpRecController [\"im_saloutbill\",\"审核\",[{\"amount\":-80,\"bfRowIds\":[{\"billId\":2,\"entryId\":21,\"tableId\":",
                "step 3 operation: OperationResult{success=true, successPkIds=[3]");
    }

    @Test
    void advancePaymentSkippedForEntitiesInTheParameter() throws Exception {
        List<String> out = run("advancepayment-errors");
        has(out, "step 1 operation: OperationResult{success=true, successPkIds=[1]", "step 2 operation: OperationResult{success=true, successPkIds=[2]");
        // Skipped entities never reach the record controller.
        assertFalse(out.toString().contains("executeOpRecController"));
    }

    @Test
    void expenseUpdateValidatorLetsEveryBillPass() throws Exception {
        // Both bills 1 and 2 succeed with no errors.
        has(run("bizrules"), "step 4 operation: OperationResult{success=true, successPkIds=[1, 2], errors=[]}");
    }
}
