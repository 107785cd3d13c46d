// Stand-in for the host platform: the in-memory DataSet behind queries and SQL; groupBy/sum/count/max done for real.
package kd.bos.standin;

import kd.bos.algo.RowMeta;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;

public class RowSet implements DataSet {
    private final String[] fields;
    private final List<Object[]> rows;
    private int pos;
    private boolean closed;

    public RowSet(String[] fields, List<Object[]> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    @Override
    public String[] getFieldNames() {
        return fields.clone();
    }

    public List<Object[]> rows() {
        return rows;
    }

    @Override
    public boolean hasNext() {
        return !closed && pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new java.util.NoSuchElementException();
        }
        return new MemRow(fields, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public GroupbyDataSet groupBy(String[] keys) {
        return new Grouping(keys == null ? new String[0] : keys);
    }

    @Override
    public DataSet where(String expression) {
        List<Object[]> kept = new ArrayList<>();
        for (int r = pos; r < rows.size(); r++) {
            if (meets(rows.get(r), expression)) {
                kept.add(rows.get(r));
            }
        }
        pos = rows.size();
        return new RowSet(fields, kept);
    }

    @Override
    public DataSet copy() {
        return new RowSet(fields, new ArrayList<>(rows.subList(pos, rows.size())));
    }

    private List<Object[]> rest() {
        List<Object[]> rest = new ArrayList<>(rows.subList(pos, rows.size()));
        pos = rows.size();
        return rest;
    }

    @Override
    public DataSet distinct() {
        Map<List<Object>, Object[]> seen = new LinkedHashMap<>();
        for (Object[] row : rest()) {
            seen.putIfAbsent(Arrays.asList(row), row);
        }
        return new RowSet(fields, new ArrayList<>(seen.values()));
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataSet orderBy(String[] order) {
        List<Object[]> sorted = rest();
        java.util.Comparator<Object[]> by = (a, b) -> 0;
        for (String item : order) {
            String[] parts = item.trim().split("\\s+");
            int at = index(fields, parts[0]);
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            java.util.Comparator<Object[]> one = (a, b) -> {
                Object x = a[at], y = b[at];
                if (x == null || y == null) {
                    return x == y ? 0 : x == null ? -1 : 1;
                }
                if (x instanceof Number && y instanceof Number) {
                    return DataStore.asDecimal(x).compareTo(DataStore.asDecimal(y));
                }
                return x instanceof Comparable && x.getClass() == y.getClass() ? ((Comparable) x).compareTo(y)
                        : String.valueOf(x).compareTo(String.valueOf(y));
            };
            by = by.thenComparing(desc ? one.reversed() : one);
        }
        sorted.sort(by);
        return new RowSet(fields, sorted);
    }

    @Override
    public DataSet union(DataSet other) {
        List<Object[]> all = rest();
        for (Row row : other) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(i);
            }
            all.add(values);
        }
        return new RowSet(fields, all);
    }

    @Override
    public DataSet filter(kd.bos.algo.FilterFunction function) {
        List<Object[]> kept = new ArrayList<>();
        for (Object[] row : rest()) {
            if (function.test(new MemRow(fields, row))) {
                kept.add(row);
            }
        }
        return new RowSet(fields, kept);
    }

    @Override
    public DataSet[] splitByGroup(String[] keys) {
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : rest()) {
            List<Object> k = new ArrayList<>();
            for (String key : keys) {
                k.add(row[index(fields, key)]);
            }
            groups.computeIfAbsent(k, x -> new ArrayList<>()).add(row);
        }
        List<DataSet> sets = new ArrayList<>();
        groups.values().forEach(g -> sets.add(new RowSet(fields, g)));
        return sets.toArray(new DataSet[0]);
    }

    /** "a or b" holds when one side does, "a and b" when both do (and binds closer); each part is "field op literal". */
    private boolean meets(Object[] row, String expression) {
        for (String any : expression.split("(?i)\\s+or\\s+")) {
            boolean all = true;
            for (String part : any.split("(?i)\\s+and\\s+")) {
                // Only =, != and <> against a bare or quoted literal or null are read here, and
                // any other condition throws IllegalArgumentException; the platform's DataSet
                // where() also accepts other comparisons such as > and < and parenthesised groups.
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\s*(\\w+)\\s*(!=|<>|=)\\s*(.+?)\\s*").matcher(part);
                if (!m.matches()) {
                    throw new IllegalArgumentException("cannot read " + part);
                }
                Object cell = row[index(fields, m.group(1))];
                String literal = m.group(3);
                boolean equal;
                if ("null".equalsIgnoreCase(literal)) {
                    equal = cell == null;
                } else {
                    String text = literal.startsWith("'") ? literal.substring(1, literal.length() - 1) : literal;
                    equal = cell != null && DataStore.asString(cell).equals(text);
                }
                all &= "=".equals(m.group(2)) == equal && ("=".equals(m.group(2)) || cell != null || "null".equalsIgnoreCase(literal));
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    static int index(String[] fields, String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("No field '" + name + "' in " + Arrays.toString(fields));
    }

    private final class Grouping implements GroupbyDataSet {
        private final String[] keys;
        private final List<String[]> aggs = new ArrayList<>();

        Grouping(String[] keys) {
            this.keys = keys;
        }

        @Override
        public GroupbyDataSet sum(String field) {
            aggs.add(new String[] {"sum", field});
            return this;
        }

        @Override
        public GroupbyDataSet count() {
            aggs.add(new String[] {"count", "count"});
            return this;
        }

        @Override
        public GroupbyDataSet max(String field) {
            aggs.add(new String[] {"max", field});
            return this;
        }

        @Override
        public DataSet finish() {
            int[] keyIdx = new int[keys.length];
            for (int i = 0; i < keys.length; i++) {
                keyIdx[i] = index(fields, keys[i]);
            }
            String[] out = new String[keys.length + aggs.size()];
            System.arraycopy(keys, 0, out, 0, keys.length);
            Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
            for (int a = 0; a < aggs.size(); a++) {
                out[keys.length + a] = aggs.get(a)[1];
            }
            for (int r = pos; r < rows.size(); r++) {
                Object[] row = rows.get(r);
                List<Object> k = new ArrayList<>();
                for (int i : keyIdx) {
                    Object v = row[i];
                    k.add(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros() : v);
                }
                Object[] g = groups.get(k);
                if (g == null) {
                    g = new Object[out.length];
                    for (int i = 0; i < keyIdx.length; i++) {
                        g[i] = row[keyIdx[i]];
                    }
                    groups.put(k, g);
                }
                for (int a = 0; a < aggs.size(); a++) {
                    String fn = aggs.get(a)[0];
                    int at = keys.length + a;
                    if ("count".equals(fn)) {
                        g[at] = g[at] == null ? 1L : (Long) g[at] + 1;
                        continue;
                    }
                    BigDecimal v = DataStore.asDecimal(row[index(fields, aggs.get(a)[1])]);
                    if (v == null) {
                        continue;
                    }
                    BigDecimal cur = (BigDecimal) g[at];
                    if ("sum".equals(fn)) {
                        g[at] = cur == null ? v : cur.add(v);
                    } else {
                        g[at] = cur == null || v.compareTo(cur) > 0 ? v : cur;
                    }
                }
            }
            pos = rows.size();
            return new RowSet(out, new ArrayList<>(groups.values()));
        }
    }

    static final class MemRow implements Row {
        private final String[] fields;
        private final Object[] values;

        MemRow(String[] fields, Object[] values) {
            this.fields = fields;
            this.values = values;
        }

        @Override
        public Object get(String field) {
            return values[index(fields, field)];
        }

        @Override
        public Object get(int index) {
            return values[index];
        }

        @Override
        public String getString(String field) {
            return DataStore.asString(get(field));
        }

        @Override
        public String getString(int index) {
            return DataStore.asString(get(index));
        }

        @Override
        public Long getLong(String field) {
            return DataStore.asLong(get(field));
        }

        @Override
        public Long getLong(int index) {
            return DataStore.asLong(get(index));
        }

        @Override
        public Integer getInteger(String field) {
            Long v = DataStore.asLong(get(field));
            return v == null ? null : v.intValue();
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            return DataStore.asDecimal(get(field));
        }

        @Override
        public BigDecimal getBigDecimal(int index) {
            return DataStore.asDecimal(get(index));
        }

        @Override
        public Boolean getBoolean(String field) {
            Object v = get(field);
            return v == null ? null : DataStore.asBoolean(v);
        }

        @Override
        public Date getDate(String field) {
            return DataStore.asDate(get(field));
        }

        @Override
        public String toString() {
            return Arrays.toString(values);
        }
    }

    @Override
    public RowMeta getRowMeta() {
        Field[] meta = new Field[fields.length];
        // Every column gets a null DataType in this stub, whereas the platform's DataSet reports
        // each column's real type in its RowMeta.
        for (int i = 0; i < fields.length; i++) meta[i] = new Field(fields[i], (DataType) null);
        return new RowMeta(meta);
    }

    /** Every row of this set with each row of the right set whose on() keys are equal (nulls when none). */
    @Override
    public JoinDataSet leftJoin(DataSet right) {
        // The right side is cast to this stub class, so joining any other DataSet throws
        // ClassCastException here; the platform's leftJoin accepts any DataSet.
        RowSet r = (RowSet) right;
        List<String[]> keys = new ArrayList<>();
        String[][] selected = new String[2][];
        return new JoinDataSet() {
            public JoinDataSet on(String leftField, String rightField) {
                keys.add(new String[] {leftField, rightField});
                return this;
            }

            public JoinDataSet select(String[] leftFields, String[] rightFields) {
                selected[0] = leftFields;
                selected[1] = rightFields;
                return this;
            }

            public DataSet finish() {
                String[] lf = selected[0] == null ? fields : selected[0];
                String[] rf = selected[1] == null ? r.fields : selected[1];
                String[] names = new String[lf.length + rf.length];
                System.arraycopy(lf, 0, names, 0, lf.length);
                System.arraycopy(rf, 0, names, lf.length, rf.length);
                List<Object[]> out = new ArrayList<>();
                for (Object[] a : rows.subList(pos, rows.size())) {
                    boolean matched = false;
                    for (Object[] b : r.rows.subList(r.pos, r.rows.size())) {
                        boolean eq = true;
                        for (String[] k : keys) {
                            eq &= DataStore.sameKey(a[index(fields, k[0])], b[index(r.fields, k[1])]);
                        }
                        if (eq) {
                            matched = true;
                            out.add(joined(a, b, lf, rf, names.length));
                        }
                    }
                    if (!matched) {
                        out.add(joined(a, null, lf, rf, names.length));
                    }
                }
                return new RowSet(names, out);
            }

            private Object[] joined(Object[] a, Object[] b, String[] lf, String[] rf, int n) {
                Object[] row = new Object[n];
                for (int i = 0; i < lf.length; i++) row[i] = a[index(fields, lf[i])];
                for (int i = 0; b != null && i < rf.length; i++) row[lf.length + i] = b[index(r.fields, rf[i])];
                return row;
            }
        };
    }
}
