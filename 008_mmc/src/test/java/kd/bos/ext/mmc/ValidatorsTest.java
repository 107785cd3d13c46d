/*
 * Runs the validators and wbsparam scenarios once and checks the must-input fields a data config
 * asks for, configs skipped when the config service answers no or none exists, refusal of a WBS
 * that does not match its project on submit, and the parameter editor writing its grid and reading
 * it back.
 */
package kd.bos.ext.mmc;

import static kd.bos.ext.mmc.MmcRun.has;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ValidatorsTest {
    private static List<String> out;
    private static List<String> param;

    @BeforeAll
    static void run() throws Exception {
        out = MmcRun.run("validators");
        param = MmcRun.run("wbsparam");
    }

    @Test
    void configuredMustInputFieldsAreChecked() {
        // Both errors come from one operation and the whole text is matched, so they must appear
        // in this order, the header project before the entry's material.
        has(out, "step 1 operation: OperationResult{success=false, successPkIds=[3], errors=[DataConfigValidator 2: 请填写“项目”。, DataConfigValidator 1: 请填写“分录”第1行：“物料”。]}");
    }

    @Test
    void configWhoseServiceSaysNoOrNoConfigChecksNothing() {
        has(out, "service: kd.mmc.msplan.servicehelper.msplan.IDataConfigService.isUsed []",
                "step 2 operation: OperationResult{success=true, successPkIds=[1]", "step 3 operation: OperationResult{success=true, successPkIds=[1]");
    }

    @Test
    void wbsOfAnotherProjectIsRefused() {
        has(out, "step 4 operation: OperationResult{success=false, successPkIds=[3], errors=[ProjectAndWbsValidator 1: 项目号“P1”和WBS号“W3”不匹配，不允许submit。]}",
                "step 5 operation: OperationResult{success=true, successPkIds=[1]");
    }

    @Test
    void parameterEditorWritesAndRestoresTheGrid() {
        // Step 1 writes two rows, step 2 reads row 1's project field back, and step 3 expects row
        // 0's project empty and a null result.
        has(param, "step 1 form: ok: [{\"wbsnumber\":\"billentry.wbs\",\"projectnumber\":\"project\"},{\"wbsnumber\":\"billentry.wbs\",\"projectnumber\":\"billentry.project\"}]",
                "step 2 form: get: projectnumber[1] = billentry.project", "step 3 form: get: projectnumber[0] = null", "step 3 form: ok: null");
    }
}
