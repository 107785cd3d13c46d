// Stand-in for the host platform: a stored filter: rows of field, compare type (=, <>, >, >=, <, <=) and value, all to hold.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {
    private List<FilterRow> filterRow = new ArrayList<>();

    public List<FilterRow> getFilterRow() { return filterRow; }
    public void setFilterRow(List<FilterRow> filterRow) { this.filterRow = filterRow; }

    public static class FilterRow {
        private String fieldName;
        private String compareType;
        private String value;

        public String getFieldName() { return fieldName; }
        public void setFieldName(String fieldName) { this.fieldName = fieldName; }
        public String getCompareType() { return compareType; }
        public void setCompareType(String compareType) { this.compareType = compareType; }
        public String getValue() { return value; }
        public void setValue(String value) { this.value = value; }
    }
}
