package kd.bos.ext.mmc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import kd.bos.standin.Launcher;

/** Runs the part's example scenarios and checks the launcher's printed lines (each text within some line). */
final class MmcRun {
    private MmcRun() {
    }

    static List<String> run(String name) throws Exception {
        return Launcher.run("examples/008_mmc-" + name + ".json");
    }

    static void has(List<String> out, String... lines) {
        for (String line : lines) {
            assertTrue(out.stream().anyMatch(l -> l.contains(line)), line + " not in " + out);
        }
    }
}
