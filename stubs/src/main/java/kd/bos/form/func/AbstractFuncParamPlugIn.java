// Stand-in for the host platform: base of an expression function's parameter form; the host calls checkSetting then getSetting on OK.
package kd.bos.form.func;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractFuncParamPlugIn extends AbstractFormPlugin {
    /** The function's id (custom param "funcId"). */
    public String getFuncId() {
        return (String) getView().getFormShowParameter().getCustomParams().get("funcId");
    }

    /** The editor's variables: the fields of the entity named by custom param "entityNumber" (ids are field keys), an entry's under its node. */
    public TreeNode getVarNodes() {
        String entity = (String) getView().getFormShowParameter().getCustomParams().get("entityNumber");
        TreeNode root = new TreeNode(null, entity, entity);
        if (entity != null) {
            addFields(root, EntityMetadataCache.getDataEntityType(entity));
        }
        return root;
    }

    private static void addFields(TreeNode node, DynamicObjectType type) {
        for (IDataEntityProperty p : type.getProperties()) {
            TreeNode child = new TreeNode(node.getId(), p.getName(), p.getDisplayName().getLocaleValue());
            if (p instanceof DynamicCollectionProperty) {
                addFields(child, ((DynamicCollectionProperty) p).getItemType());
            }
            node.addChild(child);
        }
    }

    public Boolean checkSetting(StringBuilder msgBuilder) {
        return Boolean.TRUE;
    }

    public String getSetting() {
        return null;
    }
}
