// Stand-in for the host platform: a saved filter ({"filterRow": [{"fieldName", "compareType", "value"}]}, all rows and-ed).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilterCondition {
    private List<Map<String, Object>> filterRow = new ArrayList<>();

    public List<Map<String, Object>> getFilterRow() { return filterRow; }
    public void setFilterRow(List<Map<String, Object>> filterRow) { this.filterRow = filterRow; }
}
