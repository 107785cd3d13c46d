package kd.bos.ext.scmc;

import static kd.bos.ext.scmc.ScmcRun.has;
import static kd.bos.ext.scmc.ScmcRun.run;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The parameter editors of the part's business rules, operations and validations, opened as the designer opens them. */
class ParamEditorsTest {

    @Test
    void reserveParamRecordDefaultsEachFieldToItsKey() throws Exception {
        has(run("editor-rules"), "step 1 form: ok: {\"srcbillid\":\"srcbillid\",\"billentry\":\"billentry\",\"srcbillentryid\":\"srcbillentryid\"}",
                "step 2 form: ok: {\"srcbillid\":\"srcid2\",\"billentry\":\"entry2\",\"srcbillentryid\":\"srcbillentryid\"}");
    }

    @Test
    void dealSnStatusOffersTheContextsEntriesAndRestoresTheSavedOnes() throws Exception {
        List<String> out = run("editor-rules");
        has(out, "control: billsnentry items=[序列号明细=snentry]", "control: snid items=[序列号=sn]",
                "step 3 form: ok: {\"mainEntryKey\":\"billentry\",\"operation\":\"audit\",\"snEntryKey\":\"snentry\",\"snId\":\"sn\"}",
                "step 4 form: ok: {\"mainEntryKey\":\"entry2\",\"operation\":\"save\",\"snEntryKey\":\"s2\",\"snId\":\"sn2\"}");
    }

    @Test
    void reserveRelaseFillsEachComboFromItsFieldTypeAndClearsUnsavedKeys() throws Exception {
        List<String> out = run("editor-rules");
        has(out, "control: warehouse items=[仓库=warehouse]", "control: baseqty items=[基本数量=baseqty]",
                "step 5 form: ok: {\"lot\":\"warehouse\",\"realsetype\":\"A\",\"entryfield\":\"billentry\",\"material\":\"material\"",
                "step 6 form: get: material = null", "step 6 form: get: realsedic = D1");
    }

    @Test
    void dymVldSchemeShowsAndSavesTheSchemeAndRefusesNone() throws Exception {
        has(run("editor-rules"), "step 7 form: get: vldscheme = DynamicObject(55)", "step 7 form: ok: {\"vldschemeid\":\"55\"}",
                "step 8 form: ok: kept open", "notification: tip 校验方案不能为空。");
    }
}
