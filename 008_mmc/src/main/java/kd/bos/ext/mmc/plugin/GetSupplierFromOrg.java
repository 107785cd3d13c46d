/*
 * Produces the call text for a function that takes one organization field from the bill being
 * configured. A click on the org control opens the botp_selectfield modal with the bill's field
 * tree, cut down to organization-typed fields. The returned field key is written to the org model
 * value in closedCallBack. checkSetting demands that value, and getSetting formats it as
 * "funcId(field)". The tree is trimmed by a recursive pass that tags rejected leaves "toremove"
 * and strips tagged children level by level.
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
public class GetSupplierFromOrg extends AbstractFuncParamPlugIn {
	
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
	 * The sourceCtrlKey is stored as the CloseCallBack action id, which closedCallBack checks
	 * before storing the result. Pruning finishes before the tree is serialized under "treenodes".
	 */
	private void showSelectFieldForm(String sourceCtrlKey, boolean onlyShowOrg, boolean nolyShowMaterial) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("botp_selectfield");
		
		TreeNode fieldNodes = getVarNodes();
		
		if (onlyShowOrg) {
			// The root node's id is taken as the form number for loading the entity type used to
			// resolve each node id.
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
	 * For a leaf, only the text before the first dot is resolved. "org.number" is kept when "org"
	 * is an OrgProp and tagged otherwise. An inner node that is an org field keeps itself but has
	 * its children cleared. Any other inner node recurses into its children and removes the tagged
	 * ones. If no children remain, it is re-checked as a leaf and can be tagged for its parent.
	 * The root, having no parent, is kept even when emptied.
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
				// Tagged children are removed only after the for-each above is done, using the
				// ListIterator, so the list is not modified mid-iteration.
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
	 * When the bill has no top-level property of that name, each non-link entry's item type is
	 * searched in declaration order, and the first match is returned. If none matches, the result
	 * is null, which counts as not an org field.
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
	 * Return data of null means nothing is written to the model.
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
	 * A blank org value makes the setting invalid and appends the localized prompt.
	 */
	@Override
	public Boolean checkSetting(StringBuilder msgBuilder) {
		String org = (String)this.getModel().getValue(Key_Org);
		if (StringUtils.isBlank(org)) {
			msgBuilder.append(ResManager.loadKDString("请填写组织。", "GetSupplierFromOrg_0", "bos-ext-mmc"));
			return false;
		}

		return true;
	}

	/**
	 * With function id F and selected field "org" the result is "F(org)". A blank value falls back
	 * to "F(0)".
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
