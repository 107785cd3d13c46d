// Stand-in for the host platform: the entry to in-memory DataSet building.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.standin.RowSet;

public class Algo {
    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        List<Object[]> rows = new ArrayList<>();
        return new DataSetBuilder() {
            public DataSetBuilder append(Object[] row) {
                rows.add(row.clone());
                return this;
            }

            public DataSet build() {
                return new RowSet(rowMeta.getFieldNames(), rows);
            }
        };
    }
}
