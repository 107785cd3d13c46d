// Stand-in for the host platform: turns a saved filter into a QFilter over the entity (compareType is the QFilter operator).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final FilterCondition condition;
    private QFilter filter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    public void buildFilter() {
        for (Map<String, Object> row : condition.getFilterRow()) {
            QFilter f = new QFilter((String) row.get("fieldName"), (String) row.get("compareType"), row.get("value"));
            filter = filter == null ? f : filter.and(f);
        }
    }

    public QFilter getQFilter() { return filter; }

    /** The filter as one formula script over the entity's fields (name op 'value', joined by AND). */
    public String[] buildFilterScript() {
        List<String> parts = new ArrayList<>();
        for (Map<String, Object> row : condition.getFilterRow()) {
            parts.add(row.get("fieldName") + " " + row.get("compareType") + " '" + row.get("value") + "'");
        }
        return new String[] {String.join(" AND ", parts)};
    }
}
