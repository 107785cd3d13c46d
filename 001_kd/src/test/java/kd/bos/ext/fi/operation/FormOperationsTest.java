/*
 * Runs the operations example and checks that expense bill form operations either call the invoice
 * or attachment service with their parameters or show a tip explaining why not.
 */
package kd.bos.ext.fi.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FormOperationsTest {

    @Test
    void expenseBillOperationsCallTheServiceOrTellWhyNot() throws Exception {
        FiRun run = FiRun.of("operations");
        run.has("ShowInvoiceOrAttachmentServiceImpl.showDeleteAttachment [\"p1\",{\"id\":1,",
                "ShowInvoiceOrAttachmentServiceImpl.getShowInvoiceParamter [\"p2\",{\"id\":5,",
                "tip 请选择单条数据查看。", "tip 请打开单据后再删除附件。", "tip 当前单据不支持该操作。");
        // There are exactly two expense service calls, because the three tips stand in place of
        // the other calls.
        assertEquals(2, run.count("service: fi.er."));
        assertTrue(run.step(7).contains("invoke: save -> OperationResult{success=true, successPkIds=[1]"), run.step(7));
        // Step 8 is an operation that throws when it is run as configured on a bill.
        assertTrue(run.step(8).contains("KDBizException: 该操作仅为示例，不能正式配置在单据上运行业务。"), run.step(8));
    }
}
