package kd.bos.ext.scmc.operation;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import kd.bos.standin.Launcher;

/** Runs the part's example scenarios through the launcher and checks its printed lines (each text within some line). */
final class ScmcRun {
    private ScmcRun() {
    }

    static List<String> run(String name) throws Exception {
        return Launcher.run("examples/011_scmc-" + name + ".json");
    }

    static void has(List<String> out, String... lines) {
        for (String line : lines) {
            assertTrue(out.stream().anyMatch(l -> l.contains(line)), line + " not in " + out);
        }
    }

    static long count(List<String> out, String text) {
        return out.stream().filter(l -> l.contains(text)).count();
    }
}
