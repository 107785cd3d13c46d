package kd.bos.ext.scmc.operation;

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

/** Runs the part's example scenarios through the launcher and checks its printed lines (each text within some line). */
final class ScmcRun {
    private ScmcRun() {
    }

    static List<String> run(String name) throws Exception {
        return Launcher.run("examples/011_scmc-" + name + ".json");
    }

    static List<String> runWith(String name, Consumer<JSONObject> change) throws Exception {
        byte[] b = Files.readAllBytes(Paths.get("examples/011_scmc-" + name + ".json"));
        JSONObject s = JSON.parseObject(new String(b, StandardCharsets.UTF_8), Feature.OrderedField);
        change.accept(s);
        return Launcher.run(s);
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
