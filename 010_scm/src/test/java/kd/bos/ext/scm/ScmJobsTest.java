/*
 * Runs the scm example scenarios through Launcher and checks their journal lines. The scenarios
 * cover the reject-reason and scene data-handle parameter forms, the open-form parameter editor
 * with its formula designer, the menus hidden per app, and the receive-bill check that linked
 * quantities stay within the shipped quantity. run loads an example file by name as it is. runWith
 * parses the same file, lets a test edit the JSON and runs the edited object, so each variant
 * differs from the file only by that edit. Most checks are substring matches on lines; menu ids
 * are compared as sets instead.
 */
package kd.bos.ext.scm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.standin.Launcher;

class ScmJobsTest {

    /**
     * Each text must be a substring of at least one line, and one line may satisfy several texts.
     * A failure prints every line.
     */
    private static void has(List<String> lines, String... texts) {
        for (String t : texts) {
            assertTrue(lines.stream().anyMatch(l -> l.contains(t)), t + " not in " + lines);
        }
    }

    /**
     * Fails when any line contains the text.
     */
    private static void hasNot(List<String> lines, String text) {
        assertFalse(lines.stream().anyMatch(l -> l.contains(text)), text + " in " + lines);
    }

    private static List<String> run(String example) throws Exception {
        return Launcher.run("examples/010_scm-" + example + ".json");
    }

    /** Runs the example after the change. */
    private static List<String> runWith(String example, Consumer<JSONObject> change) throws Exception {
        // OrderedField keeps the keys in file order, so the edited object is run with the file's
        // order of keys.
        JSONObject s = JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/010_scm-" + example + ".json")),
                "UTF-8"), Feature.OrderedField);
        change.accept(s);
        return Launcher.run(s);
    }

    /** Menu ids per app, from the JSON or from step 1's line: the service gathers them in a hash set, so they are compared as sets. */
    private static Map<String, Set<String>> hidden(String json) {
        // The TypeReference subclass keeps the generic type, so each app's JSON array becomes a
        // Set and the order of ids does not matter.
        return JSON.parseObject(json, new TypeReference<Map<String, Set<String>>>() {
        });
    }

    private static Map<String, Set<String>> hidden(List<String> lines) {
        // Takes the first line starting with the step 1 prefix and parses the rest as JSON; if no
        // such line exists, the test fails with the whole journal.
        return hidden(lines.stream().filter(l -> l.startsWith("step 1 call: ")).findFirst().orElseThrow(() -> new AssertionError(lines.toString()))
                .substring("step 1 call: ".length()));
    }

    /**
     * The index is zero-based: step(s, 0) is the scenario's step 1.
     */
    private static JSONObject step(JSONObject s, int i) {
        return s.getJSONArray("steps").getJSONObject(i);
    }

    @Test
    void rejectReasonShowsFlagsWritesThemBackAndRefusesMustInputWithoutVisible() throws Exception {
        List<String> lines = run("rejectreason");
        has(lines, "step 1 form: get: reasonmustinput = true", "step 1 form: get: reasonattmustinput = false",
                "step 1 form: ok: {\"reasonattvisible\":true,\"reasonattmustinput\":false,\"reasonvisible\":true,\"reasonmustinput\":true}",
                "step 2 form: ok: kept open: 设置原因附件标题行勾选了“是否必录”，必须勾选显示。");
    }

    /**
     * The '|' delimiter lets the values hold commas. The quoted '' gives an empty parameter, which
     * yields all four flags false.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "''|ok: {\"reasonattvisible\":false,\"reasonattmustinput\":false,\"reasonvisible\":false,\"reasonmustinput\":false}",
        "{\"reasonmustinput\":true,\"reasonattmustinput\":true}|ok: kept open: 设置原因标题行勾选了“是否必录”，必须勾选显示。设置原因附件标题行勾选了“是否必录”，必须勾选显示。"})
    void rejectReasonBlankOrBothRulesBroken(String parameter, String result) throws Exception {
        List<String> lines = runWith("rejectreason", s -> step(s, 0).put("parameter", parameter));
        has(lines, "step 1 form: " + result);
    }

    @Test
    void scDataHandleFillsCombosReturnsJsonAndRefusesBlankScenes() throws Exception {
        List<String> lines = run("scdatahandle");
        has(lines, "control: scdatahandlekey items=[Handle(H10)=10]", "control: verifyhandlekey items=[Handle(H10)=10, Other(H11)=11]",
                "control: executescene items=[A(001)=1]", "control: checkscene items=[A(001)=1, B(002)=2]",
                "step 1 form: ok: {\"checkscene\":\"2\",\"executescene\":\"1\",\"scdatahandlekey\":\"10\",\"verifyhandlekey\":\"11\"}",
                "step 2 form: ok: kept open", "notification: tip 请设置数据处理标识。\t\n请设置校验处理操作。\t\n");
    }

    @Test
    void scDataHandleLeavesOutAbsentPropertiesAndReportsOnlyTheBlankScene() throws Exception {
        List<String> lines = runWith("scdatahandle", s -> {
            // Taking verifyhandlekey out of the entity's fields drops it from step 1's returned
            // JSON.
            s.getJSONObject("entities").getJSONObject("pbd_scdatahandleverifyparam").getJSONObject("fields").remove("verifyhandlekey");
            // Step 2's events are replaced with setting executescene and then ok, so the tip holds
            // only the second of the two messages the unchanged run shows.
            step(s, 1).put("events", JSON.parseArray("[{\"setValue\": [\"executescene\", \"1\"]}, {\"ok\": true}]"));
        });
        has(lines, "step 1 form: ok: {\"executescene\":\"1\",\"checkscene\":\"2\",\"scdatahandlekey\":\"10\"}",
                "notification: tip 请设置校验处理操作。\t\n");
        hasNot(lines, "请设置数据处理标识");
    }

    @Test
    void openFormParaShowsRowsOpensTheDesignerAndTakesItsFormula() throws Exception {
        List<String> lines = run("openformpara");
        // formula[0] reads qty>0 before the designer opens and qty>10 after its callback. The
        // designer receives the row's condition and description in customParams.
        has(lines, "step 1 form: get: formula[0] = qty>0",
                "form: show {\"formId\":\"ide_preconditiondesign\"", "\"caption\":\"表达式设置\",\"showType\":\"Modal\",\"callBack\":\"ide_preconditiondesign&0\"",
                "\"customParams\":{\"value\":{\"RuleDescription\":\"qty positive\",\"RuleCondition\":\"qty>0\"},\"context\":\"ctx\",\"metaType\":\"bill\",\"ruleFormId\":\"scm_openformparam\"}",
                "step 1 form: get: formula[0] = qty>10",
                "step 1 form: ok: {\"form\":501,\"modeltype\":\"bill\",\"customParams\":[{\"formula\":\"qty>10\",\"formulaDesc\":\"qty over 10\",\"key\":\"k1\",\"multi\":true}],\"showtype\":\"modal\",\"targetkey\":\"tabap\"}",
                "step 2 form: ok: {\"form\":501,\"modeltype\":\"bill\",\"customParams\":[{\"formula\":\"qty>0\",\"formulaDesc\":\"qty positive\",\"key\":\"k1\",\"multi\":true}]");
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {"ide_preconditiondesign&0|", "other&0|{\"RuleCondition\":\"x\"}"})
    void openFormParaKeepsTheRowWithoutDataOrForAnotherCallback(String actionId, String data) throws Exception {
        // Event 4 of step 1 is the closed callback, and the two CSV rows alter it in different
        // ways. One keeps the designer's actionId but has no returnData, since the empty second
        // column gives null. The other brings data under another actionId.
        List<String> lines = runWith("openformpara", s -> step(s, 0).getJSONArray("events").getJSONObject(4).getJSONObject("closedCallBack")
                .fluentPut("actionId", actionId).fluentPut("returnData", data == null ? null : JSON.parseObject(data)));
        // The row reads qty>0 before the callback and still after it.
        assertEquals(2, lines.stream().filter(l -> l.equals("step 1 form: get: formula[0] = qty>0")).count(), lines::toString);
        has(lines, "\"customParams\":[{\"formula\":\"qty>0\"");
    }

    @Test
    void menuHideFromVersionPlanAndGroupParameter() throws Exception {
        // Both sides go through hidden(), so ids are compared as sets per app. The menuhide-empty
        // scenario hides a different set.
        assertEquals(hidden("{\"XV1IC150UR4\":[\"1061567079267937280\",\"1057073067617987584\"]}"), hidden(run("menuhide")));
        assertEquals(hidden("{\"XV1IC150UR4\":[\"2005725596553853952\",\"2169572176468904960\","
                + "\"1509315765424386048\",\"1509315226884017152\",\"2169580483111939072\"]}"), hidden(run("menuhide-empty")));
    }

    @Test
    void menuHideOldVersionAndGroupManagedByA() throws Exception {
        List<String> lines = runWith("menuhide", s -> {
            // The update-parameter row is set to N and the group parameter supmanagerparam to A;
            // after both edits, three ids are expected.
            s.getJSONObject("data").getJSONArray("pur_updateparamconfig").getJSONObject(0).put("paramvalue", "N");
            s.getJSONObject("appParams").getJSONObject("XV1IC150UR4@100000").put("supmanagerparam", "A");
        });
        assertEquals(hidden("{\"XV1IC150UR4\":[\"2005725596553853952\",\"2169572176468904960\",\"2169580483111939072\"]}"), hidden(lines));
    }

    @Test
    void maxSumQtyStopsRowsOverTheShippedQtyAndSkipsOtherSources() throws Exception {
        List<String> lines = run("maxsumqty");
        has(lines, "step 1 operation: OperationResult{success=false, successPkIds=[], errors=[VerifyMaxSumStockBasicQtyValidator 1: "
                + "第1行确认接收后，订单PO-001的关联数量将超过供应商发货数量。]}",
                "service: scm.pur.IPurAvailableStockBasicQtyService.queryOrderStockBasicQty [[\"1001\"],{\"sourceJointChannelId\":\"24BNIGS5JY/Z\"}]",
                "step 2 operation: OperationResult{success=true, successPkIds=[3]");
    }

    /** Bill 1's 6 plus the stored 3 (bill 2; bill 1's own stored row is not counted again) make 9: a figure of 9 lets it pass; a stored virtual bill does not count. */
    @Test
    void maxSumQtyAddsStoredRowsAndPassesAtTheShippedQty() throws Exception {
        List<String> lines = runWith("maxsumqty", s -> {
            s.getJSONObject("services").getJSONObject("scm.pur.IPurAvailableStockBasicQtyService.queryOrderStockBasicQty")
                    .put("reply", JSON.parseObject("{\"1001\":\"9\"}"));
            s.getJSONObject("data").getJSONArray("pur_receivebill").add(JSON.parseObject("{\"id\":4,\"isvirtualbill\":true,"
                    + "\"billentry\":[{\"id\":41,\"srcbillentity\":\"pm_purorderbill\",\"mainbillentryid\":1001,\"baseqty\":9}]}"));
        });
        has(lines, "step 1 operation: OperationResult{success=true, successPkIds=[1]");
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "unaudit|''|operation: pur_receivebill.audit|success=true, successPkIds=[1]",
        "audit|{\"verifybasicqtydim\":\"warehouse\",\"assistfield\":\"\"}|\"warehouseAssistData\":\"{\\\"1001\\\":[5]}\"|订单PO-001的关联数量将超过",
        "audit|{\"verifybasicqtydim\":\"salout\"}|querySalOutStockBasicQty [[\"7001\"]|订单PO-001的关联数量将超过"})
    void maxSumQtyOperationTypeAndDimensions(String type, String parameter, String journal, String result) throws Exception {
        List<String> lines = runWith("maxsumqty", s -> {
            // The type is changed on the audit operation's own entry, so the unaudit row keeps the
            // same validators and parameter.
            JSONObject op = s.getJSONObject("operations").getJSONObject("pur_receivebill.audit").fluentPut("type", type);
            op.getJSONArray("validators").getJSONObject(0).put("parameter", parameter);
            // Sales-out line 7001: this row's 6 exceeds the shipped 5 (its own stored row is not counted again).
            s.getJSONObject("services").put("scm.pur.IPurAvailableStockBasicQtyService.querySalOutStockBasicQty",
                    JSON.parseObject("{\"reply\":{\"7001\":\"5\"}}"));
        });
        // A success result is matched whole. Otherwise only success=false is matched here, and the
        // message is checked below.
        has(lines, journal, "step 1 operation: OperationResult{" + (result.startsWith("success") ? result : "success=false"));
        if (!result.startsWith("success")) {
            has(lines, result);
        }
        // For unaudit, no line may show a service call.
        if ("unaudit".equals(type)) {
            hasNot(lines, "service:");
        }
    }
}
