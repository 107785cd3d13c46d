// Stand-in for the host platform: a row and its source rows up the conversion chain.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

public class BFRowLinkUpNode {
    private final BFRowId rowId;
    private final List<BFRowLinkUpNode> sources = new ArrayList<>();

    public BFRowLinkUpNode(BFRowId rowId) { this.rowId = rowId; }
    public BFRowId getRowId() { return rowId; }
    public List<BFRowLinkUpNode> getSources() { return sources; }

    /** Every node above this one, nearest first. */
    public List<BFRowLinkUpNode> findAllSourceNodes() {
        List<BFRowLinkUpNode> all = new ArrayList<>();
        for (BFRowLinkUpNode s : sources) {
            all.add(s);
            all.addAll(s.findAllSourceNodes());
        }
        return all;
    }
}
