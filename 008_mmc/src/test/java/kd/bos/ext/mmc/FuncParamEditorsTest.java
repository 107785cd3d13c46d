/*
 * Runs the funcparams scenario once and checks the function-parameter editors: the function text
 * each confirmed form yields, the message that keeps a form open while a required key is blank,
 * and the field trees its pickers offer.
 */
package kd.bos.ext.mmc;

import static kd.bos.ext.mmc.MmcRun.has;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FuncParamEditorsTest {
    private static List<String> out;

    @BeforeAll
    static void run() throws Exception {
        out = MmcRun.run("funcparams");
    }

    @Test
    void settingsNameTheChosenFields() {
        has(out, "step 1 form: ok: F(org, 900)", "step 2 form: ok: F(org, material)", "step 4 form: ok: F(org, material, billno)",
                "step 5 form: ok: F(org)", "step 6 form: ok: F(org, billtype)", "step 7 form: ok: F(org)");
    }

    @Test
    void firstBlankKeyKeepsTheEditorOpen() {
        // Step 1 must show two different kept-open messages, one for the organization and one for
        // the business type, so both keys are checked in that one step.
        has(out, "step 1 form: ok: kept open: 请填写组织。", "step 1 form: ok: kept open: 请填写业务类型。", "step 2 form: ok: kept open: 请填写物料。",
                "step 4 form: ok: kept open: 请填写单据标识。", "step 6 form: ok: kept open: 请填写订单类型。", "step 7 form: ok: kept open: 请填写组织。");
    }

    @Test
    void pickersOfferOnlyOrgOrMaterialFields() {
        // The tree nodes are JSON encoded a second time inside the customParams string, which is
        // why their quotes are escaped twice; the last text expects an empty children list under
        // pm_g.
        has(out, "\"callBack\":\"org\",\"customParams\":{\"treenodes\":\"{\\\"children\\\":[{\\\"id\\\":\\\"org\\\",\\\"isOpened\\\":false,\\\"parentid\\\":\\\"pm_f\\\",\\\"text\\\":\\\"org\\\"}],",
                "{\\\"children\\\":[{\\\"children\\\":[{\\\"id\\\":\\\"material\\\",\\\"isOpened\\\":false,\\\"parentid\\\":\\\"billentry\\\"",
                "\"treenodes\":\"{\\\"children\\\":[],\\\"data\\\":\\\"toremove\\\",\\\"id\\\":\\\"pm_g\\\"");
    }
}
