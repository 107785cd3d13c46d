/*
 * Runs the wf-edits-functions example in both tests. It checks the budget workflow plug-ins, the
 * province-city and mapper functions, and their parameter form.
 */
package kd.bos.ext.fi.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class WorkflowEditsFunctionsTest {

    @Test
    void budgetWorkflowPluginsCallTheBudgetServiceAndSetWarnings() throws Exception {
        FiRun run = FiRun.of("wf-edits-functions");
        // The close plug-in sends the entity and the bill id, the id as text.
        run.has("BgControlService.pluginClose [\"er_bill\",\"1\"]");
        assertEquals("step 2 workflow: validate: true; bill {\"id\":1,\"billno\":\"ER-1\",\"bgwarning\":true}", run.step(2));
        // In step 3, validate returns false and no bill is printed.
        assertEquals("step 3 workflow: validate: false", run.step(3));
    }

    @Test
    void provinceCityAndMapperFunctionsAndTheirParameterForm() throws Exception {
        FiRun run = FiRun.of("wf-edits-functions");
        assertEquals("step 8 function: GetProvinceCity = \"浙江省\"", run.step(8));
        assertEquals("step 9 function: GetProvinceCity = \"杭州市\"", run.step(9));
        assertEquals("step 10 function: GetProvinceCity = null", run.step(10));
        assertEquals("step 11 function: DataMapperMatch = \"RMB\"", run.step(11));
        // Here an unmatched value returns an empty string, while the functions example returns a
        // message instead.
        assertEquals("step 12 function: DataMapperMatch = \"\"", run.step(12));
        // The form stays open with a prompt to choose the row-name and row-number fields, and the
        // city lookup is produced as the formula text GetProvinceCity(bank.number, 'city').
        assertTrue(run.step(13).contains("ok: kept open: 请选择“行名”字段和“行号”字段。")
                && run.step(13).contains("ok: GetProvinceCity(bank.number, 'city')"), run.step(13));
    }
}
