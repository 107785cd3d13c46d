// Stand-in for the host platform: SQL text built in pieces with its parameters; an IN list becomes placeholders.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    /** Appends a piece (a blank is put between pieces) with its parameters. */
    public SqlBuilder append(String piece, Object... values) {
        if (sql.length() > 0 && !Character.isWhitespace(sql.charAt(sql.length() - 1)) && !piece.isEmpty()
                && !Character.isWhitespace(piece.charAt(0))) {
            sql.append(' ');
        }
        sql.append(piece);
        if (values != null) {
            params.addAll(Arrays.asList(values));
        }
        return this;
    }

    /** Appends "<column> in (?, ...)"; an empty list matches nothing. */
    public SqlBuilder appendIn(String column, Object[] values) {
        if (values == null || values.length == 0) {
            return append(column + " in (null)");
        }
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        return append(column + " in (" + marks + ")", values);
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
