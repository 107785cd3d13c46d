// Stand-in for the host platform: the countries, read from the stored "bd_country" rows (id, name); none when the scenario has no such entity.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORMUtil {
    public static List<Map<String, String>> getCountrys() {
        List<Map<String, String>> list = new ArrayList<>();
        if (!DataStore.hasType("bd_country")) {
            return list;
        }
        for (DynamicObject row : QueryServiceHelper.query("bd_country", "id,name", null)) {
            Map<String, String> m = new LinkedHashMap<>();
            m.put("id", row.getString("id"));
            m.put("name", row.getString("name"));
            list.add(m);
        }
        return list;
    }
}
