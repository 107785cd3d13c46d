// Stand-in for the host platform: a grouping of a DataSet's rows; the aggregates are added, finish() gives the rows.
package kd.bos.algo;

public interface GroupbyDataSet {
    GroupbyDataSet sum(String field);

    GroupbyDataSet count();

    GroupbyDataSet max(String field);

    DataSet finish();
}
