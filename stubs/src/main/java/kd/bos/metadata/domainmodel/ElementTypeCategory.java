// Stand-in for the host platform: a category of a design model type, holding its element types.
package kd.bos.metadata.domainmodel;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class ElementTypeCategory {

    private final List<ElementType> elementTypes = new ArrayList<>();

    ElementTypeCategory(JSONObject def) {
        JSONArray types = def.getJSONArray("elementTypes");
        for (int i = 0; types != null && i < types.size(); i++) {
            elementTypes.add(new ElementType(types.getJSONObject(i)));
        }
    }

    public List<ElementType> getElementTypes() {
        return elementTypes;
    }
}
