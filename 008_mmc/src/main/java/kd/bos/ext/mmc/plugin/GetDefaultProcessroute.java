/*
 * Configures the two arguments of a function call, an organization field and a material field,
 * each picked from the caller's variable tree. A click on either control opens the same modal
 * field selector. Before it opens, the tree is pruned to the property kind that control needs:
 * OrgProp for org and MaterielProp for material. The control key is passed as the callback action
 * id, and closedCallBack uses it to write the selector's result into the matching model field.
 * checkSetting requires both fields, and getSetting formats them as funcId(org, material).
 */
package kd.bos.ext.mmc.plugin;

import java.util.EventObject;
import java.util.List;
import java.util.ListIterator;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.mmc.util.MetaDataHelper;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.func.AbstractFuncParamPlugIn;
import kd.bos.metadata.dao.MetaCategory;

public class GetDefaultProcessroute extends AbstractFuncParamPlugIn {

    private static final String Key_Org = "org";
    private static final String Key_Material = "material";


    @Override
    public void registerListener(EventObject e) {
        // Each key is registered in its own call. The net effect is that both controls report
        // clicks.
        addClickListeners(new String[] { Key_Org });
        addClickListeners(new String[] { Key_Material });
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();

        // The two keys differ, so at most one of these independent if-blocks runs per click.
        if (StringUtils.equalsIgnoreCase(source.getKey(), Key_Org)) {
            showSelectFieldForm(Key_Org, true, false);
        }
        if (StringUtils.equalsIgnoreCase(source.getKey(), Key_Material)) {
            showSelectFieldForm(Key_Material, false, true);
        }
    }

    /**
     * onlyShowOrg wins when both flags are set. With neither flag set, the tree is sent unpruned,
     * although neither caller here passes that combination.
     */
    private void showSelectFieldForm(String sourceCtrlKey, boolean onlyShowOrg, boolean nolyShowMaterial) {

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_selectfield");

        TreeNode fieldNodes = this.getVarNodes();
        // 修剪树
        if(onlyShowOrg){
        	String formId = fieldNodes.getId();
            // The root node's id names the form whose entity metadata classifies the nodes. It is
            // loaded only inside the branch that prunes.
            MainEntityType dataEntityType = MetaDataHelper.getDataEntityType(formId, MetaCategory.Form);
            removeNotOrgNode(fieldNodes, dataEntityType);
        }
        else if(nolyShowMaterial){
        	String formId = fieldNodes.getId();
            MainEntityType dataEntityType = MetaDataHelper.getDataEntityType(formId, MetaCategory.Form);
            removeNotMaterialNode(fieldNodes, dataEntityType);
        }

        // 树结构转json
        String nodesJson = SerializationUtils.toJsonString(fieldNodes);

        showParameter.getCustomParams().put("treenodes", nodesJson);
        // The action id carried by the callback is the control key, which is how the result finds
        // its way back to the right field.
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    /**
     * Works depth first. A leaf's property is found from the first dot segment of its id, for
     * example "org.number" is looked up as "org". A leaf that is not an OrgProp, or has no
     * property at all, is marked "toremove" for its parent to drop. A branch that is itself an
     * OrgProp has its children cut so that it is selectable as a single node. Otherwise its
     * children are pruned, the marked ones are removed, and an emptied branch is run again as a
     * leaf so that its parent can drop it.
     */
    private void removeNotOrgNode(TreeNode treeNode, MainEntityType dataEntityType) {
        List<TreeNode> children = treeNode.getChildren();
        String nodeId = treeNode.getId();
        if (children == null || children.isEmpty()) {
            String[] split = nodeId.split("[.]");
            DynamicProperty property = getProperty(split[0], dataEntityType);
            if (!(property instanceof OrgProp)) {
                treeNode.setData("toremove");
            }
        } else {
            DynamicProperty property = getProperty(nodeId, dataEntityType);
            if (property instanceof OrgProp) {
                {
                    treeNode.setChildren(null);
                }
            } else {
                for (TreeNode child : children) {
                    removeNotOrgNode(child, dataEntityType);
                }
                // Deleting through the ListIterator keeps the walk over the list valid while
                // entries are removed.
                for (ListIterator<TreeNode> iterator = children.listIterator(); iterator.hasNext();) {
                    TreeNode element = iterator.next();
                    Object data = element.getData();
                    if ("toremove".equals(data)) {
                        iterator.remove();
                    }
                }
                if (children.isEmpty()) {
                    removeNotOrgNode(treeNode, dataEntityType);
                }
            }
        }
    }
    
    /**
     * Follows the same marking and removal scheme as removeNotOrgNode, but keeps MaterielProp
     * nodes. For example, leaf "material.name" survives when "material" resolves to a
     * MaterielProp, while a leaf such as "billno" is marked. A root whose subtree holds no
     * material field ends up marked but is still serialized, with no children.
     */
    private void removeNotMaterialNode(TreeNode treeNode, MainEntityType dataEntityType) {
        List<TreeNode> children = treeNode.getChildren();
        String nodeId = treeNode.getId();
        if (children == null || children.isEmpty()) {
            String[] split = nodeId.split("[.]");
            DynamicProperty property = getProperty(split[0], dataEntityType);
            if (!(property instanceof MaterielProp)) {
                treeNode.setData("toremove");
            }
        } else {
            DynamicProperty property = getProperty(nodeId, dataEntityType);
            if (property instanceof MaterielProp) {
                {
                    treeNode.setChildren(null);
                }
            } else {
                for (TreeNode child : children) {
                    removeNotMaterialNode(child, dataEntityType);
                }
                for (ListIterator<TreeNode> iterator = children.listIterator(); iterator.hasNext();) {
                    TreeNode element = iterator.next();
                    Object data = element.getData();
                    if ("toremove".equals(data)) {
                        iterator.remove();
                    }
                }
                if (children.isEmpty()) {
                    // With children now empty, this call takes the leaf path and only marks the
                    // node.
                    removeNotMaterialNode(treeNode, dataEntityType);
                }
            }
        }
    }    

    /**
     * Checks the main entity, then the row types of non-link entries in declaration order, and
     * returns the first property with that name. It returns null when no property matches, which
     * both pruning methods treat as a non-matching node.
     */
    private DynamicProperty getProperty(String propName, MainEntityType dt) {
        DynamicProperty property = dt.getProperty(propName);

        if (property == null) {
            DataEntityPropertyCollection properties = dt.getProperties();
            for (IDataEntityProperty pro : properties) {
                if ((pro instanceof EntryProp && !(pro instanceof LinkEntryProp))) {
                    EntryProp entryProp = (EntryProp) pro;
                    property = entryProp._collectionItemPropertyType.getProperty(propName);
                    if (property != null) {
                        return property;
                    }
                }
            }
        }
        return property;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        super.closedCallBack(closedCallBackEvent);
        // A selector closed without a choice returns null, and the fields stay as they were.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }

        if (StringUtils.equalsIgnoreCase(closedCallBackEvent.getActionId(), Key_Org)) {
            this.getModel().setValue(Key_Org, closedCallBackEvent.getReturnData());
        }else if (StringUtils.equalsIgnoreCase(closedCallBackEvent.getActionId(), Key_Material)) {
            this.getModel().setValue(Key_Material, closedCallBackEvent.getReturnData());
        }
    }

    @Override
    public Boolean checkSetting(StringBuilder msgBuilder) {

        // Both values are read as Strings because they hold field paths returned by the selector.
        String org = (String) this.getModel().getValue(Key_Org);
        String material =  (String) this.getModel().getValue(Key_Material);

        // The org is checked first, so a form missing both values reports only the organization
        // message.
        if (StringUtils.isBlank(org)) {
            String msg = ResManager.loadKDString("请填写组织。", "GetDefaultProcessroute_0", "bos-ext-mmc");
            msgBuilder.append(msg);
            return false;
        } else if (StringUtils.isBlank(material)) {
            String msg = ResManager.loadKDString("请填写物料。", "GetDefaultProcessroute_1", "bos-ext-mmc");
            msgBuilder.append(msg);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public String getSetting() {

        String orgId = (String) this.getModel().getValue(Key_Org);
        String mateiralid =  (String) this.getModel().getValue(Key_Material);
        // Blank values fall back to "0". For example, org "org" with a blank material gives
        // "<funcId>(org, 0)", although checkSetting rejects that blank material.
        if(StringUtils.isBlank(orgId)) orgId = "0";
        if(StringUtils.isBlank(mateiralid)) mateiralid = "0";

        String setting = String.format("%s(%s, %s)", this.getFuncId(), orgId, mateiralid);
        return setting;
    }

}
