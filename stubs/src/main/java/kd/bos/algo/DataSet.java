// Stand-in for the host platform: rows held in memory (kd.bos.standin.RowSet), read once by iteration.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    @Override
    boolean hasNext();

    @Override
    Row next();

    GroupbyDataSet groupBy(String[] fields);

    String[] getFieldNames();

    /** The rows not yet read that meet the expression: comparisons (=, !=, <>) of a field with 'text', a number or null, joined by and/or. */
    DataSet where(String expression);

    DataSet copy();

    @Override
    void close();

    RowMeta getRowMeta();

    JoinDataSet leftJoin(DataSet right);
}
