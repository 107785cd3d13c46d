/*
 * Runs the bcacl operation example, which passes an access id, a token and a chain name from the
 * operation's parameter text to ServiceCenterService.getServiceCenter, then checks the
 * notifications and the view refresh. runWith rewrites the parameter text and replaces the
 * scripted service entry, so one example covers blank parameters, a thrown service error and a
 * missing reply.
 */
package kd.bos.ext.bsc.bcc.operate;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.standin.Launcher;

class BcaclOperateTest {
    private static final String EXAMPLE = "examples/003_operate-bcacl.json";

    private static boolean has(List<String> lines, String text) {
        return lines.stream().anyMatch(l -> l.contains(text));
    }

    /** The example with its parameter text replaced and the service entry replaced. */
    private static List<String> runWith(String parameter, JSONObject service) throws Exception {
        // The example is reread on every call, so changes made for one run never carry into the
        // next.
        JSONObject s = JSON.parseObject(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(EXAMPLE)),
                "UTF-8"), Feature.OrderedField);
        // The parameter text sits at steps[0].operates.bcacl.parameter.parameter as a JSON string,
        // not as an object.
        s.getJSONArray("steps").getJSONObject(0).getJSONObject("operates").getJSONObject("bcacl")
                .getJSONObject("parameter").put("parameter", parameter);
        // The entry is replaced whole: "reply" gives the returned value, "throw" an error message,
        // and an empty object gives no reply.
        s.getJSONObject("services").put("bsc.bcc.ServiceCenterService.getServiceCenter", service);
        return Launcher.run(s);
    }

    @Test
    void exampleCallsTheServiceCenterAndRefreshes() throws Exception {
        List<String> lines = Launcher.run(EXAMPLE);
        // The service receives the three values in the order access id, token, chain name.
        assertTrue(has(lines, "service: bsc.bcc.ServiceCenterService.getServiceCenter [\"A1\",\"T1\",\"C1\"]"), lines.toString());
        assertTrue(has(lines, "notification: success 操作成功。"), lines.toString());
        assertTrue(has(lines, "form: updateView"), lines.toString());
    }

    /**
     * Rows are parameter text then expected error. Empty text reports the missing application
     * code; a missing token reports the missing authentication code; a chain name of one space
     * counts as blank.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "''|该操作的申请码参数为空，请重新输入。",
        "{\"openaccessid\":\"A1\",\"chainname\":\"C1\"}|该操作的认证码参数为空，请重新输入。",
        "{\"openaccessid\":\"A1\",\"openaccesstoken\":\"T1\",\"chainname\":\" \"}|该操作的链名参数为空，请重新输入。"})
    void blankParameterStopsBeforeTheCall(String parameter, String message) throws Exception {
        List<String> lines = runWith(parameter, JSON.parseObject("{\"reply\":{\"id\":\"1\"}}"));
        assertTrue(has(lines, "notification: error " + message), lines.toString());
        // The operation stops, and the absence of any "service:" line shows the call was never
        // made.
        assertTrue(has(lines, "invoke: bcacl -> stopped"), lines.toString());
        assertFalse(has(lines, "service:"), lines.toString());
    }

    @Test
    void serviceErrorIsShownAndNoReplyStillRefreshes() throws Exception {
        String good = "{\"openaccessid\":\"A1\",\"openaccesstoken\":\"T1\",\"chainname\":\"C1\"}";
        List<String> thrown = runWith(good, JSON.parseObject("{\"throw\":\"链不存在\"}"));
        assertTrue(has(thrown, "notification: error 链不存在"), thrown.toString());
        assertFalse(has(thrown, "updateView"), thrown.toString());
        // A thrown service error shows its own message and skips the refresh, yet the operation
        // result still reports success.
        assertTrue(has(thrown, "invoke: bcacl -> OperationResult{success=true"), thrown.toString());

        List<String> none = runWith(good, new JSONObject());
        // With no reply there is no success tip, but the view is still refreshed.
        assertFalse(has(none, "操作成功"), none.toString());
        assertTrue(has(none, "form: updateView"), none.toString());
    }
}
