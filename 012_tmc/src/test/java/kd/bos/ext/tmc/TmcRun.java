/*
 * Runs the part's example scenarios and checks their output. run and example build the same path
 * under examples/ relative to the working directory: run hands it to the launcher, while example
 * parses it so a test can edit the scenario first. has and hasNot test each text as a substring of
 * any line, ignoring order.
 */
package kd.bos.ext.tmc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.standin.Launcher;

/** Runs the part's example scenarios and checks the launcher's printed lines (each text within some line). */
final class TmcRun {
    private TmcRun() {
    }

    static List<String> run(String name) throws Exception {
        return Launcher.run("examples/012_tmc-" + name + ".json");
    }

    static JSONObject example(String name) throws Exception {
        byte[] b = Files.readAllBytes(Paths.get("examples/012_tmc-" + name + ".json"));
        // Feature.OrderedField keeps the JSON keys in file order, so an edited scenario runs in
        // the same key order as the file.
        return JSON.parseObject(new String(b, StandardCharsets.UTF_8), Feature.OrderedField);
    }

    static void has(List<String> out, String... lines) {
        for (String line : lines) {
            // Each text is checked on its own: two texts may match the same line or lines in any
            // order.
            assertTrue(out.stream().anyMatch(l -> l.contains(line)), line + " not in " + out);
        }
    }

    static void hasNot(List<String> out, String text) {
        assertTrue(out.stream().noneMatch(l -> l.contains(text)), text + " in " + out);
    }
}
