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

    @Test
    void matchRuleCfgOffersTheEntitysEntriesAndNeedsAnOperationKey() throws Exception {
        List<String> out = run("editor-fields");
        has(out, "control: entryfield items=[billentry=billentry]", "step 1 form: ok: {\"entryfield\":\"billentry\",\"operatekey\":\"save\"}",
                "step 2 form: get: entryfield = billentry", "step 2 form: ok: kept open", "notification: tip 请录入操作代码。");
    }

    @Test
    void sendInvBillMsgEditorRestoresRowsTakesAPickedFieldAndNeedsASeparator() throws Exception {
        List<String> out = run("editor-fields");
        has(out, "control: receiver items=[业务员=operator, 物料=material]",
                "form: show {\"formId\":\"scmc_fieldselect\",\"pageId\":\"page4\",\"showType\":\"Modal\",\"callBack\":\"curfieldname\",\"customParams\":{\"currentnumber\":\"im_saloutbill\"}}",
                "step 3 form: ok: {\"entryFieldCount\":\"2\",\"fields\":[{\"showfieldname\":\"单据编号\",\"curfieldnumber\":\"billno\",\"issend\":true,\"curfieldname\":\"单据编号\"},"
                        + "{\"showfieldname\":\"物料明细.物料\",\"curfieldnumber\":\"billentry.material\",\"issend\":false,\"curfieldname\":\"物料明细.物料\"}],\"receiver\":\"operator\",\"separator\":\";\"}",
                "step 4 form: ok: kept open", "notification: tip 请选择分隔符。");
    }

    @Test
    void saveLotEditorReadsTheMappedRowsOfBothPagesAndRestoresTheSavedEntry() throws Exception {
        List<String> out = run("editor-mapping");
        has(out, "control: entryfield items=[物料明细=billentry, 树形明细=treeentry]",
                "step 1 form: ok: {\"mainEntryKey\":\"billentry\",\"mainFields\":[{\"currentmetadatakey\":\"billentry.lotnumber\",\"metadata\":\"批号\",\"metadatakey\":\"number\",\"row\":0,",
                "\"moveFields\":[{\"currentmetadatakey\":\"billentry.lotnumber\"", "\"second\":false}",
                "step 2 form: get: entryfield = treeentry", "step 2 form: get: issecond = true");
    }

    @Test
    void snEditorFillsItsCombosAndKeepsDefaultsForAnEmptySavedEntry() throws Exception {
        List<String> out = run("editor-mapping");
        has(out, "step 3 form: ok: {\"auxpty\":\"auxpty\",\"mainEntryKey\":\"billentry\",\"material\":\"material\",\"sn\":\"sn\",\"snEntryKey\":\"snentry\",\"snFields\":[{\"currentmetadatakey\":\"snentry.sn\"",
                "step 4 form: get: entryfield = billentry");
    }
}
