// Stand-in for the host platform: a filter condition on a (dotted) property; and/or append to this filter and return it. DataStore evaluates it.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A condition kept as a property, a comparison word and a value, plus an ordered chain of filters
 * that and/or append before returning this same filter. Serializing writes a JSON map with the
 * chain nested inside it; reading that text back turns a list value into an array.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> chain = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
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

    /** An expression filter, kept as written (not evaluated by the data store). */
    public static QFilter of(String expression, Object... params) {
        return new QFilter(expression, "expr", params.length == 0 ? null : params);
    }

    public void setProperty(String property) {
        this.property = property;
    }

    /** The filter as text that fromSerializedString reads back. */
    public String toSerializedString() {
        return com.alibaba.fastjson.JSON.toJSONString(toMap());
    }

    public static QFilter fromSerializedString(String text) {
        return fromMap(com.alibaba.fastjson.JSON.parseObject(text));
    }

    private java.util.Map<String, Object> toMap() {
        java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
        m.put("property", property);
        m.put("cp", cp);
        m.put("value", value);
        List<Object> nest = new ArrayList<>();
        for (Object[] c : chain) nest.add(new Object[] {c[0], ((QFilter) c[1]).toMap()});
        m.put("chain", nest);
        return m;
    }

    private static QFilter fromMap(com.alibaba.fastjson.JSONObject m) {
        Object v = m.get("value");
        QFilter f = new QFilter(m.getString("property"), m.getString("cp"), v instanceof List ? ((List<?>) v).toArray() : v);
        com.alibaba.fastjson.JSONArray nest = m.getJSONArray("chain");
        for (int i = 0; nest != null && i < nest.size(); i++) {
            com.alibaba.fastjson.JSONArray c = nest.getJSONArray(i);
            f.chain.add(new Object[] {c.getString(0), fromMap(c.getJSONObject(1))});
        }
        return f;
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
