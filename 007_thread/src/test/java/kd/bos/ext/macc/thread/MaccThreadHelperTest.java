/*
 * Tests the macc thread helper in two ways: through a launcher scenario that executes and submits
 * tasks on the macc pool, and by calling MaccThreadHelper directly. The scenario test checks the
 * step results by exact line and by position, and inspects the three balrecal task lines for the
 * pool thread and the user of the context. The direct test checks that task types are looked up by
 * registered name, and that a task's exception reaches the caller wrapped in ExecutionException.
 */
package kd.bos.ext.macc.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Launcher;

class MaccThreadHelperTest {

    @Test
    void launcherRunsExecuteAndSubmitOnTheMaccPool() throws Exception {
        List<String> out = Launcher.run("examples/007_thread-macc.json");
        assertTrue(out.contains("step 1 call: done"), out.toString());
        assertTrue(out.contains("step 2 call: 42"), out.toString());
        // Index 2 is the third line, so step 3's result must be printed right after steps 1 and 2.
        assertTrue(out.get(2).startsWith("step 3 call: threw NullPointerException"), out.get(2));
        List<String> recal = out.stream().filter(l -> l.contains("task: balrecal#")).collect(Collectors.toList());
        // Exactly three balrecal task lines are expected.
        assertEquals(3, recal.size());
        // fi.cal.balrecal has one thread: its tasks run one at a time, off the caller's thread, under the given context.
        recal.forEach(l -> assertTrue(l.contains("on macc-threadpool-") && l.contains("user 2002, running 1 of"), l));
        // The submit without a context runs under the caller's (the scenario's user 1001).
        assertTrue(out.stream().anyMatch(l -> l.contains("task: settle started on macc-threadpool-") && l.contains("user 1001")), out.toString());
    }

    @Test
    void executorResolvesTypesByRegisteredName() throws Exception {
        assertEquals("ok", MaccThreadHelper.getThreadExecutor().submit(() -> "ok", "fi.cal.oldbalcal", null, null).get());
        // An unregistered type name is refused at submit time with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> MaccThreadHelper.getThreadExecutor().submit(() -> "x", "macc.none", null, null));
        ExecutionException failed = assertThrows(ExecutionException.class, () -> MaccThreadHelper.submit(() -> {
            throw new IllegalStateException("boom");
        }, MaccTaskType.CAD_SETTLE).get());
        // getCause unwraps the task's own exception, so its message is the one the lambda threw.
        assertEquals("boom", failed.getCause().getMessage());
    }
}
