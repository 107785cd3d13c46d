// Stand-in for the host platform: a filter condition on a (dotted) property; and/or append to this filter and return it. DataStore evaluates it.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> chain = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** A filter written as an expression; the stand-in evaluates constant ones such as "1=1" and "1!=1". */
    public static QFilter of(String expression, Object... params) {
        return new QFilter(expression, "expr", params);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public QFilter and(QFilter filter) {
        chain.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        chain.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The appended filters in order, each as {"and"|"or", QFilter}. */
    public List<Object[]> getChain() {
        return Collections.unmodifiableList(chain);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp);
        if (value != null) {
            sb.append(' ').append(value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value);
        }
        for (Object[] c : chain) {
            sb.append(' ').append(String.valueOf(c[0]).toUpperCase()).append(" (").append(c[1]).append(')');
        }
        return sb.toString();
    }
}
