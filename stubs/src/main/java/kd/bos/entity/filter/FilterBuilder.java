// Stand-in for the host platform: turns a stored filter into a QFilter and into a formula script over the entity's fields.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(IDataEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    public void buildFilter() {
        for (FilterCondition.FilterRow r : condition.getFilterRow()) {
            QFilter f = new QFilter(r.getFieldName(), r.getCompareType(), r.getValue());
            qFilter = qFilter == null ? f : qFilter.and(f);
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public String[] buildFilterScript() {
        List<String> parts = new ArrayList<>();
        for (FilterCondition.FilterRow r : condition.getFilterRow()) {
            parts.add(r.getFieldName() + " " + r.getCompareType() + " '" + r.getValue() + "'");
        }
        return new String[] {String.join(" AND ", parts)};
    }
}
