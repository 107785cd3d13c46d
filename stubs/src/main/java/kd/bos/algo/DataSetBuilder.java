// Stand-in for the host platform: builds an in-memory DataSet row by row.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.standin.RowSet;

public class DataSetBuilder {
    private final String[] names;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        names = new String[meta.getFields().length];
        for (int i = 0; i < names.length; i++) {
            names[i] = meta.getFields()[i].getName();
        }
    }

    public DataSetBuilder append(Object[] row) {
        rows.add(row.clone());
        return this;
    }

    public DataSet build() {
        return new RowSet(names, rows);
    }
}
