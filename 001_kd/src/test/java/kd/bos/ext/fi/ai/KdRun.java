/*
 * Loads scenario files from examples/ and runs them through the launcher, then offers containment
 * checks and counts over the printed lines. example() is separate from run() so a test can change
 * the parsed scenario before running it.
 */
package kd.bos.ext.fi.ai;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.standin.Launcher;

/** Runs the part's example scenarios through the launcher and checks its printed lines (each text within some line). */
final class KdRun {
    private KdRun() {
    }

    static JSONObject example(String name) throws Exception {
        // The path is relative to the working directory, so the tests must run where examples/
        // lies.
        byte[] b = Files.readAllBytes(Paths.get("examples/001_kd-" + name + ".json"));
        // OrderedField keeps keys in file order, so a scenario that is edited and rerun keeps its
        // data and steps in the order written.
        return JSON.parseObject(new String(b, StandardCharsets.UTF_8), Feature.OrderedField);
    }

    static List<String> run(String name) throws Exception {
        return Launcher.run(example(name));
    }

    static void has(List<String> out, String... lines) {
        for (String line : lines) {
            assertTrue(out.stream().anyMatch(l -> l.contains(line)), line + " not in " + out);
        }
    }

    static long count(List<String> out, String text) {
        // Counts every line containing the text, so a text appearing twice in one line counts
        // once.
        return out.stream().filter(l -> l.contains(text)).count();
    }
}
