/*
 * Runs the helpers scenario once and checks what the helper calls answer: schedule messages and
 * progress, local control records, suspect duplicate texts, attachment type matching and stored
 * conditions. Most checks look for fragments in the output. Answers that are hash maps are parsed
 * by result and compared as JSON, so key order does not decide equality.
 */
package kd.bos.ext.tmc;

import static kd.bos.ext.tmc.TmcRun.has;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

/** Helper calls other apps make: schedule messages and progress, local control records, suspect texts, attachment types. */
class HelpersTest {
    private static List<String> out;

    @BeforeAll
    static void run() throws Exception {
        out = TmcRun.run("helpers");
    }

    @Test
    void scheduleMessagesGoOnlyToAReceiverAndOnlyOnFailures() {
        // Only lines printed by the message center count, and exactly two must be sent, one for
        // each failing task shown.
        List<String> sent = out.stream().filter(l -> l.startsWith("  message center:")).collect(Collectors.toList());
        assertEquals(2, sent.size(), sent.toString());
        has(sent, "\"content\":\"S01 日终：“下载交易明细”任务执行异常，执行详情：本任务执行成功8条数据，异常2条数据。\"",
                "sumlogid=42", "\"userIds\":[10]",
                "\"content\":\"S01 日终：“付款”任务执行异常，执行详情：“超时”。\"",
                "formId=fcs_schedule_proposal&type=list&list_formId=bos_list&sumlogid=1");
    }

    @Test
    void scheduleProgressIsCachedForTheDay() {
        has(out, "step 6 call: done; setOperTCC = null; getPercent = 31; getRecordTSC = 40; getRecordTFC = 10",
                "step 7 call: done; getExecDetails = \"正在执行“付款”操作，共获取200条数据，目前成功40条，失败10条。\"",
                "step 8 call: {\"exceOperInfo\":{\"operName\":\"付款\"",
                "step 9 call: done; getExecDetails = \"准备执行“收款”操作，数据准备中。\"",
                "step 11 call: null");
        // No cache put under the iep_intell_0 key may appear in the output.
        TmcRun.hasNot(out, "put iep_intell_0");
    }

    /** The step's result parsed: these helpers answer hash maps, so they are compared as maps. */
    private static Object result(String step) {
        // The first line starting with the step prefix is used. A missing step fails with the
        // whole output in its message.
        String line = out.stream().filter(l -> l.startsWith(step)).findFirst().orElseThrow(() -> new AssertionError(step + " not in " + out));
        // Only the text after the prefix is parsed, so the prefix must run right up to the start
        // of the JSON.
        return JSON.parse(line.substring(step.length()));
    }

    @Test
    void localControlRecords() {
        assertEquals(JSON.parse("{3000000001:true,3000000009:false}"), result("step 13 call: "));
        assertEquals(JSON.parse("{3000000001:false,3000000002:true}"), result("step 15 call: "));
        has(out, "step 16 call: {}", "step 17 call: threw KDBizException: Control local message Table init failed, route key is null.");
    }

    @Test
    void suspectControlTexts() {
        assertEquals(JSON.parse("{3000000001:\"存在疑似重复：【FK-1】与付款单（FK-0,FK-2）。\\n\",\"operateKey\":[\"submit\",\"audit\"]}"),
                result("step 18 call: "));
        has(out, "step 19 call: {}");
    }

    @Test
    void attachmentTypeMatchesOnlyWhenOneSettingDoes() {
        has(out, "step 20 call: {\"id\":3000000701,\"savecondition_tag\":\"\"}", "step 21 call: null", "step 22 call: false",
                "\"url\":\"http://localhost:8080/ierp/attachment/download.do?path=/att/a.pdf\",\"status\":\"success\"");
    }

    /**
     * Because and binds before or, the second condition reads payee = X or (amount > 1000 and
     * billno = Z). In the first condition the brackets make the or apply before the and.
     */
    @Test
    void conditionsJoinWithBracketsAndAndBeforeOr() {
        // (payee = X or amount > 1000) and billno like FK; payee = X or amount > 1000 and billno = Z; payee in [..] and amount <= 1200
        has(out, "step 24 call: true", "step 25 call: false", "step 26 call: true");
    }
}
