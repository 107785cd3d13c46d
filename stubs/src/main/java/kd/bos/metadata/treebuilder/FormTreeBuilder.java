// Stand-in for the host platform: a tree of an entity type's properties (entries as branches), those of the option's class as leaves.
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {
    public static TreeNode buildDynamicPropertyTree(DynamicObjectType type, PropTreeBuildOption option) {
        TreeNode root = new TreeNode(null, type.getName(), type.getName());
        add(root, type, "", option);
        return root;
    }

    private static void add(TreeNode node, DynamicObjectType type, String prefix, PropTreeBuildOption option) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                TreeNode child = new TreeNode(node.getId(), prefix + p.getName(), p.getName());
                add(child, ((DynamicCollectionProperty) p).getItemType(), prefix + p.getName() + ".", option);
                node.addChild(child);
            } else if (option == null || option.getPropType() == null || option.getPropType().isInstance(p)) {
                node.addChild(new TreeNode(node.getId(), prefix + p.getName(), p.getName()));
            }
        }
    }
}
