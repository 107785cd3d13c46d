// Stand-in for the host platform: values for new entry rows, set by field and row (any field name).
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final List<Map<String, Object>> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
    }

    public void set(String field, Object value, int row) {
        while (rows.size() <= row) rows.add(new LinkedHashMap<>());
        rows.get(row).put(field, value);
    }

    public int getCount() { return rows.size(); }
    public Map<String, Object> getRow(int row) { return rows.get(row); }
}
