package kd.bos.ext.fi;

import static kd.bos.ext.fi.KdRun.has;
import static kd.bos.ext.fi.KdRun.run;
import static kd.bos.ext.fi.KdRun.step;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

/** Business-rule parameter editors, the function-parameter plug-in and the portal menu services. */
class EditorsAndMenusTest {
    private static List<String> out;

    /** Menu ids per app: the services gather them in hash sets, so they are compared as sets. */
    private static Map<String, Set<String>> hidden(String json) {
        return JSON.parseObject(json, new TypeReference<Map<String, Set<String>>>() {
        });
    }

    @BeforeAll
    static void runEditors() throws Exception {
        out = run("editors-menus");
    }

    @Test
    void ruleParameterEditorsNeedTheirField() {
        has(out, "step 1 form: ok: {\"processWay\":\"delete\"}", "step 2 form: ok: kept open", "notification: tip 请选择“处理策略”。",
                "step 3 form: ok: {\"errorHandleType\":\"skip\"}", "step 4 form: ok: kept open", "notification: tip 请选择异常处理的策略。");
    }

    @Test
    void dataMapperMatchBuildsTheFormula() {
        has(out, "step 5 form: ok: kept open: 请填写“字段项”。", "step 5 form: ok: F('amount', 'DM01')", "\"formId\":\"botp_selectfield\"",
                "\"billFormId\":\"fbd_data_mapper\"");
    }

    @Test
    void menusHiddenByConfigAndRefusedLicence() {
        assertEquals(hidden("{\"+HKZHSKFXOX\":[\"17YT6DKI8X5M\",\"2061753771582577664\"]}"), hidden(step(out, "step 6 call: ")));
        assertEquals("{}", step(out, "step 7 call: "));
        // "TRUE" is not "true": the AR invoice menu stays.
        assertEquals(hidden("{\"/BBRH+122=39\":[\"/TW1GP3PW=7E\",\"/PEW77G9B=C2\"]}"), hidden(step(out, "step 8 call: ")));
        has(out, "licence: grey licence ap_invoicematch refused");
    }

    @Test
    void bankWorkCalendarStopsOrConfirmsTheSubmit() throws Exception {
        List<String> strict = run("bankworkcal");
        has(strict, "step 1 form: approval: beforeSubmit cancel=true", "notification: tip 非银行工作日");
        List<String> confirm = run("bankworkcal-confirm");
        has(confirm, "\"formId\":\"cas_bankworkcal_confirm\"", "\"data\":\"国庆节非银行工作日\"", "workflow: task on page1 submitted");
        // Confirmed once, the next submit on the page is checked and stopped again.
        assertEquals(2, confirm.stream().filter(l -> l.contains("BankWorkCalCheckService.check")).count());
        assertEquals(2, confirm.stream().filter(l -> l.contains("beforeSubmit cancel=true")).count());
    }
}
