// Stand-in for the host platform: a page's string cache, held in memory.
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private final Map<String, String> values = new ConcurrentHashMap<>();

    @Override
    public String get(String key) { return values.get(key); }

    @Override
    public void put(String key, String value) {
        if (value == null) values.remove(key); else values.put(key, value);
    }

    @Override
    public void remove(String key) { values.remove(key); }

    @Override
    public String toString() { return values.toString(); }

}
