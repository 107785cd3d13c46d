/*
 * Loads a 002_ext example as JSON, changes one detail in memory and reruns it through Launcher,
 * checking the rules behind the jobs: require-type ranges, master rename refusals, barcode
 * auto-generation, operations queued by the test edit plug-in and concurrent first use of business
 * unique code mapping tables. Most cases reload the example before each change so that edits do
 * not pile up. In the shared-record case, however, the second run keeps the first change on
 * purpose.
 */
package kd.bos.ext.bd;

import static kd.bos.ext.bd.Ext002JobsTest.has;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.ext.bd.bizuniquecode.BizUniqueCodeMappingHelper;
import kd.bos.standin.Launcher;

/** The rules and error paths the jobs rest on, each on its example with one change. */
class Ext002RulesTest {

    static JSONObject example(String name) throws Exception {
        // The file is read as UTF-8, and Feature.OrderedField keeps the keys in file order when
        // the object is handed back to the launcher.
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/002_ext-" + name + ".json")),
                StandardCharsets.UTF_8), Feature.OrderedField);
    }

    static JSONObject first(JSONObject s, String entity) {
        // The first row of the entity's list under "data", so the example must hold at least one
        // row of that entity.
        return s.getJSONObject("data").getJSONArray(entity).getJSONObject(0);
    }

    static JSONArray dims(JSONObject s) {
        // Path to the dimension rows: first manufacturing strategy config, its first entry row,
        // then that row's subentry rows.
        return first(s, "bd_manustrconfig").getJSONArray("entryentity").getJSONObject(0).getJSONArray("subentryentity");
    }

    @Test
    void requireTypeRangeRules() throws Exception {
        JSONObject s = example("requiretype");
        // With the require type's status set to "A", the range filter matches nothing and the step
        // 2 map is empty.
        first(s, "bd_requiretype").put("status", "A");
        List<String> out = Launcher.run(s);
        has(out, "f7: requiretype filters=[1 != 1]");
        has(out, "step 2 call: {}");

        s = example("requiretype");
        // An unknown field path on the second dimension makes the F7 throw KDBizException, whose
        // message says reading dimension values from the manufacturing strategy configuration
        // failed.
        dims(s).getJSONObject(1).put("field", "nosuch.material");
        has(Launcher.run(s), "f7 threw kd.bos.exception.KDBizException: 根据制造策略维度配置获取维度值失败，请检查配置是否有误。");

        s = example("requiretype");
        // Dropping the third dimension leaves no matching strategy, so the F7 again gets the
        // filter that matches no row.
        dims(s).remove(2);
        has(Launcher.run(s), "f7: requiretype filters=[1 != 1]");

        // another org's shared record counts only when the org has none of its own
        s = example("requiretype");
        // Org 100 now uses org 200's base data, and record 12 under org 200 points to group 22.
        // Org 100 still has its own record with group 21, so that one wins.
        s.put("baseDataUse", JSON.parseObject("{\"100\": [200]}"));
        s.getJSONObject("data").getJSONArray("bos_org").add(JSON.parseObject("{\"id\": 200}"));
        s.getJSONObject("data").getJSONArray("bd_materialinventoryinfo").add(JSON.parseObject(
                "{\"id\": 12, \"masterid\": 1001, \"createorg\": 200, \"manustrategygroup\": 22, \"status\": \"C\", \"enable\": \"1\"}"));
        has(Launcher.run(s), "step 3 call: {\"100_1001\":21}");
        // This run keeps org 200's record from the previous change. Moving the first record to org
        // 300 leaves org 100 with none of its own, so the shared group 22 is used.
        first(s, "bd_materialinventoryinfo").put("createorg", 300);
        has(Launcher.run(s), "step 3 call: {\"100_1001\":22}");
    }

    @Test
    void masterChangeNameRefusals() throws Exception {
        JSONObject s = example("masterchangename");
        // A failed reply shows the bill number looked up by pk 100 in billNos before the error
        // text, giving "编码：C001 名称重复".
        s.getJSONObject("services").getJSONObject("bd.bd.ISuppAndCusReNameService.invokeChangeName").put("reply", JSON.parseObject(
                "{\"success\": false, \"billNos\": {\"100\": \"C001\"}, \"allErrorInfo\": [{\"pkValue\": 100, \"message\": \"名称重复\"}]}"));
        has(Launcher.run(s), "notification: error 编码：C001 名称重复");

        s = example("masterchangename");
        // With the former-name bill parameter off, the rename is refused before any service call,
        // as the zero count below checks.
        s.getJSONObject("billParams").getJSONObject("bd_customer").put("isformername", false);
        List<String> out = Launcher.run(s);
        has(out, "notification: error 单据参数启用曾用名记录未开启，不能执行操作。");
        assertEquals(0, out.stream().filter(l -> l.contains("invokeChangeName")).count());

        s = example("masterchangename");
        // Setting the stored effective date to 2999-06-01 triggers the refusal saying the new
        // effective date must not be earlier than the old one.
        first(s, "bd_customer").put("effectivedt", "2999-06-01");
        has(Launcher.run(s), "notification: error 新的生效日期需要大于等于原先的生效日期。");
    }

    @Test
    void barcodeWithoutAutoRuleCallsNoService() throws Exception {
        JSONObject s = example("barcode");
        first(s, "barcode_rule").put("isautogenerate", false);
        List<String> out = Launcher.run(s);
        // With auto generation off on the barcode rule, not one line names generateSaveBarcodes.
        assertEquals(0, out.stream().filter(l -> l.contains("generateSaveBarcodes")).count());
    }

    @Test
    void testEditPluginsQueuedOperationsQueueNoMore() throws Exception {
        JSONObject s = example("testeditplugin");
        // integerfield 1, then donothing: it queues one donothing, which queues none.
        s.getJSONArray("steps").getJSONObject(0).put("events",
                JSON.parseArray("[{\"setValue\": [\"integerfield\", 1]}, {\"invoke\": \"donothing\"}]"));
        List<String> out = Launcher.run(s);
        // Two lines: the invoked donothing and the single one it queues. A third line would mean
        // queued operations queue again.
        assertEquals(2, out.stream().filter(l -> l.contains("operate: donothing")).count());
    }

    /** Eight new bill types first used at once, each on a thread of its own: the mapping ids they get. */
    public static class MappingRace {
        /**
         * It is public and static so the launcher's call step can name it by class and method; the
         * route comes from the step's args.
         */
        public static Set<Integer> firstUseAtOnce(DBRoute route) throws Exception {
            // The caller's context is captured once and set on each worker thread, so every call
            // to the helper runs under the same request context.
            RequestContext context = RequestContext.get();
            // The latch holds all eight tasks until each one is submitted, so their first calls to
            // getMappingTable overlap as far as the pool allows.
            CountDownLatch start = new CountDownLatch(1);
            ExecutorService threads = Executors.newFixedThreadPool(8);
            List<Future<Integer>> ids = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                // Eight distinct bill types, race_bill0 to race_bill7, one per pool thread, so
                // none of them has a mapping before the race starts.
                String billType = "race_bill" + i;
                ids.add(threads.submit(() -> {
                    RequestContext.set(context);
                    start.await();
                    return BizUniqueCodeMappingHelper.getInstance().getMappingTable(route, billType);
                }));
            }
            start.countDown();
            // TreeSet drops duplicates and sorts, so eight distinct ids print as [1,...,8], while
            // two types sharing an id would leave fewer elements.
            Set<Integer> result = new TreeSet<>();
            for (Future<Integer> id : ids) {
                // get waits for each task and rethrows a task's failure wrapped in
                // ExecutionException, which fails the call step.
                result.add(id.get());
            }
            threads.shutdown();
            return result;
        }
    }

    @Test
    void billTypesFirstUsedAtOnceGetMappingIdsOfTheirOwn() throws Exception {
        JSONObject s = example("bizuniquecode");
        // Replaces every step of the example with this single call step, route "sys".
        s.put("steps", JSON.parseArray("[{\"step\": \"call\", \"class\": \"kd.bos.ext.bd.Ext002RulesTest$MappingRace\", "
                + "\"method\": \"firstUseAtOnce\", \"args\": [\"sys\"]}]"));
        // Ids 1 to 8 with none repeated: each bill type first used at once got a mapping id of its
        // own.
        has(Launcher.run(s), "step 1 call: [1,2,3,4,5,6,7,8]");
    }
}
