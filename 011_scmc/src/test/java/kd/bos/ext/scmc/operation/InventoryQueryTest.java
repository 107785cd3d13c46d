/*
 * Checks the inventory query operation and its callback. The query opens the stock form
 * im_materialinvacc filtered by org and the selected row's material. It refuses unconfigured
 * bills, an empty org, several selected rows and kit parents. The callback writes quantities back
 * and adds rows for other stock. Two tests use the newer configuration scenario, one of them
 * through a runWith variant. Steps are identified by their number in each printed line.
 */
package kd.bos.ext.scmc.operation;

import static kd.bos.ext.scmc.operation.ScmcRun.has;
import static kd.bos.ext.scmc.operation.ScmcRun.run;
import static kd.bos.ext.scmc.ScmcRun.runWith;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class InventoryQueryTest {
    @Test
    void queryOpensStockFormFilteredByOrgAndSelectedRowsMaterial() throws Exception {
        List<String> out = run("inventoryquery");
        // qfilterfield holds material 2001 of the selected row and org 100. The return-to-parent
        // line is the stock form answering with the fields to fill.
        has(out, "form: show {\"formId\":\"im_materialinvacc\",\"pageId\":\"page2\",\"caption\":\"库存查询\",\"showType\":\"Modal\",\"callBack\":\"materialinvaccCallBack\"",
                "\"billType\":\"im_otheroutbill\",\"isDraw\":false,\"qfilterfield\":{\"material\":2001,\"org\":100}",
                "form: return to parent {\"expandUpdateFields\":[],\"fielddata\":[{\"currentmetadatakey\":\"org\"");
    }

    @Test
    void queryRefusesUnconfiguredEmptyOrgSeveralRowsAndKitParent() throws Exception {
        has(run("inventoryquery"), "step 2 form: invoke threw kd.bos.exception.KDBizException: 库存查询失败，该单据尚未配置库存查询，请联系管理员处理。",
                "step 3 form: invoke threw kd.bos.exception.KDBizException: “库存组织”不能为空，请先维护“库存组织”再进行库存查询。",
                "step 4 form: invoke threw kd.bos.exception.KDBizException: 不支持批量库存查询，请不选择或者选择一行数据。",
                "notification: tip 所选物料为套件父项，不允许库存查询。");
    }

    @Test
    void callBackFillsSelectedRowAndAddsRowsForOtherStock() throws Exception {
        List<String> out = run("invquerycallback");
        // The selected row gets qty 6, and a new row with id 0 and seq 2 is added for the same
        // material with qty 3.
        has(out, "step 1 form: get: qty[0] = 6",
                "step 2 form: get: billentry = [{\"id\":11,\"seq\":1,\"material\":{\"id\":2001,\"number\":\"M001\",\"name\":\"螺丝\",\"masterid\":2001},\"qty\":6},{\"id\":0,\"seq\":2,\"material\":{\"id\":2001,",
                "\"qty\":3}]", "step 3 form: get: qty[0] = 10");
    }

    @Test
    void newConfigFiltersStockByTheRowsWhosePreFilterTheBillMeets() throws Exception {
        List<String> out = run("inventoryquery-newcfg");
        // expandQFilter is a serialized filter string embedded in JSON, hence the escaped quotes.
        has(out, "\"expandQFilter\":\"{\\\"property\\\":\\\"warehouse\\\",\\\"cp\\\":\\\"=\\\",\\\"value\\\":7,\\\"chain\\\":[]}\"",
                "\"isOlationByUser\":true", "\"qfilterfield\":{\"material\":2001,\"org\":100}",
                "notification: tip 请选择单据体后，再查询库存。",
                "step 3 form: invoke threw kd.bos.exception.KDBizException: 库存查询失败，该单据尚未配置库存查询，请联系管理员处理。");
    }

    @Test
    void newConfigNeedsNoOperationParameter() throws Exception {
        // Blanks the invquery operation's inner "parameter" in the first step; the query still
        // succeeds with the same filter.
        List<String> out = runWith("inventoryquery-newcfg", s -> s.getJSONArray("steps").getJSONObject(0)
                .getJSONObject("operates").getJSONObject("invquery").getJSONObject("parameter").put("parameter", ""));
        has(out, "step 1 form: invoke: invquery -> OperationResult{success=true", "\"qfilterfield\":{\"material\":2001,\"org\":100}");
    }

    @Test
    void emptyRequireTypesFilledThenNoUpdateFieldsByRequireType() throws Exception {
        List<String> out = run("inventoryquery");
        // Empty require types are first filled from RequireTypeService, keyed by org 100 to
        // material 2001. Ids 301 and 302 then select the no-update fields.
        has(out, "RequireTypeService.getRequireType [{100:[2001]},\"im_otheroutbill\"]",
                "getNoUpdateFieldsByRequireTypes [\"im_otheroutbill\",\"billentry\",\"billentry.requiretype.id\",[301,302]]",
                "step 6 form: get: requiretype[1] = DynamicObject(302)", "step 6 form: get: noupdfields[0] = {\"setnull\":[\"lotnum\"]}");
        // An exact line match with nothing after "= " means row 1's noupdfields is empty.
        assertTrue(out.contains("step 6 form: get: noupdfields[1] = "), out.toString());
    }

    @Test
    void stockFormReturningWhatItWasSentFillsTheRow() throws Exception {
        // The callback reads isDraw from the map the query sends; without it the unboxing fails.
        has(run("inventoryquery"), "step 7 form: get: qty[0] = 6");
    }
}
