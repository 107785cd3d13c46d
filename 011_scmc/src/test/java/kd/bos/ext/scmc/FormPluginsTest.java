/*
 * Runs the form-fieldselect and form-flex scenarios and checks the form, control and notification
 * lines: what the field picker returns to its parent, and which id filters and tips the flex
 * basedata service gives.
 */
package kd.bos.ext.scmc;

import static kd.bos.ext.scmc.ScmcRun.has;
import static kd.bos.ext.scmc.ScmcRun.run;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The part's form plug-ins: the field picker and the flex basedata service. */
class FormPluginsTest {

    @Test
    void fieldSelectReturnsTheFocusedFieldWithItsEntryAndResetClears() throws Exception {
        List<String> out = run("form-fieldselect");
        // The node added to the field tree is named after the bill. A field inside an entry
        // returns its entry-qualified key and caption, billentry.qty, while a header field returns
        // only its own key, billno.
        has(out, "control: fieldtree addNode im_purinbill", "step 1 form: click: btnok",
                "form: return to parent {\"field\":{\"fieldname\":\"物料明细.数量\",\"fieldkey\":\"billentry.qty\"}}",
                "form: return to parent {\"field\":{\"fieldname\":\"单据编号\",\"fieldkey\":\"billno\"}}", "step 4 form: click: btnreset");
        // reset returns {"field": null}
        has(out.subList(out.indexOf("  form: return to parent {\"field\":{\"fieldname\":\"单据编号\",\"fieldkey\":\"billno\"}}") + 1, out.size()),
                "form: return to parent {}");
    }

    @Test
    void flexServiceFiltersEnabledValuesOfTheMaterialAndWarnsWhenNoneRemain() throws Exception {
        List<String> out = run("form-flex");
        // Within one step, color is filtered to id 31, while size has no values left, so its
        // picker is cancelled with an empty filter and a tip is shown for it. The color tip also
        // appears, and at step 2 color has no filter.
        has(out, "step 1 form: flexF7: f_auxpty__color filter id in [31]", "step 1 form: flexF7: f_auxpty__size cancelled filter id in []",
                "notification: tip 该物料下的“bd_size”辅助属性范围值没设置，如若需要请设置，不需要请忽略。",
                "notification: tip 该物料下的“颜色”辅助属性范围值没设置，如若需要请设置，不需要请忽略。",
                "step 2 form: flexF7: f_auxpty__color filter null");
    }
}
