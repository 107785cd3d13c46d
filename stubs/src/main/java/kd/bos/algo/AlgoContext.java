// Stand-in for the host platform: the scope DataSets live in; closing it has nothing to free here.
package kd.bos.algo;

public class AlgoContext implements AutoCloseable {
    @Override
    public void close() {
    }
}
