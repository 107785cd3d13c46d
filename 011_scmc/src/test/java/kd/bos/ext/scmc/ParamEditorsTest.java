/*
 * Opens each parameter editor in the editor-rules, editor-fields, editor-mapping,
 * editor-inventory, editor-quote and editor-billexist scenarios and checks three kinds of line:
 * the combo items filled, printed as caption=key; the values read back with get; and what ok
 * gives. Ok gives either the parameter's JSON text, or kept open with a tip or message when a
 * required setting is missing, or the exception it threw. The has lines may match part of a line,
 * whereas out.contains compares whole lines, so assertTrue with contains proves a value is exactly
 * empty.
 */
package kd.bos.ext.scmc;

import static kd.bos.ext.scmc.ScmcRun.has;
import static kd.bos.ext.scmc.ScmcRun.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The parameter editors of the part's business rules, operations and validations, opened as the designer opens them. */
class ParamEditorsTest {

    @Test
    void reserveParamRecordDefaultsEachFieldToItsKey() throws Exception {
        // With nothing saved, each field defaults to its own key. Step 2 restores the saved
        // srcbillid and billentry, while the unsaved srcbillentryid still defaults.
        has(run("editor-rules"), "step 1 form: ok: {\"srcbillid\":\"srcbillid\",\"billentry\":\"billentry\",\"srcbillentryid\":\"srcbillentryid\"}",
                "step 2 form: ok: {\"srcbillid\":\"srcid2\",\"billentry\":\"entry2\",\"srcbillentryid\":\"srcbillentryid\"}");
    }

    @Test
    void dealSnStatusOffersTheContextsEntriesAndRestoresTheSavedOnes() throws Exception {
        List<String> out = run("editor-rules");
        // The combos hold only the context's serial-number subentry and its field. Step 4 reloads
        // a saved parameter and returns its keys: entry2, s2, sn2 and save.
        has(out, "control: billsnentry items=[序列号明细=snentry]", "control: snid items=[序列号=sn]",
                "step 3 form: ok: {\"mainEntryKey\":\"billentry\",\"operation\":\"audit\",\"snEntryKey\":\"snentry\",\"snId\":\"sn\"}",
                "step 4 form: ok: {\"mainEntryKey\":\"entry2\",\"operation\":\"save\",\"snEntryKey\":\"s2\",\"snId\":\"sn2\"}");
    }

    @Test
    void reserveRelaseFillsEachComboFromItsFieldTypeAndClearsUnsavedKeys() throws Exception {
        List<String> out = run("editor-rules");
        // Each combo lists fields of its own type. Step 5 saves lot as warehouse together with
        // realsetype A, and step 6 reads realsedic back as D1.
        has(out, "control: warehouse items=[仓库=warehouse]", "control: baseqty items=[基本数量=baseqty]",
                "step 5 form: ok: {\"lot\":\"warehouse\",\"realsetype\":\"A\",\"entryfield\":\"billentry\",\"material\":\"material\"",
                "step 6 form: get: realsedic = D1");
        // The unsaved key is cleared to the empty text.
        assertTrue(out.contains("step 6 form: get: material = "), out.toString());
    }

    @Test
    void dymVldSchemeShowsAndSavesTheSchemeAndRefusesNone() throws Exception {
        // A saved scheme loads as DynamicObject(55) and is saved as its id in text, "55". With no
        // scheme, ok keeps the form open and shows a tip.
        has(run("editor-rules"), "step 7 form: get: vldscheme = DynamicObject(55)", "step 7 form: ok: {\"vldschemeid\":\"55\"}",
                "step 8 form: ok: kept open", "notification: tip 校验方案不能为空。");
    }

    @Test
    void matchRuleCfgOffersTheEntitysEntriesAndNeedsAnOperationKey() throws Exception {
        List<String> out = run("editor-fields");
        // entryfield lists the entity's entries. At step 2, entryfield keeps billentry, but the
        // missing operation key keeps the form open with a tip.
        has(out, "control: entryfield items=[billentry=billentry]", "step 1 form: ok: {\"entryfield\":\"billentry\",\"operatekey\":\"save\"}",
                "step 2 form: get: entryfield = billentry", "step 2 form: ok: kept open", "notification: tip 请录入操作代码。");
    }

    @Test
    void sendInvBillMsgEditorRestoresRowsTakesAPickedFieldAndNeedsASeparator() throws Exception {
        List<String> out = run("editor-fields");
        // The receiver combo lists the bill's user and material fields. Picking a field opens
        // scmc_fieldselect modally, with callBack curfieldname and the bill as currentnumber.
        // entryFieldCount is saved as the text "2", and each row keeps its caption twice along
        // with its issend flag. Without a separator, ok stays open with a tip.
        has(out, "control: receiver items=[业务员=operator, 物料=material]",
                "form: show {\"formId\":\"scmc_fieldselect\",\"pageId\":\"page4\",\"showType\":\"Modal\",\"callBack\":\"curfieldname\",\"customParams\":{\"currentnumber\":\"im_saloutbill\"}}",
                "step 3 form: ok: {\"entryFieldCount\":\"2\",\"fields\":[{\"showfieldname\":\"单据编号\",\"curfieldnumber\":\"billno\",\"issend\":true,\"curfieldname\":\"单据编号\"},"
                        + "{\"showfieldname\":\"物料明细.物料\",\"curfieldnumber\":\"billentry.material\",\"issend\":false,\"curfieldname\":\"物料明细.物料\"}],\"receiver\":\"operator\",\"separator\":\";\"}",
                "step 4 form: ok: kept open", "notification: tip 请选择分隔符。");
    }

    @Test
    void saveLotEditorReadsTheMappedRowsOfBothPagesAndRestoresTheSavedEntry() throws Exception {
        List<String> out = run("editor-mapping");
        // Both pages write rows with the bill field, the caption, the lot-file key and the row
        // index. mainFields and moveFields here both map billentry.lotnumber, and second is false.
        // Step 2 restores treeentry and the second-unit flag true.
        has(out, "control: entryfield items=[物料明细=billentry, 树形明细=treeentry]",
                "step 1 form: ok: {\"mainEntryKey\":\"billentry\",\"mainFields\":[{\"currentmetadatakey\":\"billentry.lotnumber\",\"metadata\":\"批号\",\"metadatakey\":\"number\",\"row\":0,",
                "\"moveFields\":[{\"currentmetadatakey\":\"billentry.lotnumber\"", "\"second\":false}",
                "step 2 form: get: entryfield = treeentry", "step 2 form: get: issecond = true");
    }

    @Test
    void snEditorFillsItsCombosAndKeepsDefaultsForAnEmptySavedEntry() throws Exception {
        List<String> out = run("editor-mapping");
        // The combos default to the keys auxpty, material and sn. Step 4 still shows billentry for
        // a saved parameter whose entry is empty.
        has(out, "step 3 form: ok: {\"auxpty\":\"auxpty\",\"mainEntryKey\":\"billentry\",\"material\":\"material\",\"sn\":\"sn\",\"snEntryKey\":\"snentry\",\"snFields\":[{\"currentmetadatakey\":\"snentry.sn\"",
                "step 4 form: get: entryfield = billentry");
    }

    @Test
    void invAvbParamBuildsTheMappingFromMappedRowsAndNeedsTheOrgsCaption() throws Exception {
        List<String> out = run("editor-inventory");
        // In the shown rows, org has qfilter on and joins filterFields in row order. qty, row 2,
        // has qfilter off and update on, so it appears only in updateQtyFields, as qty to qty.
        // Step 2's mapping has no caption for the org and throws at ok.
        has(out, "form: show {\"formId\":\"scmc_fieldselect\",\"pageId\":\"page2\",\"showType\":\"Modal\",\"callBack\":\"fieldSelectCallBack\",\"customParams\":{\"currentnumber\":\"sm_salorder\"}}",
                "step 1 form: ok: {\"updateQtyFields\":{\"qty\":\"qty\"},\"fielddata\":[{\"currentmetadatakey\":\"billentry.org\",\"qfilter\":true,",
                "{\"currentmetadatakey\":\"billentry.qty\",\"qfilter\":false,\"metadata\":\"数量\",\"metadatakey\":\"qty\",\"update\":true,\"row\":2,",
                "\"entrykey\":\"billentry\",\"filterFields\":[\"org\",\"material\",\"warehouse\"],\"entrynoupdatefieldkey\":\"\"}",
                "step 2 form: ok threw kd.bos.exception.KDBizException: 请输入库存查询字段映射的库存组织配置。");
    }

    @Test
    void inventoryParamSavesSettingsAndThePagesRowsAndNeedsPluginAndAction() throws Exception {
        List<String> out = run("editor-inventory");
        // Unset texts are saved as empty strings, and newdeal as false. Step 4 has neither the
        // plug-in's full name nor the close-callback parameter, so it stays open with both
        // messages joined.
        has(out, "step 3 form: get: dealtype = systemdeal",
                "step 3 form: ok: {\"fielddata\":[{\"currentmetadatakey\":\"billentry.material\",\"qfilter\":true,\"metadata\":\"物料\",\"metadatakey\":\"material\",\"match\":true,",
                "\"settingparam\":{\"filterpluginname\":\"\",\"qtyrule\":\"A\",\"pluginname\":\"\",\"returntype\":\"1\",\"actionid\":\"\",\"entrynoupdatefieldkey\":\"\",\"proqtyfield\":\"\",\"newdeal\":false,\"dealtype\":\"systemdeal\"}}",
                "step 4 form: ok: kept open: 请录入插件全名。请录入关闭回调参数。");
    }

    @Test
    void inventoryMappingFillsKnownRowsAndLocksTheMaterialsMatch() throws Exception {
        List<String> out = run("editor-inventory");
        // Row 0 maps the material, with match true, and its match cell is disabled. Row 1 has
        // update on.
        has(out, "step 5 form: get: currentmetadatakey[0] = billentry.material", "step 5 form: get: match[0] = true",
                "step 5 form: get: update[1] = true", "control: match row 0 enable false");
        // The exact line proves that row 2's bill key is empty.
        assertTrue(out.contains("step 5 form: get: currentmetadatakey[2] = "), out.toString());
    }

    @Test
    void quoteParamOffersPositionsAndSavesThePickedPlugins() throws Exception {
        List<String> out = run("editor-quote");
        // The position combo lists the header and both entries. The plugins value is JSON text
        // nested inside the saved JSON, and the org sign keeps its entry prefix,
        // billentry.entryorg.
        has(out, "control: priceposition items=[单据头=headposition, 物料明细=billentry, 付款计划=payentry]",
                "step 1 form: ok: {\"settingparam\":{\"islistener\":true,\"plugins\":\"[{", "x.QuotePlugin",
                "\"priceposition\":\"billentry\",\"orgsignname\":\"物料明细.行组织\",\"orgsign\":\"billentry.entryorg\"}}");
    }

    @Test
    void quoteParamPrefixesAHeaderOrgWithTheEntityAndRefusesDeepOrMismatchedOrgs() throws Exception {
        List<String> out = run("editor-quote");
        // A header org chosen through botp_selectfield is stored with the entity prefix, as
        // sm_salorder.org. Step 3's org does not match position payentry and keeps the form open.
        // A field that is too deep gets a tip, and a missing org keeps step 4 open.
        has(out, "form: show {\"formId\":\"botp_selectfield\"", "step 2 form: get: orgsign = sm_salorder.org",
                "step 2 form: ok: {\"settingparam\":{\"islistener\":false,\"plugins\":\"\",\"priceposition\":\"payentry\",\"orgsignname\":\"销售组织\",\"orgsign\":\"sm_salorder.org\"}}",
                "step 3 form: ok: kept open: 取价组织与取价位置“付款计划”存在不匹配。",
                "notification: tip 请选择小于四级的字段", "step 4 form: ok: kept open: 请选择取价组织。");
    }

    @Test
    void billExistEditorFiltersChosenBillsTakesTheConditionAndNeedsABillFirst() throws Exception {
        List<String> out = run("editor-billexist");
        // A row's condition text shows at step 1. Bills already chosen are excluded from the
        // picker's filter. The condition form opens with the bill and onlyheadfield true. A row
        // without a condition saves an empty filter and filterstr_tag, and clicking before a bill
        // is chosen throws.
        has(out, "step 1 form: get: filter[0] = billstatus = 'C'", "\"filter\":\"number not in [im_purinbill]\"",
                "form: show {\"formId\":\"botp_condition\",\"pageId\":\"page3\",\"showType\":\"Modal\",\"callBack\":\"condition\",\"customParams\":{\"formula\":\"{}\",\"entitynumber\":\"im_purinbill\",\"onlyheadfield\":\"true\"}}",
                "step 1 form: ok: [{\"filter\":\"qty > 0\",\"billObjEntityName\":\"采购入库单\",\"filterstr_tag\":\"{\\\"exprTran\\\":\\\"qty > 0\\\",",
                "step 2 form: ok: [{\"filter\":\"\",\"billObjEntityName\":\"销售出库单\",\"filterstr_tag\":\"\",\"billObjEntityId\":\"1002\",\"billObjEntityNumber\":\"im_saloutbill\"}]", "step 3 form: click threw kd.bos.exception.KDBizException: 请先选择“业务单据”。");
    }

    @Test
    void quoteParamChecksPositionsOnlyAgainstASetOrgSign() throws Exception {
        // With orgsign empty, position payentry is saved without complaint, so the mismatch check
        // only applies once an org sign is set.
        has(run("editor-quote"), "step 5 form: ok: {\"settingparam\":{\"islistener\":false,\"plugins\":\"\",\"priceposition\":\"payentry\",\"orgsignname\":\"x\",\"orgsign\":\"\"}}");
    }
}
