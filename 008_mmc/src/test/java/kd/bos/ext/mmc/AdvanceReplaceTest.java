/*
 * Checks the advance-replace switch and the resulting map from two mmc scenarios. Each scenario
 * runs on a fresh thread, so the answer kept per thread by one scenario cannot carry into the
 * other.
 */
package kd.bos.ext.mmc;

import static kd.bos.ext.mmc.MmcRun.has;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class AdvanceReplaceTest {

    /** The answer is kept per thread, as for one request: each scenario runs on a thread of its own. */
    private static List<String> runOnOwnThread(String name) throws Exception {
        // Carries the output from the worker thread back to the test thread.
        AtomicReference<List<String>> out = new AtomicReference<>();
        Thread t = new Thread(() -> {
            try {
                out.set(MmcRun.run(name));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        t.start();
        // join waits for the scenario to end, so out is set before get reads it.
        t.join();
        return out.get();
    }

    @Test
    void reportMenuHiddenWhileAdvanceReplaceIsOn() throws Exception {
        // With the switch on, step 2 returns a non-empty map.
        has(runOnOwnThread("advreplace"), "step 1 function: IsAdvanceReplace = true",
                "step 2 call: {\"064+RMU5W7LE\":[\"1893446486759366656\"]}");
    }

    @Test
    void nothingHiddenWhenInitIsNotDone() throws Exception {
        // With initialisation not done, the switch is false and step 2 returns an empty map.
        has(runOnOwnThread("advreplace-empty"), "step 1 function: IsAdvanceReplace = false", "step 2 call: {}");
    }
}
