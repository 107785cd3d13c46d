// Stand-in for the host platform: a join of two DataSets; on() adds key pairs, select() the fields kept, finish() runs it.
package kd.bos.algo;

public interface JoinDataSet {
    JoinDataSet on(String leftField, String rightField);

    JoinDataSet select(String[] leftFields, String[] rightFields);

    DataSet finish();
}
