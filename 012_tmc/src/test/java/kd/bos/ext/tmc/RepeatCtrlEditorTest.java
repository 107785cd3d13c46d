/*
 * Checks that the repeat-control editor loads a stored rule into its fields and returns it on OK,
 * and that choosing a new target entity resets the filter grid.
 */
package kd.bos.ext.tmc;

import static kd.bos.ext.tmc.TmcRun.has;

import java.util.List;

import org.junit.jupiter.api.Test;

/** RepeatCtrlPlugin: the rule's parameter restored into the editor and given back; a new target entity resets the grid. */
class RepeatCtrlEditorTest {
    @Test
    void parameterRoundTripsAndAChangedEntityResetsTheGrid() throws Exception {
        List<String> out = TmcRun.run("repeatctrl");
        // Step 1 returns the amount > 100 filter and note 1 for cas_paybill. Step 2 clears the
        // entity, points the grid at cas_recbill and returns an empty filter and note.
        has(out, "step 1 form: get: destentity = DynamicObject(cas_paybill)", "step 1 form: get: destbillidfield = sourcebillid",
                "step 1 form: ok: {\"filter_tag\":\"{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"amount\\\",\\\"compareType\\\":\\\">\\\",\\\"value\\\":\\\"100\\\"}]}\",\"rdctrlnote\":\"1\",\"destentity\":{\"id\":\"cas_paybill\"",
                "step 2 form: get: destentity = null", "control: filtergrid entity cas_recbill",
                "step 2 form: ok: {\"filter_tag\":\"{\\\"filterRow\\\":[]}\",\"rdctrlnote\":\"\",\"destentity\":{\"id\":\"cas_recbill\"");
    }
}
