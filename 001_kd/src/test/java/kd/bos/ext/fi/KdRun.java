package kd.bos.ext.fi;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import kd.bos.standin.Launcher;

/** Runs the part's example scenarios through the launcher and checks its printed lines (each text within some line). */
final class KdRun {
    private KdRun() {
    }

    static List<String> run(String name) throws Exception {
        return Launcher.run("examples/001_kd-" + name + ".json");
    }

    /** The printed line of the step ("step 3 call: "), without its head; fails when absent. */
    static String step(List<String> out, String head) {
        return out.stream().filter(l -> l.startsWith(head)).findFirst().orElseThrow(() -> new AssertionError(head + " not in " + out))
                .substring(head.length());
    }

    static void has(List<String> out, String... texts) {
        for (String text : texts) {
            assertTrue(out.stream().anyMatch(l -> l.contains(text)), text + " not in " + out);
        }
    }
}
