/*
 * Runs the login, virtual-operation and forms scenarios once and checks their printed lines: the
 * login hook caching a value per key, the cookie and forwarded-address helpers, virtual save and
 * delete forwarding with a permission check or confirmation, the operation and channel parameter
 * editors, the mall home form, return-order parameter rows, exception cards and the app id cache
 * by page. One test edits the forms scenario in memory to cover a mall without a template and a
 * card without a scheme.
 */
package kd.bos.ext.occ;

import static kd.bos.ext.occ.OccRun.example;
import static kd.bos.ext.occ.OccRun.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.Launcher;

class LoginAndFormsTest {
    private static List<String> login;
    private static List<String> vop;
    private static List<String> forms;

    @BeforeAll
    static void run() throws Exception {
        login = Launcher.run("examples/009_occ-login.json");
        vop = Launcher.run("examples/009_occ-voperation.json");
        forms = Launcher.run("examples/009_occ-forms.json");
    }

    @Test
    void loginHookCachesAtiOrDefault() {
        // The put for 1002 is matched only up to the equals sign, so its value is checked by the
        // assertion below.
        has(login, "cache default put ych:login:ati:1001=abc (86400s)", "cache default remove ych:login:ati:1001",
                "cache default put ych:login:ati:1002=");
        // Without the cookie the default text of ThirdLoginCheckAction_0 is cached, not a blank.
        assertFalse(login.toString().contains("ati:1002= ") || login.toString().contains("ati:1002=null"));
        // Nothing may be put or removed under a key for 1003.
        assertFalse(login.toString().contains("ati:1003"));
    }

    @Test
    void cookieAndForwardedAddressHelpers() {
        // Step 8 expects a single space as the returned text, not an empty one.
        has(login, "step 5 action: returned \"abc\"", "step 6 action: returned \"\"", "step 7 call: \"app1.example\"", "step 8 call: \" \"");
    }

    @Test
    void virtualOperationForwardsOrRefusesWithoutRight() {
        // Step 2 prints a tip and a failed result instead of a save.
        has(vop, "  save: ocbsoc_order 1", "  notification: tip 您没有保存操作的权限,请联系管理员开通权限。",
                "step 2 form: invoke: vsave -> OperationResult{success=false");
    }

    @Test
    void virtualOperationWithoutCheckpermissionForwardsUnchecked() {
        has(vop, "step 8 form: invoke: vsave -> OperationResult{success=true, successPkIds=[3]", "  save: ocbsoc_order 3");
        // Only step 2's portal save with checkpermission true asks for the right.
        assertEquals(1, vop.stream().filter(l -> l.contains("PermService.isAuthorized")).count());
    }

    @Test
    void virtualDeleteAfterConfirmOnly() {
        // The confirm names two records, matching the delete of ids 1 and 2; step 4 cancels, so no
        // operation runs.
        has(vop, "  confirm: 删除选中的2条记录后将无法恢复，确定要删除该记录吗？ [OKCancel, Delete, contentChange]",
                "  delete: ocbsoc_order [1, 2]", "step 4 form: confirm: cancel -> no operation", "step 7 call: [{\"id\":3,\"qty\":4}]");
    }

    @Test
    void operationParameterEditor() {
        has(vop, "step 5 form: ok: {\"checkpermission\":true,\"realoperation\":\"submit\"}", "step 6 form: ok: kept open: 请输入实际调用的操作的编码。");
    }

    @Test
    void channelFunctionParameter() {
        has(forms, "step 1 form: ok: kept open: 请填写客户id。", "form: show {\"formId\":\"botp_selectfield\"",
                "step 1 form: ok: GetChannelByCustomerId(ocdbd_saleorder.customer)");
    }

    @Test
    void mallHomeOpensEnabledTemplate() {
        has(forms, "  client: setCaption [\"商城首页\"]", "  session: mainPageId p1 -> p1",
                "\"appId\":\"ocrpos\",\"showType\":\"InContainer\",\"targetKey\":\"maincontent\",\"customParams\":{\"channel\":\"c1\"}}");
    }

    @Test
    void returnOrderParameterNewDataRows() {
        // Steps 3 and 4 each read row 0's business type and expect a different object each time.
        has(forms, "step 3 form: get: biztypenumber[0] = DynamicObject(688855385217756160)",
                "step 4 form: get: biztypenumber[0] = DynamicObject(688858434904479744)");
    }

    @Test
    void returnOrderParameterKeepsOneDefaultAndOneEnabled() {
        // After step 3, row 1 is the only default and row 0 is disabled, each change coming with
        // its tip.
        has(forms, "step 3 form: get: isdefault[0] = false", "step 3 form: get: isdefault[1] = true",
                "  notification: tip 关联业务类型只且必须有一行设置为默认。", "step 3 form: get: isenable[0] = false",
                "  notification: tip 关联业务类型至少有一行设置为可用。");
    }

    @Test
    void exceptionCardTextsAndClicks() {
        // A card with a scheme opens its list with that filterSchemeId, while the openApp line
        // carries an empty one.
        has(forms, "  control: saleorder_exnum text=200", "  control: stock_exnum text=25",
                "\"parameter\":{\"filterSchemeId\":\"s1\"},\"parametertype\":\"ListShowParameter\",\"view\":\"card1\"}",
                "  openApp: app=oeoms menu=1112852614280000512 {\"openType\":\"MainNewTabPage\",\"parameter\":{\"filterSchemeId\":\"\"}");
    }

    @Test
    void appIdCacheByPage() {
        // The app id is expected only at step 8; steps 6 and 9 return null.
        has(forms, "step 6 action: returned null", "step 8 action: returned \"oeoms\"", "step 9 action: returned null");
    }

    @Test
    void mallWithoutTemplateAndCardWithoutScheme() throws Exception {
        // Read with ordered fields, so the edits below keep the scenario's key and step order.
        JSONObject s = example("forms");
        // With the services and the second sql entry dropped, step 1 is expected to throw the
        // template error.
        s.remove("services");
        s.getJSONArray("sql").remove(1);
        JSONArray steps = s.getJSONArray("steps");
        // Index 4 is the card step; its events are replaced by a single click on saleorder_exnum.
        JSONObject card = steps.getJSONObject(4);
        card.put("events", JSONArray.parseArray("[{\"click\":\"saleorder_exnum\"}]"));
        // Only the steps at index 1 and the edited card are kept, so they run as steps 1 and 2.
        s.put("steps", new JSONArray().fluentAdd(steps.get(1)).fluentAdd(card));
        List<String> out = Launcher.run(s);
        has(out, "step 1 form: form ocrpos_mallhome open threw kd.bos.exception.KDBizException: 请先启用要使用的商城模版。");
        // A card click without a scheme must open no app.
        assertFalse(out.toString().contains("openApp"));
    }
}
