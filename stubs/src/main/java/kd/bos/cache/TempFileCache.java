// Stand-in for the host platform: the temporary file store; a saved file is journaled (name, size, time-out) and gets a temp URL.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

public class TempFileCache {
    static final TempFileCache INSTANCE = new TempFileCache();
    private final AtomicInteger seq = new AtomicInteger();

    public String saveAsFullUrl(String name, InputStream in, int timeoutSeconds) {
        int size = 0;
        try (InputStream s = in) {
            while (s.read() >= 0) size++;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String url = kd.bos.url.UrlService.getDomainContextUrl() + "/tempfile/download.do?id=tmp" + seq.incrementAndGet();
        CacheFactory.record("temp file " + name + " (" + size + " bytes, " + timeoutSeconds + "s) -> " + url);
        return url;
    }
}
