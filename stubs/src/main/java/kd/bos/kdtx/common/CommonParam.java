// Stand-in for the host platform: the named values handed to an eventual-consistency branch service.
package kd.bos.kdtx.common;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommonParam extends Param {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void put(String key, Object value) { values.put(key, value); }
    public Object get(String key) { return values.get(key); }

    @Override
    public String toString() { return values.toString(); }
}
