package kd.bos.ext.hr;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import kd.bos.standin.Launcher;

/** Runs the part's example scenarios and checks the launcher's printed lines (each text within some line). */
final class HrRun {
    private HrRun() {
    }

    static List<String> run(String name) throws Exception {
        return Launcher.run("examples/005_hr-" + name + ".json");
    }

    static void has(List<String> out, String... lines) {
        for (String line : lines) {
            assertTrue(out.stream().anyMatch(l -> l.contains(line)), line + " not in " + out);
        }
    }
}
