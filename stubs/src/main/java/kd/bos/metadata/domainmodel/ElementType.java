// Stand-in for the host platform: an element type of a design model (id and name per language).
package kd.bos.metadata.domainmodel;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

public class ElementType {

    private final String id;
    private final Map<String, String> name = new HashMap<>();

    ElementType(JSONObject def) {
        this.id = def.getString("id");
        JSONObject names = def.getJSONObject("name");
        if (names != null) {
            names.forEach((lang, text) -> name.put(lang, String.valueOf(text)));
        }
    }

    public String getId() {
        return id;
    }

    public Map<String, String> getName() {
        return name;
    }
}
