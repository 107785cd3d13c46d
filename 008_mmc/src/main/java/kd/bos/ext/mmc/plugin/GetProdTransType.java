/*
 * Builds the call text for a function taking two field arguments: an organization field and an
 * order type field of the bill being configured. Each control opens the botp_selectfield modal
 * with the bill's field tree. Only the org control prunes the tree to organization-typed fields.
 * The ordertype control shows the whole tree. The CloseCallBack action id carries the clicked key
 * back, so closedCallBack stores the selection in the matching model value. checkSetting requires
 * both values, and getSetting joins them into "funcId(org, type)".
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
 * 函数参数设置插件：选择组织字段和订单类型字段作为参数。
 */
public class GetProdTransType extends AbstractFuncParamPlugIn {
	
	private static final String Key_Org = "org";
	/**
	 * Model key for the order type argument. Its selection dialog is not filtered.
	 */
	private static final String Key_Type = "ordertype";
	
	@Override
	public void registerListener(EventObject e) {	
		addClickListeners(Key_Org);
		addClickListeners(Key_Type);
	}
	
	/**
	 * The two keys differ, so at most one of these checks fires per click. Only the org choice
	 * passes onlyShowOrg as true.
	 */
	@Override
	public void click(EventObject evt) {
		Control source = (Control)evt.getSource();
		if (StringUtils.equalsIgnoreCase(source.getKey(), Key_Org)) {
			showSelectFieldForm(Key_Org, true, false);
		} 
		
		if (StringUtils.equalsIgnoreCase(source.getKey(), Key_Type)) {
			showSelectFieldForm(Key_Type, false, false);
		}
		
	}
	
	/**
	 * The tree is pruned only when onlyShowOrg is set, then serialized into the "treenodes" custom
	 * parameter. The sourceCtrlKey becomes the action id that routes the result in closedCallBack.
	 */
	private void showSelectFieldForm(String sourceCtrlKey, boolean onlyShowOrg, boolean nolyShowMaterial) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("botp_selectfield");
		
		TreeNode fieldNodes = getVarNodes();
		
		if (onlyShowOrg) {
			// The root node's id is the form number used to load the entity type that all node ids
			// are resolved against.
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
	 * A leaf is tested on the first dot-separated segment of its id: "org.name" survives only if
	 * "org" is an OrgProp. An inner node that is itself an org field loses its children and is
	 * kept as a leaf. Other inner nodes are visited child by child and have tagged children
	 * removed. If that empties them, they re-run as a leaf and may be tagged for their own parent
	 * to remove. The root is never removed, since nothing holds it.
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
				// Removal happens in a second pass via the ListIterator, after the for-each has
				// finished tagging, so the list is not altered during iteration.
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
	 * The lookup falls back from the main type to the item types of its non-link entries, in
	 * declaration order. It returns the first hit, or null when no level has the name.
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
	 * A null return leaves both values untouched. Otherwise the action id chooses whether org or
	 * ordertype receives the returned field key.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		if (closedCallBackEvent.getReturnData() == null) {
			return;
		}
		
		if (StringUtils.equalsIgnoreCase(closedCallBackEvent.getActionId(), Key_Org)) {
			this.getModel().setValue(Key_Org, closedCallBackEvent.getReturnData());
		} else if (StringUtils.equalsIgnoreCase(closedCallBackEvent.getActionId(), Key_Type)) {
			this.getModel().setValue(Key_Type, closedCallBackEvent.getReturnData());
		}
		
	}
	
	/**
	 * The org check runs first, so when both are blank only the organization message is appended.
	 */
	@Override
	public Boolean checkSetting(StringBuilder msgBuilder) {
		String org = (String)this.getModel().getValue(Key_Org);
		String type = (String)this.getModel().getValue(Key_Type);
		
		if (StringUtils.isBlank(org)) {
			msgBuilder.append(ResManager.loadKDString("请填写组织。", "GetProdTransType_0", "bos-ext-mmc"));
			return false;
		}
		if (StringUtils.isBlank(type)) {
			msgBuilder.append(ResManager.loadKDString("请填写订单类型。", "GetProdTransType_1", "bos-ext-mmc"));
			return false;
		}

		return true;
	}

	/**
	 * For function id F, org "org" and type "billtype" this yields "F(org, billtype)". Each blank
	 * value becomes "0", giving "F(0, 0)" when both are empty.
	 */
	@Override
	public String getSetting() {
		String orgId = (String)this.getModel().getValue(Key_Org);
		if (StringUtils.isBlank(orgId)) {
			orgId = "0";
		}		
		
		String type = (String)this.getModel().getValue(Key_Type);
		if (StringUtils.isBlank(type)) {
			type = "0";
		}
		
		String setting = String.format("%s(%s, %s)", this.getFuncId(), orgId, type);
		return setting;
	}
	
}
