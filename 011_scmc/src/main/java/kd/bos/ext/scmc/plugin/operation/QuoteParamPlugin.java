/*
 * Configures the parameters of a price-fetch custom operation, keeping every setting in the form
 * model between loading and saving. showParameter reads the saved JSON, whose "settingparam" map
 * fills the model, and returnParameter writes the same five keys back. afterBindData fills the
 * price-position combo with the header plus the current entity's entries and subentries. Clicks
 * open modal dialogs that pick service plugins or an organization field, and closedCallBack stores
 * their results by action id. check validates the chosen organization path against the chosen
 * positions.
 */
package kd.bos.ext.scmc.plugin.operation;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.operation.CustOpParameterPlugin;
import kd.bos.metadata.entity.operation.CustOperationParameter;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 取价操作的自定义参数设置插件
 */
public class QuoteParamPlugin extends CustOpParameterPlugin {

	/**
	 * Form id of the field-picker dialog, which receives the serialized property tree under
	 * TREENODES.
	 */
	private static final String FORMID_SELECTFIELD = "botp_selectfield";
	private static final String TREENODES = "treenodes";
	private static final String PK_ORGSIGN_NAME = "orgsignname";
	private static final String PK_ORG_SIGN = "orgsign";
	private static final String PK_PLUGINS = "plugins";
	/**
	 * Callback action id for the plugin dialog; the organization picker uses PK_ORGSIGN_NAME as
	 * its action id instead.
	 */
	private static final String SELECT_PLUGINS = "selectServicePlugins";
	private static final String IS_TRI_LISTENER = "islistener";

	private static final String PK_PRICEPOSITION = "priceposition";
	/**
	 * Combo value for the bill header; check lets this position pass against any organization
	 * path.
	 */
	private static final String HEAD_PRICEPOSITION = "headposition";

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// Combo items are rebuilt from the current entity metadata on every bind, with the header
		// always first.
		ComboEdit edit = (ComboEdit) this.getView().getControl(PK_PRICEPOSITION);
		List<String[]> list = new ArrayList<String[]>();
		// 这里获取表头和表体的标识
		String headerTitle = ResManager.loadKDString("单据头", "QuoteParamPlugin_3", "bos-ext-scmc", new Object[0]);

		String[] headComboValue = { headerTitle, HEAD_PRICEPOSITION };
		list.add(headComboValue);

		MainEntityType mainEntityType = this.getCurrentEntity();

		// 获取主实体下所有实体(子实体，实体项，分录,)
		Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
		allEntities.forEach((key, entity) -> {
			// Link entries are excluded while subentries are included; each pair is [display
			// caption, entity name].
			if ((entity instanceof EntryType && !(entity instanceof LinkEntryType)) || entity instanceof SubEntryType) {
				String[] comboValue = { entity.getDisplayName().getLocaleValue(), entity.getName() };
				list.add(comboValue);
			}
		});

		List<ComboItem> items = new ArrayList<ComboItem>(list.size());
		// DynamicEnum turns each pair into a ComboItem appended to items, keeping list order.
		list.forEach(new DynamicEnum(items));
		edit.setComboItems(items);
	}

	/**
	 * Appends messages to msgBuilder and returns false on failure; a blank organization name
	 * returns at once, otherwise all mismatch messages are collected.
	 */
	public boolean check(StringBuilder msgBuilder) {
		boolean pass = true;
		String priceSignName = (String) this.getModel().getValue(PK_ORGSIGN_NAME);
		if (StringUtils.isBlank(priceSignName)) {
			msgBuilder.append(ResManager.loadKDString("请选择取价组织。", "QuoteParamPlugin_0", "bos-ext-scmc", new Object[0]));
			pass = false;
			return pass;
		}

		// 获取所选取价位置
		String pricePositionStr = (String) this.getModel().getValue(PK_PRICEPOSITION);
		// The positions are checked against the org sign only when a sign is set.
		if (StringUtils.isNotEmpty(pricePositionStr) && StringUtils.isNotEmpty((String) this.getModel().getValue(PK_ORG_SIGN))) {
			String priceOrgSign = (String) this.getModel().getValue(PK_ORG_SIGN);

			MainEntityType type = this.getCurrentEntity();
			// Defaults to the header; only a two-segment sign whose last field has an EntryType
			// parent moves it, e.g. "entryentity.org" gives orgPosition "entryentity".
			String orgPosition = HEAD_PRICEPOSITION;
			String[] orgDevideFiled = priceOrgSign.split("\\.");
			// With more than two segments orgPosition stays the header, so the loop below adds no
			// mismatch messages.
			if (orgDevideFiled.length > 2) {
				String message = ResManager.loadKDString("取价组织层级不能大于2。", "QuoteParamPlugin_1", "bos-ext-scmc",
						new Object[0]);
				msgBuilder.append(message);
				pass = false;
				
			} else if (orgDevideFiled.length == 2) {
				// 根据字段拿特殊字符截取数组,获取所选取价组织字段父级父级(分录父级)
				String orgSign = orgDevideFiled[orgDevideFiled.length - 1];
				IDataEntityProperty orgProperty = type.getAllFields().get(orgSign);
				if (orgProperty != null && orgProperty.getParent() instanceof EntryType) {
					orgPosition = orgDevideFiled[orgDevideFiled.length - 2];
				}
			}

			// Positions are stored comma-separated; empty pieces are skipped, so ",entryentity,"
			// checks one value. With orgPosition "entryentity", "subentry" fails while
			// "headposition" and "entryentity" pass.
			String[] pricePositionSplit = pricePositionStr.split("\\,");
			for (String pricePosition : pricePositionSplit) {
				if (StringUtils.isNotEmpty(pricePosition)) {
					// 取价组织与取价位置均不为单据头且不一致时不匹配
					if (!HEAD_PRICEPOSITION.equals(pricePosition) && !orgPosition.equals(HEAD_PRICEPOSITION)
							&& !orgPosition.equals(pricePosition)) {
						// 获取实体项displayName
						String entryPricePositionName = type.getAllEntities().get(pricePosition) != null
								? type.getAllEntities().get(pricePosition).getDisplayName().getLocaleValue() : "";
						// The caption is empty when the position names no entity of the current
						// type.
						msgBuilder.append(String.format(
								ResManager.loadKDString("取价组织与取价位置“%s”存在不匹配。", "QuoteParamPlugin_2", "bos-ext-scmc",
										new Object[0]),
								entryPricePositionName));
						pass = false;
					}
				}
			}

		}
		return pass;

	}

	@SuppressWarnings("unchecked")
	@Override
	protected void showParameter(CustOperationParameter param) {

		// When the saved parameter is blank, settingParam is null and the model keeps its current
		// values.
		Map<String, Object> mapParam = new HashMap();

		// 加载已保存的参数
		String paramValue = param.getParameter();
		if (StringUtils.isNotBlank(paramValue)) {
			mapParam = SerializationUtils.fromJsonString(paramValue, Map.class);
		}
		Map<String, Object> settingParam = (Map<String, Object>) mapParam.get("settingparam");

		IDataModel model = this.getModel();
		// 加载记录的参数
		if (settingParam != null && settingParam.size() > 0) {
			// Restores the same five keys that returnParameter writes.
			model.setValue(PK_PLUGINS, settingParam.get(PK_PLUGINS));
			model.setValue(PK_ORGSIGN_NAME, settingParam.get(PK_ORGSIGN_NAME));
			model.setValue(PK_ORG_SIGN, settingParam.get(PK_ORG_SIGN));
			model.setValue(IS_TRI_LISTENER, settingParam.get(IS_TRI_LISTENER));
			model.setValue(PK_PRICEPOSITION, settingParam.get(PK_PRICEPOSITION));
		}

	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Listeners are registered only for controls present on this form.
		if (this.getView().getControl(PK_PLUGINS) != null) {
			this.addClickListeners(PK_PLUGINS);
		}
		if (this.getView().getControl(PK_ORGSIGN_NAME) != null) {
			this.addClickListeners(PK_ORGSIGN_NAME);
		}
	}

	@Override
	public void click(EventObject evt) {

		super.click(evt);
		Control control = (Control) evt.getSource();
		// 根据控件标识，进入相应逻辑
		switch (control.getKey().toLowerCase()) {
			case PK_PLUGINS:
				FormShowParameter parameter = new FormShowParameter();
				parameter.getOpenStyle().setShowType(ShowType.Modal);
				// The stored plugin JSON is passed as a list under "value", or an empty list if
				// blank; the chosen list returns through closedCallBack under SELECT_PLUGINS.
				parameter.setFormId("ide_plugins");
				Object plugins = this.getModel().getValue(PK_PLUGINS);
				// 获取已经设置过的服务插件
				parameter.setCustomParam("value",
						(plugins != null && !StringUtils.isBlank(plugins.toString()))
								? SerializationUtils.fromJsonStringToList(plugins.toString(), Map.class)
								: new ArrayList<Map<String, Object>>());
				// 传入当前的单据标识，添加到表单模型中
				parameter.setCustomParam("formId", this.getView().getFormShowParameter().getCustomParam("formId"));
				parameter.setCloseCallBack(new CloseCallBack(this, SELECT_PLUGINS));
				this.getView().showForm(parameter);
				break;
			case PK_ORGSIGN_NAME:
				// Restricts the property tree to organization fields.
				PropTreeBuildOption option = new PropTreeBuildOption(null, OrgProp.class);
				showBillTree(option, PK_ORGSIGN_NAME);
				break;
		}
	}

	private void showBillTree(PropTreeBuildOption option, String callBackFlag) {
		// 获取当前实体
		MainEntityType entityType = this.getCurrentEntity();
		// 构建属性树
		TreeNode treeNode = FormTreeBuilder.buildDynamicPropertyTree(entityType, option);
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(FORMID_SELECTFIELD);
		// 传入属性树节点
		String nodesJson = SerializationUtils.toJsonString(treeNode);
		showParameter.getCustomParams().put(TREENODES, nodesJson);
		showParameter.setCloseCallBack(new CloseCallBack(this, callBackFlag));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	/**
	 * Looks up the runtime type by number, using the master id's number when a master id exists
	 * and the root entity id's number otherwise.
	 */
	private MainEntityType getCurrentEntity() {
		// 获取当前实体
		EntityMetadata entityMetadata = this.getEntityMetadata();
		String id = entityMetadata.getRootEntity().getId();
		String masterId = MetadataDao.getMasterId(id);
		String currentNumber = MetadataDao.getNumberById(StringUtils.isBlank(masterId) ? id : masterId);
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType(currentNumber);
		return entityType;
	}

	public void closedCallBack(ClosedCallBackEvent e) {
		// A dialog closed without return data changes nothing.
		if (e.getReturnData() != null) {
			String actionId = e.getActionId();
			switch (actionId) {
				case SELECT_PLUGINS:
					Map<String, Object> ret = (Map<String, Object>) e.getReturnData();
					// 返回的插件信息
					List<Map<String, Object>> plugins = (List<Map<String, Object>>) ret.get("value");
					// Stored as a JSON string, the same form click parses when reopening the
					// dialog.
					this.getModel().setValue(PK_PLUGINS, SerializationUtils.toJsonString(plugins));
					break;
				case PK_ORGSIGN_NAME:
					// 取价组织标识返回数据
					Object returnData = e.getReturnData();
					setCallBackResult(returnData, PK_ORGSIGN_NAME);
					break;
			}
		}
	}

	/**
	 * The picker returns a dotted field path; if the first segment's parent name differs from the
	 * app id, that parent name is prefixed, e.g. "org" under "entryentity" becomes
	 * "entryentity.org".
	 */
	private void setCallBackResult(Object returnData, String propertyFlag) {
		String fieldId = returnData.toString();
		// 获取设置字段的全称
		MainEntityType entityType = this.getCurrentEntity();
		String srcBillId = entityType.getAppId();// 获取主实体所在应用
		String fieldCaption = EntityParseHelper.buildPropFullCaption(entityType, fieldId);// 选中字段的显示名称
		String[] split = fieldId.split("\\.");
		String tempFieldId = split[0];
		IDataEntityProperty findProperty = entityType.findProperty(tempFieldId);
		if (findProperty != null) {
			String parentName = findProperty.getParent().getName();
			if (!srcBillId.equals(parentName)) {
				fieldId = parentName.concat(".").concat(fieldId);
			}
		}
		String[] fieldIds = fieldId.split("\\.");
		// Paths of more than four segments show a tip and store nothing; the caption and path are
		// written only together.
		if (fieldIds != null && fieldIds.length > 4) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择小于四级的字段", "QuoteSchemePlugin_5",
					"scmc-sm-formplugin", new Object[0]));
			return;
		}
		switch (propertyFlag) {
			case PK_ORGSIGN_NAME:
				this.getModel().setValue(PK_ORGSIGN_NAME, fieldCaption);
				this.getModel().setValue(PK_ORG_SIGN, fieldId);
				break;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void returnParameter(CustOperationParameter param) {

		// Settings are nested under "settingparam", the key showParameter reads back.
		Map<String, Object> mapParam = new HashMap<String, Object>();

		IDataModel model = this.getModel();

		// 组装设置参数
		Map<String, Object> settingParam = new HashMap<String, Object>();
		settingParam.put(PK_PLUGINS, model.getValue(PK_PLUGINS));
		settingParam.put(PK_ORGSIGN_NAME, model.getValue(PK_ORGSIGN_NAME));
		settingParam.put(PK_ORG_SIGN, model.getValue(PK_ORG_SIGN));
		settingParam.put(IS_TRI_LISTENER, model.getValue(IS_TRI_LISTENER));
		settingParam.put(PK_PRICEPOSITION, model.getValue(PK_PRICEPOSITION));
		mapParam.put("settingparam", settingParam);

		// 保存
		String paramValue = SerializationUtils.toJsonString(mapParam);
		param.setParameter(paramValue);

	}

	/**
	 * Adapts [caption, value] pairs into ComboItems, setting each caption under the current
	 * request language and adding it to the list passed in.
	 */
	private static class DynamicEnum implements Consumer<String[]> {
		private List<ComboItem> comboItems;

		public DynamicEnum(List<ComboItem> items) {
			this.comboItems = items;
		}

		@Override
		public void accept(String[] item) {
			String key = item[0];
			String value = item[1];
			LocaleString caption = new LocaleString(RequestContext.get().getLang().toString(), key);
			comboItems.add(new ComboItem(caption, value));

		}
	}

}
