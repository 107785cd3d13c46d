/*
 * Configures three arguments of a function call: an organization field, a material field and a
 * bill type. All three are chosen through a modal field selector fed by the caller's variable
 * tree. A click picks the pruning for the control: the org control keeps only OrgProp branches,
 * the material control keeps only MaterielProp branches, and the billtype control sends the whole
 * tree. The control key rides along as the callback action id, so closedCallBack can store the
 * selector's return data in the matching model field. checkSetting requires all three values in
 * order, and getSetting formats them as funcId(org, material, billtype).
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

public class GetDefaultRequireType extends AbstractFuncParamPlugIn {

    private static final String Key_Org = "org";
    private static final String Key_Material = "material";
    private static final String Key_BillType = "billtype";


    @Override
    public void registerListener(EventObject e) {
        // Three separate registrations, one per control; all three controls report clicks to
        // click().
        addClickListeners(new String[] { Key_Org });
        addClickListeners(new String[] { Key_Material });
        addClickListeners(new String[] { Key_BillType });
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();

        // The keys are distinct, so each click matches at most one of these checks.
        if (StringUtils.equalsIgnoreCase(source.getKey(), Key_Org)) {
            showSelectFieldForm(Key_Org, true, false);
        }
        if (StringUtils.equalsIgnoreCase(source.getKey(), Key_Material)) {
            showSelectFieldForm(Key_Material, false, true);
        }
        if (StringUtils.equalsIgnoreCase(source.getKey(), Key_BillType)) {
            // Both flags are false, so bill type selection shows every field of the variable tree.
            showSelectFieldForm(Key_BillType, false, false);
        }
    }

    /**
     * onlyShowOrg takes priority if both flags are set. When neither flag is set, the tree is
     * serialized unchanged.
     */
    private void showSelectFieldForm(String sourceCtrlKey, boolean onlyShowOrg, boolean nolyShowMaterial) {

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_selectfield");

        TreeNode fieldNodes = this.getVarNodes();

        String formId = fieldNodes.getId();
        // The entity metadata is loaded on every click, including the unpruned bill type case,
        // where it goes unused. The root node's id serves as the form id.
        MainEntityType dataEntityType = MetaDataHelper.getDataEntityType(formId, MetaCategory.Form);

        // 修剪树
        if(onlyShowOrg){
            removeNotOrgNode(fieldNodes, dataEntityType);   
        }
        else if(nolyShowMaterial){
            removeNotMaterialNode(fieldNodes, dataEntityType);   
        }

        // 树结构转json
        String nodesJson = SerializationUtils.toJsonString(fieldNodes);

        showParameter.getCustomParams().put("treenodes", nodesJson);
        // The control key is the action id that closedCallBack matches to choose which field
        // receives the result.
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    /**
     * Prunes depth first. A leaf is looked up by the part of its id before the first dot, so
     * "org.name" is looked up as "org". It is marked "toremove" unless that property is an
     * OrgProp; a missing property counts as a mismatch. A branch that is itself an OrgProp keeps
     * no children and becomes one selectable node. Any other branch prunes its children, removes
     * the marked ones, and, if none remain, reprocesses itself as a leaf so that its own parent
     * removes it.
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
                // The ListIterator is used so that removing entries does not break the iteration
                // over the same list.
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
     * Follows the same depth-first marking scheme as removeNotOrgNode, but keeps MaterielProp
     * nodes. For example, a leaf "material.number" stays when "material" is a MaterielProp, and a
     * leaf "billno" is marked and dropped by its parent.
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
                    // The node has no children left, so this call marks it through the leaf path
                    // without recursing further.
                    removeNotMaterialNode(treeNode, dataEntityType);
                }
            }
        }
    }    

    /**
     * Tries the main entity first. When the name is not found, it tries the row type of each
     * non-link entry in order, and the first hit wins. Null means no match, and the pruning
     * methods then remove the node.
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
        // No return data means the selector was closed without a choice, and no field is changed.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }

        if (StringUtils.equalsIgnoreCase(closedCallBackEvent.getActionId(), Key_Org)) {
            this.getModel().setValue(Key_Org, closedCallBackEvent.getReturnData());
        }else if (StringUtils.equalsIgnoreCase(closedCallBackEvent.getActionId(), Key_Material)) {
            this.getModel().setValue(Key_Material, closedCallBackEvent.getReturnData());
        }else if (StringUtils.equalsIgnoreCase(closedCallBackEvent.getActionId(), Key_BillType)) {
            this.getModel().setValue(Key_BillType, closedCallBackEvent.getReturnData());
        }
    }

    @Override
    public Boolean checkSetting(StringBuilder msgBuilder) {

        // All three values are expected as Strings, since each holds a field path from the
        // selector.
        String org = (String) this.getModel().getValue(Key_Org);
        String material =  (String) this.getModel().getValue(Key_Material);
        String type = (String) this.getModel().getValue(Key_BillType);

        // Checks run in the order org, material, bill type. Only the first missing value is
        // reported.
        if (StringUtils.isBlank(org)) {
            msgBuilder.append(ResManager.loadKDString("请填写组织。", "GetDefaultRequireType_0", "bos-ext-mmc"));
            return false;
        } else if (StringUtils.isBlank(material)) {
            msgBuilder.append(ResManager.loadKDString("请填写物料。", "GetDefaultRequireType_1", "bos-ext-mmc"));
            return false;
        } else if (StringUtils.isBlank(type)) {
            msgBuilder.append(ResManager.loadKDString("请填写单据标识。", "GetDefaultRequireType_2", "bos-ext-mmc"));
            return false;
        } else {
            return true;
        }
    }

    @Override
    public String getSetting() {

        // Org and material are read as plain objects here. Blank values of any of the three become
        // "0", so org "org", material "material" and an empty bill type give "<funcId>(org,
        // material, 0)".
        Object org = this.getModel().getValue(Key_Org);
        Object mateiral =  this.getModel().getValue(Key_Material);
        if(StringUtils.isBlank(org)) org = "0";
        if(StringUtils.isBlank(mateiral)) mateiral = "0";
        String type = (String) this.getModel().getValue(Key_BillType);
        if(StringUtils.isBlank(type)) type = "0";

        String setting = String.format("%s(%s, %s, %s)", this.getFuncId(), org, mateiral, type);
        return setting;
    }

}
