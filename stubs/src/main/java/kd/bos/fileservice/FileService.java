// Stand-in for the host platform: the attachment file store; a file's content is the scenario's "files" entry for its path.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.standin.Scenario;

public class FileService {
    public InputStream getInputStream(String path) {
        String content = Scenario.section("files").getString(path);
        if (content == null) {
            throw new IllegalArgumentException("no file " + path);
        }
        return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
    }
}
