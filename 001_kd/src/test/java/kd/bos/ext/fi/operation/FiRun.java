package kd.bos.ext.fi.operation;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.standin.Launcher;

/** Runs an example of 001_kd through the launcher; checks lines of a step or of the journal. */
final class FiRun {
    private final List<String> out;

    private FiRun(List<String> out) {
        this.out = out;
    }

    static FiRun of(String name) throws Exception {
        return new FiRun(Launcher.run("examples/001_kd-" + name + ".json"));
    }

    /** All printed lines. */
    List<String> out() {
        return out;
    }

    /** The printed lines of step n. */
    String step(int n) {
        return out.stream().filter(l -> l.startsWith("step " + n + " ")).collect(Collectors.joining("\n"));
    }

    FiRun has(String... texts) {
        for (String text : texts) {
            assertTrue(out.stream().anyMatch(l -> l.contains(text)), text + " not in " + out);
        }
        return this;
    }

    long count(String text) {
        return out.stream().filter(l -> l.contains(text)).count();
    }
}
