// Stand-in for the host platform: base of an expression function's parameter form; the host calls checkSetting then getSetting on OK.
package kd.bos.form.func;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractFuncParamPlugIn extends AbstractFormPlugin {
    /** The function's id (custom param "funcId"). */
    public String getFuncId() {
        return (String) getView().getFormShowParameter().getCustomParams().get("funcId");
    }

    /** The editor's variables: the fields of the entity named by custom param "entityNumber", under one root. */
    public TreeNode getVarNodes() {
        String entity = (String) getView().getFormShowParameter().getCustomParams().get("entityNumber");
        TreeNode root = new TreeNode(null, entity, entity);
        MainEntityType type = entity == null ? null : EntityMetadataCache.getDataEntityType(entity);
        if (type != null) {
            for (IDataEntityProperty p : type.getProperties()) root.addChild(new TreeNode(entity, entity + "." + p.getName(), p.getName()));
        }
        return root;
    }

    public Boolean checkSetting(StringBuilder msgBuilder) {
        return Boolean.TRUE;
    }

    public String getSetting() {
        return null;
    }
}
