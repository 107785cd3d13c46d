// Stand-in for the host platform: turns a saved filter into a QFilter over the entity (compareType is the QFilter operator).
package kd.bos.entity.filter;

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
}
