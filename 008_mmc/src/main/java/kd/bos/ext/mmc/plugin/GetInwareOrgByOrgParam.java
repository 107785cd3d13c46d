/*
 * Builds the call text for a function whose one argument is an organization field of the bill
 * being configured. Clicking the org control opens the botp_selectfield modal with the bill's
 * field tree, pruned so only organization-typed fields remain. The chosen field key comes back
 * through closedCallBack into the org model value. checkSetting requires that value, and
 * getSetting wraps it as "funcId(field)". Pruning is recursive: each level tags rejected leaves
 * with the data "toremove", then deletes the tagged children after visiting them all.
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

/**
 * 函数参数设置插件：选择单据上的组织字段作为参数。
 */
public class GetInwareOrgByOrgParam extends AbstractFuncParamPlugIn {
	
	private static final String Key_Org = "org";
	
	@Override
	public void registerListener(EventObject e) {	
		addClickListeners(Key_Org);
	}
	
	@Override
	public void click(EventObject evt) {
		Control source = (Control)evt.getSource();
		if (StringUtils.equalsIgnoreCase(source.getKey(), Key_Org)) {
			showSelectFieldForm(Key_Org, true, false);
		}
	}
	
	/**
	 * The key passed in becomes the CloseCallBack action id, which closedCallBack matches to
	 * decide which model field receives the selection. The tree is pruned before it is serialized
	 * into the "treenodes" custom parameter.
	 */
	private void showSelectFieldForm(String sourceCtrlKey, boolean onlyShowOrg, boolean nolyShowMaterial) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("botp_selectfield");
		
		TreeNode fieldNodes = getVarNodes();
		
		if (onlyShowOrg) {
			// The root node's id serves as the form number for loading the main entity type that
			// every node id is resolved against.
			String formId = fieldNodes.getId();
			MainEntityType dataEntityType = MetaDataHelper.getDataEntityType(formId, MetaCategory.Form);
			removeNotOrgNode(fieldNodes, dataEntityType);
		}			

		String nodesJson = SerializationUtils.toJsonString(fieldNodes);
		showParameter.getCustomParams().put("treenodes", nodesJson);
		showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(showParameter);
	}
	
	/**
	 * Leaf nodes are judged by the first dot-separated segment of their id, so a leaf "org.number"
	 * is kept only if "org" resolves to an OrgProp and is otherwise tagged. An inner node whose
	 * own id is an org field keeps itself but drops its children, becoming a selectable leaf.
	 * Otherwise the children are processed and tagged ones removed. If none remain, the node
	 * re-enters as a leaf, so a tag can climb to its parent. The root has no parent, so it stays
	 * even with no children.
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
				treeNode.setChildren(null);
			} else {	
				for (TreeNode child : children) {
					removeNotOrgNode(child, dataEntityType);
				}
				// Tagging in the loop above and removing afterwards through the ListIterator means
				// the list is never changed while the for-each walks it.
				ListIterator<TreeNode> listIterator = children.listIterator();
				while (listIterator.hasNext()) {
					TreeNode next = listIterator.next();
					Object data = next.getData();
					if ("toremove".equals(data)) {
						listIterator.remove();
					}
				}
				if(children.isEmpty()) {
					removeNotOrgNode(treeNode, dataEntityType);
				}
				
			}
			
		}
	}
	
	/**
	 * The top-level property is tried first. If it is absent, the item types of entries that are
	 * not LinkEntryProp are searched in declaration order, and the first match wins. A null result
	 * makes removeNotOrgNode treat the name as a non-org field.
	 */
	private DynamicProperty getProperty(String propName, MainEntityType dt) {
		DynamicProperty property = dt.getProperty(propName);
		
		if (property == null) {
			DataEntityPropertyCollection properties = dt.getProperties();
			for (IDataEntityProperty pro : properties) {
				if (pro instanceof EntryProp && !(pro instanceof LinkEntryProp)) {
					EntryProp entryProp = (EntryProp)pro;
					property = entryProp._collectionItemPropertyType.getProperty(propName);
					if (property != null) {
						break;
					}					
				}
			}	

		}
		
		return property;
	}

	/**
	 * When the modal returns no data the model is left unchanged.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		if (closedCallBackEvent.getReturnData() == null) {
			return;
		}
		
		if (StringUtils.equalsIgnoreCase(closedCallBackEvent.getActionId(), Key_Org)) {
			this.getModel().setValue(Key_Org, closedCallBackEvent.getReturnData());
		}
	}
	
	/**
	 * Fails with a localized message when no org field has been chosen.
	 */
	@Override
	public Boolean checkSetting(StringBuilder msgBuilder) {
		String org = (String)this.getModel().getValue(Key_Org);
		if (StringUtils.isBlank(org)) {
			msgBuilder.append(ResManager.loadKDString("请填写组织。", "GetInwareOrgByOrgParam_0", "bos-ext-mmc"));
			return false;
		}

		return true;
	}

	/**
	 * With function id F and chosen field "org" this gives "F(org)". A blank value gives "F(0)".
	 */
	@Override
	public String getSetting() {
		String orgId = (String)this.getModel().getValue(Key_Org);
		if (StringUtils.isBlank(orgId)) {
			orgId = "0";
		}
		
		String setting = String.format("%s(%s)", this.getFuncId(), orgId);
		return setting;
	}
	
}
