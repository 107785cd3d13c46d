/*
 * Runs each 002_ext example scenario through Launcher and checks the lines it returns, one test
 * per job: business unique codes, field types, F7 edits, require-type ranges, barcodes, master
 * renames, the test edit plug-in, ExtThreadService pools and the consistency service.
 * Ext002RulesTest imports the static has helper from here. Checks made with out.get(n) depend on
 * the exact order of the printed lines, while has only needs some line to contain the text.
 */
package kd.bos.ext.bd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Launcher;

/** One run per job, through the launcher on its example. */
class Ext002JobsTest {

    /**
     * The example name becomes a path relative to the working directory, so "bizuniquecode" reads
     * examples/002_ext-bizuniquecode.json.
     */
    static List<String> run(String example) throws Exception {
        return Launcher.run("examples/002_ext-" + example + ".json");
    }

    static void has(List<String> out, String part) {
        // Any single line containing part as a substring passes; the supplier builds the message
        // listing every line only when the check fails.
        assertTrue(out.stream().anyMatch(l -> l.contains(part)), () -> part + " not in " + out);
    }

    /** The task ran on a thread of ExtThreadService's "cus" pool. */
    static void hasTask(List<String> out, String label) {
        // Both texts must be in the same line, so a task whose started line names main or any
        // thread outside the "-cus-threadpool-" pool fails this check.
        assertTrue(out.stream().anyMatch(l -> l.contains("task: " + label + " started on ") && l.contains("-cus-threadpool-")),
                () -> label + " not run on the pool: " + out);
    }

    @Test
    void bizUniqueCodeStoredRefusedAndDeleted() throws Exception {
        List<String> out = run("bizuniquecode");
        // The second and third printed lines must be steps 2 and 3 exactly, so any extra output
        // before them breaks these index-based checks.
        assertEquals("step 2 call: [\"U-001\"]", out.get(1));
        assertEquals("step 3 call: 1", out.get(2));
        // The step 4 draft is refused with no pk ids because its code U-001 is already stored; the
        // message reads "the bill's business unique code value already exists: U-001".
        has(out, "step 4 form: invoke: draft -> OperationResult{success=false, successPkIds=[], errors=[draft null: 单据的业务唯一码值已存在: U-001]}");
        has(out, "step 5 form: invoke: draft -> OperationResult{success=true");
        // A stored bill drafted with another code gives up its old one; delete removes the code.
        has(out, "step 6 form: invoke: draft -> OperationResult{success=true");
        has(out, "step 7 call: [\"U-002\"]");
        // After the deletion the stored code list prints as an empty array.
        has(out, "step 9 call: []");
    }

    @Test
    void fieldTypesBuildTheirEditsAndProps() throws Exception {
        List<String> out = run("fields");
        has(out, "\"type\":\"BizUniqueCode\"");
        has(out, "property.BizUniqueCodeProp name=uniquecode encrypt=true");
        has(out, "edit.RequireTypeEdit baseEntityId=4GABCP7W+LA+");
        has(out, "step 4 field: editor {\"id\":\"supplier\",\"qan\":true,\"type\":\"basedata\"}");
        has(out, "edit.CostCenterEdit baseEntityId=06YD0X4T0PG=");
        has(out, "field.BizBasedataEdit baseEntityId=bd_costcenter_x");
    }

    @Test
    void f7EditsSetUseOrgAndSingleSelect() throws Exception {
        List<String> out = run("f7");
        // Customer and supplier F7s both pass the use org 100 as a custom parameter; the last
        // customer F7 passes an empty map.
        has(out, "\"callBack\":\"customer\",\"customParams\":{\"useOrg\":\"100\"}");
        has(out, "selected DynamicObject(501)");
        has(out, "\"callBack\":\"supplier\",\"customParams\":{\"useOrg\":\"100\"}");
        has(out, "message: ProductLineEdit");
        has(out, "f7: nolinebase no list");
        has(out, "\"callBack\":\"customer\",\"customParams\":{}");
    }

    @Test
    void requireTypeRangeFromManufacturingStrategy() throws Exception {
        List<String> out = run("requiretype");
        // The second F7 gets "1 != 1", which matches no row, so it shows an empty range rather
        // than every require type.
        has(out, "f7: requiretype filters=[id in [41]]");
        has(out, "f7: requiretype filters=[1 != 1]");
        // The three printed maps chain: key "100_1001" maps to group 21, and group 21 maps to
        // require type 41, the id the first F7 filter keeps.
        has(out, "step 2 call: {21:[41]}");
        has(out, "step 3 call: {\"100_1001\":21}");
        has(out, "step 4 call: {11:21}");
    }

    @Test
    void barcodeFormAndAutoGeneration() throws Exception {
        List<String> out = run("barcode");
        has(out, "\"pageId\":\"barcodegen_p1\",\"showType\":\"Modal\",\"style\":{\"width\":\"600px\",\"hight\":\"600px\"}");
        has(out, "\"permissionEntityId\":\"test_bill\",\"ids\":[1001,1002]");
        has(out, "\"customParams\":{\"entityKey\":\"test_bill\",\"ids\":[1001]}");
        // The tip says barcode generation applies only to saved data, so the unsaved bill gets no
        // barcode form.
        has(out, "notification: tip 条码生成仅适用于保存后的数据！");
        has(out, "generateSaveBarcodes [501,100,\"[{\\\"billId\\\":1001,\\\"count\\\":3,\\\"entryNameIds\\\":[{\\\"entryId\\\":2001,\\\"entryName\\\":\\\"entryentity\\\"}");
    }

    @Test
    void masterChangeNameChecksThenRenames() throws Exception {
        List<String> out = run("masterchangename");
        has(out, "notification: success 变更成功。");
        has(out, "2999");
        has(out, "notification: error 生效日期属性需要填写值。");
        // Exactly one line names invokeChangeName, so the attempt refused for a missing effective
        // date never reaches the service.
        assertEquals(1, out.stream().filter(l -> l.contains("invokeChangeName")).count());
    }

    @Test
    void testEditPluginQueuesOnlyForDoNothingAndFailsOnEmpty() throws Exception {
        List<String> out = run("testeditplugin");
        has(out, "invoke: donothing -> OperationResult{success=true");
        has(out, "invoke: save -> OperationResult{success=true");
        // The run records the NullPointerException from the empty operation as a line, so the
        // check expects that line rather than the test failing.
        has(out, "invoke threw java.lang.NullPointerException");
        // Only "donothing" queues more operations: the save with integerfield 1 queues none.
        assertEquals(2, out.stream().filter(l -> l.contains("operate: donothing")).count(), out::toString);
    }

    @Test
    void extThreadServiceRunsAndAppliesPolicies() throws Exception {
        List<String> out = run("extthread");
        assertEquals("step 1 call: \"ok\"", out.get(0));
        hasTask(out, "demo");
        // Under the caller-runs policy the third task of "one" runs on main, the submitting
        // thread, instead of on a pool thread.
        has(out, "task: one-caller-runs#3 started on main");
        has(out, "step 3 call: [\"done\",\"done\",null]");
        // Under the abort policy the rejection surfaces as an exception thrown from the step 4
        // call.
        has(out, "step 4 call: threw RejectedExecutionException: Task ");
        // DiscardOldest drops the waiting second task and queues the third in its place.
        hasTask(out, "four-oldest#1");
        hasTask(out, "four-oldest#3");
        assertFalse(out.stream().anyMatch(l -> l.contains("four-oldest#2 started")), out::toString);
    }

    @Test
    void ecServiceRegistersOnlyInsideATransaction() throws Exception {
        List<String> out = run("ecservice");
        has(out, "ec: register scm.im.InvECSvc branch=InvECSvc ids=[42]");
        has(out, "ec: businessInfo [im_saloutbill#42]");
        // The overload without a route begins its session with none.
        has(out, "route=null");
        // The two refusals read "the eventual consistency service must be registered inside a
        // transaction" and "nothing was written to the database earlier; use the method that takes
        // a DBRoute".
        has(out, "step 3 call: threw RuntimeException: 最终一致性服务必须在事务内注册。");
        has(out, "step 4 call: threw RuntimeException: 上文中未写库，请改用指定DBRoute的方法。");
    }
}
