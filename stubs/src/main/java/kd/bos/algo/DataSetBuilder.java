// Stand-in for the host platform: builds an in-memory DataSet row by row.
package kd.bos.algo;

public interface DataSetBuilder {
    DataSetBuilder append(Object[] row);

    DataSet build();
}
