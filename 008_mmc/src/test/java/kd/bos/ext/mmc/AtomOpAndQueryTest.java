/*
 * Runs the atomop scenario once and searches its printed steps: the plugins and parameters a group
 * operation yields, the texts for an unparseable parameter and for a class that is not an
 * operation plugin, and cached reads giving a stored object, null or an empty object.
 */
package kd.bos.ext.mmc;

import static kd.bos.ext.mmc.MmcRun.has;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AtomOpAndQueryTest {
    /**
     * Filled once by the shared setup and read by every test in the class.
     */
    private static List<String> out;

    @BeforeAll
    static void run() throws Exception {
        out = MmcRun.run("atomop");
    }

    @Test
    void groupOperationGivesItsPluginsWithTheirParameters() {
        has(out, "step 1 call: [{\"option\":{\"variables\":{\"k\":\"v\"}}}]", "step 2 call: []");
    }

    @Test
    void badParameterOrClassIsReportedWithItsText() {
        has(out, "step 3 call: threw KDException: 参数：“abc”为无法解析为合法字符串。 [",
                "step 4 call: threw KDException: 实例：“java.util.ArrayList”为非合法操作插件类，请继承抽象操作服务类。");
    }

    @Test
    void cachedReadsFallBackToTheStoreAndSkipEmptyKeys() {
        has(out, "step 5 call: {\"id\":100,\"number\":\"M100\"}", "step 6 call: null", "step 7 call: null",
                "step 8 call: {}", "step 9 call: null");
    }
}
