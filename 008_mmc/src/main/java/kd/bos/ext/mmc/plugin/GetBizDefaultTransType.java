/*
 * Lets a user fill in the arguments of a function call by choosing an organization field from the
 * caller's variable tree and picking a business type. A click on the org control prunes the
 * variable tree to organization properties, serializes it and opens it in a modal field selector.
 * The control key travels with the selector as the callback action id, so closedCallBack knows
 * which model field receives the returned choice. checkSetting then requires both values, and
 * getSetting renders them as a call text of the form funcId(org, bizTypePk).
 */
package kd.bos.ext.mmc.plugin;

import java.util.EventObject;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LinkEntryProp;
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

public class GetBizDefaultTransType extends AbstractFuncParamPlugIn {
    private static final String ORG = "org";
    private static final String BIZTYPE = "biztype";
    @Override
    public void registerListener(EventObject e) {
        // Only the org control opens the selector; the biztype value is not handled by any click
        // here.
        addClickListeners(new String[] { ORG });
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        if (StringUtils.equalsIgnoreCase(source.getKey(), ORG)) {
            showSelectFieldForm(ORG);
        }
    }

    private void showSelectFieldForm(String sourceCtrlKey) {

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_selectfield");

        TreeNode fieldNodes = this.getVarNodes();
        // 修剪树
        String formId = fieldNodes.getId();
        // The root node's id names the form whose entity metadata classifies every node during
        // pruning.
        MainEntityType dataEntityType = MetaDataHelper.getDataEntityType(formId, MetaCategory.Form);
        // Pruning mutates the tree returned by getVarNodes before it is serialized, so the
        // selector sees only branches that lead to organization properties.
        removeNotOrgNode(fieldNodes, dataEntityType);

        // 树结构转json
        String nodesJson = SerializationUtils.toJsonString(fieldNodes);

        showParameter.getCustomParams().put("treenodes", nodesJson);
        // The control key becomes the action id that closedCallBack matches to pick the model
        // field to fill.
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    /**
     * Prunes depth first. A leaf is judged by the first dot segment of its id, so "org.name" is
     * looked up as "org". If that property is not an OrgProp, including when no property is found,
     * the leaf is only marked "toremove", and its parent drops it. A branch that is itself an
     * OrgProp loses its children and shows as one selectable node. Any other branch prunes its
     * children and removes the marked ones. If no children remain, the branch is re-run as a leaf
     * so that it gets marked for its own parent. The root can be marked but never removed.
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
                // Removing through the ListIterator avoids a ConcurrentModificationException while
                // deleting from the list being walked.
                for (ListIterator<TreeNode> iterator = children.listIterator(); iterator.hasNext();) {
                    TreeNode element = iterator.next();
                    Object data = element.getData();
                    if ("toremove".equals(data)) {
                        iterator.remove();
                    }
                }
                // Once children is empty the recursive call takes the leaf branch, so there is no
                // further recursion.
                if (children.isEmpty()) {
                    removeNotOrgNode(treeNode, dataEntityType);
                }
            }
        }
    }

    /**
     * Looks up the main entity first. If the name is absent there, it searches the row types of
     * entry properties, skipping link entries, and returns the first match. It returns null when
     * nothing matches.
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
        // Null return data means the selector closed without a choice, so the model is left
        // unchanged.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }

        if (StringUtils.equalsIgnoreCase(closedCallBackEvent.getActionId(), ORG)) {
            this.getModel().setValue(ORG, closedCallBackEvent.getReturnData());
        }
    }

    @Override
    public Boolean checkSetting(StringBuilder msgBuilder) {
        // The org is read as a String because it holds the field path returned by the selector.
        // The business type is read as an object and checked only for null.
        String org = (String) this.getModel().getValue(ORG);
        Object bizTypeObj = this.getModel().getValue(BIZTYPE);

        if (StringUtils.isBlank(org)) {
            msgBuilder.append(ResManager.loadKDString("请填写组织。", "GetBizDefaultTransType_0", "bos-ext-mmc"));
            return false;
        } else if (Objects.isNull(bizTypeObj)) {
            msgBuilder.append(ResManager.loadKDString("请填写业务类型。", "GetBizDefaultTransType_1", "bos-ext-mmc"));
            return false;
        } else {
            return true;
        }
    }

    @Override
    public String getSetting() {
        // A blank org becomes "0" and a missing business type becomes 0L. For example, org "org"
        // and business type pk 100 give "<funcId>(org, 100)".
        String orgId = (String) this.getModel().getValue(ORG);
        if(StringUtils.isBlank(orgId)) orgId = "0";
        Object bizTypeId = 0L;
        Object bizTypeObj = this.getModel().getValue(BIZTYPE);
        if(!Objects.isNull(bizTypeObj)) bizTypeId = ((DynamicObject)bizTypeObj).getPkValue();

        String setting = String.format("%s(%s, %s)", this.getFuncId(), orgId, bizTypeId);
        return setting;
    }
}
