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

    /** The rows not yet read, each distinct row once, in first-seen order. */
    DataSet distinct();

    /** The rows not yet read, sorted by "field [asc|desc]" items. */
    DataSet orderBy(String[] fields);

    /** These rows then the other set's (matched by column position). */
    DataSet union(DataSet other);

    DataSet filter(FilterFunction function);

    /** One set per distinct value of the fields, in first-seen order; no fields: one set of all rows. */
    DataSet[] splitByGroup(String[] fields);

    @Override
    void close();

    RowMeta getRowMeta();

    JoinDataSet leftJoin(DataSet right);
}
