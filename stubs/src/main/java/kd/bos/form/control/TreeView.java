// Stand-in for the host platform: a tree control; nodes added and the focused node.
package kd.bos.form.control;

import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {
    private final TreeState treeState = new TreeState();

    public void addNode(TreeNode node) {
        record("addNode " + node.getId());
    }

    public TreeState getTreeState() { return treeState; }

    public static class TreeState {
        private String focusNodeId;

        public String getFocusNodeId() { return focusNodeId; }
        public void setFocusNodeId(String focusNodeId) { this.focusNodeId = focusNodeId; }
    }
}
