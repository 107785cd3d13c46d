// Stand-in for the host platform: a design model type; the scenario's "domainModelTypes" section gives its element categories.
package kd.bos.metadata.domainmodel;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.Scenario;

public class DomainModelType {

    private final List<ElementTypeCategory> categories = new ArrayList<>();

    /** The model type the scenario defines under this id: {"categories": [{"elementTypes": [{"id", "name": {lang: text}}]}]}; null when unknown. */
    public static DomainModelType getDomainModelType(String id) {
        JSONObject def = Scenario.section("domainModelTypes").getJSONObject(id);
        if (def == null) {
            return null;
        }
        DomainModelType type = new DomainModelType();
        JSONArray cats = def.getJSONArray("categories");
        for (int i = 0; cats != null && i < cats.size(); i++) {
            type.categories.add(new ElementTypeCategory(cats.getJSONObject(i)));
        }
        return type;
    }

    public List<ElementTypeCategory> getCategories() {
        return categories;
    }
}
