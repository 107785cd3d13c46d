/*
 * Runs the example scenario files "examples/011_scmc-<name>.json" through Launcher and checks the
 * printed lines it returns. The path is relative to the working directory. runWith first reads the
 * file as UTF-8 and parses it with Feature.OrderedField, which keeps keys in file order. It then
 * lets the caller edit the parsed object and launches that object instead of the path. has and
 * hasNot match by substring, so a text counts as present when any single line contains it.
 */
package kd.bos.ext.scmc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.standin.Launcher;

/** Runs the part's example scenarios (as they are, or changed) and checks the launcher's printed lines. */
public final class ScmcRun {
    private ScmcRun() {
    }

    static List<String> run(String name) throws Exception {
        return Launcher.run("examples/011_scmc-" + name + ".json");
    }

    /**
     * The consumer edits the parsed scenario in place before launch; the file on disk stays
     * unchanged.
     */
    public static List<String> runWith(String name, Consumer<JSONObject> change) throws Exception {
        byte[] b = Files.readAllBytes(Paths.get("examples/011_scmc-" + name + ".json"));
        JSONObject s = JSON.parseObject(new String(b, StandardCharsets.UTF_8), Feature.OrderedField);
        change.accept(s);
        return Launcher.run(s);
    }

    /**
     * Each given text must be in some line; the failure message prints the whole output.
     */
    static void has(List<String> out, String... lines) {
        for (String line : lines) {
            assertTrue(out.stream().anyMatch(l -> l.contains(line)), line + " not in " + out);
        }
    }

    static void hasNot(List<String> out, String line) {
        assertFalse(out.stream().anyMatch(l -> l.contains(line)), line + " in " + out);
    }
}
