/*
 * Edits the parameters of a serial-number business rule. It has five combos (main entry, SN
 * sub-entry, material, serial text field, auxiliary property), all filled from the host form's
 * fields, plus a mapping page embedded in the propmapping container. afterCreateNewData reads the
 * host entity key from MetaContext, fills the combos, applies any saved parameter, and shows the
 * mapping page. getParameter reads the combos and the mapping rows, then serializes them to JSON.
 * It finds the child mapping view through the page id that showMappingParam cached under the
 * container key, so the page must be shown before parameters are collected.
 */
package kd.bos.ext.scmc.plugin.bizrule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.scmc.paramentity.bizrule.SnParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.entity.operation.AbstractOpBizRuleParameterEdit;

/**
 * 业务规则SN操作参数设置插件
 * @Description: 规则参数设置
 */
public class SnOpBizRulePlugin extends AbstractOpBizRuleParameterEdit {
	// 默认分录关系
	private static final String COL_ENTRYFIELD = "entryfield";
	private static final String COL_SNENTRYFIELD = "snentryfield";
	private static final String COL_MATERIAL = "material";
	private static final String COL_SN = "sn";
	private static final String COL_AUXPTY = "auxpty";

	private static final String KEY_mainMapping = "propmapping";
	private static final String KEY_moveEntity = "bd_snmovetrack";

	private static final String ROW = "row";
	private static final String KEY_ENTRYENTITY = "entryentity";
	private static final String KEY_METADATA = "metadata";
	private static final String KEY_METADATAKEY = "metadatakey";
	private static final String KEY_CURRENTMETADATA = "currentmetadata";
	private static final String KEY_CURRENTMETADATAKEY = "currentmetadatakey";

	@Override
	public void afterCreateNewData(EventObject e) {
		this.getView().getParentView().getFormShowParameter().getCustomParams();
		// 获取当前页面
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// 获取容器参数
		JSONArray metaContext = (JSONArray) formShowParameter.getCustomParam("MetaContext");
		// 获取当前实体元数据
		JSONObject metaData = metaContext.getJSONArray(0).getJSONObject(0);
		//  获取当前实体Number
		String currentNumber = metaData.getString("Key");
		// 获取已配置的参数
		Object oriParameter = this.getOriParameter();
		// 加载分录字段
		this.buildEntryFieldCombo();
		SnParameter param = new SnParameter();
		// This runs after buildEntryFieldCombo, so the saved selections set in setDefaultEntryProp
		// override the first-item defaults chosen while the combos are filled.
		if (!ObjectUtils.isEmpty(oriParameter)) {
			String json = SerializationUtils.toJsonString(oriParameter);
			param = SerializationUtils.fromJsonString(json, SnParameter.class);
			showMappingParam(KEY_mainMapping, KEY_moveEntity, currentNumber, param.getSnFields());// 显示字段映射
			// 主实体分录默认设置
			this.setDefaultEntryProp(param);
		}
		// This runs whether or not a saved parameter exists; without one, it passes the snFields
		// of a freshly created SnParameter. Each call caches a new page id under the container
		// key, so getParameter reads from the last page shown.
		this.showMappingParam(KEY_mainMapping, KEY_moveEntity, currentNumber, param.getSnFields());// 显示字段映射
	}
	
	/**
	 * 在容器中显示字段映射子界面
	 * @param targetKey 容器标识，同时作为页面ID的缓存Key
	 * @param targetEntity 映射的目标实体标识
	 * @param currentNumber 当前实体标识
	 * @param paramList 已配置的映射数据
	 */
	private void showMappingParam(String targetKey, String targetEntity, String currentNumber, List<Map<String, Object>> paramList) {
		// 创建新的组件参数界面组件
		String pageId = Uuid16.create().toString();
		// 缓存子界面页面ID
		this.getPageCache().put(targetKey, pageId);
		
		// The child page is opened inside the container named by targetKey. It receives the target
		// entity, the current entity key and the saved mapping rows as custom parameters, and
		// getPropMapping later finds it through the cached page id.
		FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("scmc_rule_snmapping");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(targetKey);
        parameter.setPageId(pageId);
        parameter.setCustomParam("entitynumber", targetEntity);// 实体标识
        parameter.setCustomParam("currentnumber", currentNumber);// 当前实体标识
        parameter.setCustomParam("datalist", paramList);// 参数
        this.getView().showForm(parameter);
	}

	/**
	 * 初始化分录字段值
	 */
	private void buildEntryFieldCombo() {
		List<List<Map<String, Object>>> formContext = this.getFormContext();

		List<ComboItem> operateParamItems = new ArrayList<ComboItem>(); // 分录字段（主实体的分录字段）
		List<ComboItem> snoperateParamItems = new ArrayList<ComboItem>(); // SN实体分录字段（SN实体的分录字段）
		List<ComboItem> materialParamItems = new ArrayList<ComboItem>(); // 物料字段（主实体上的物料字段）
		List<ComboItem> snParamItems = new ArrayList<ComboItem>(); // 序列号字段（主实体上的序列号字段）
		List<ComboItem> auxptyParamItems = new ArrayList<ComboItem>(); // 辅助属性字段（主实体上的辅助属性字段）
		// Fields are sorted by exact, case-sensitive type: EntryEntity goes to the main entry
		// list, SubEntryEntity to SN entry, MaterielField to material, TextField to serial number
		// and FlexField to auxiliary property. Any other type is ignored. Only the first list of
		// the form context is read.
		for (Map<String, Object> field : formContext.get(0)) {
			String fieldType = field.get("_Type_").toString();
			switch (fieldType) {
			case "EntryEntity":
				operateParamItems.add(new ComboItem(new LocaleString(field.get("Name").toString()), field.get("Key").toString()));
				break;
			case "SubEntryEntity":
				snoperateParamItems.add(new ComboItem(new LocaleString(field.get("Name").toString()), field.get("Key").toString()));
				break;
			case "MaterielField":
				materialParamItems.add(new ComboItem(new LocaleString(field.get("Name").toString()), field.get("Key").toString()));
				break;
			case "TextField":
				snParamItems.add(new ComboItem(new LocaleString(field.get("Name").toString()), field.get("Key").toString()));
				break;
			case "FlexField":
				auxptyParamItems.add(new ComboItem(new LocaleString(field.get("Name").toString()), field.get("Key").toString()));
				break;
			default:
				break;
			}
		}

		// 主实体分录字段
		this.setItemData(COL_ENTRYFIELD, operateParamItems);
		// SN实体分录字段
		this.setItemData(COL_SNENTRYFIELD, snoperateParamItems);
		// 物料字段
		this.setItemData(COL_MATERIAL, materialParamItems);
		// 序列号字段
		this.setItemData(COL_SN, snParamItems);
		// 辅助属性字段
		this.setItemData(COL_AUXPTY, auxptyParamItems);
	}

	private void setItemData(String key, List<ComboItem> paramItems) {
		// An empty list leaves the combo's items and value untouched. Otherwise the first item
		// becomes the default; e.g. with two entry entities, the first one is selected.
		if (paramItems.size() > 0) {
			ComboEdit combo = (ComboEdit) getControl(key);
			combo.setComboItems(paramItems);
			this.getModel().setValue(key, paramItems.get(0).getValue());
		}
	}

	/**
	 * 默认分录关系设置方法
	 * @param param 已配置的参数
	 */
	private void setDefaultEntryProp(SnParameter param) {
		// Saved selections are applied only when a main entry key was saved; otherwise the combo
		// defaults stay.
		if (StringUtils.isNotEmpty(param.getMainEntryKey())) {
			this.getModel().setValue(COL_ENTRYFIELD, param.getMainEntryKey());// 默认主实体分录字段
			this.getModel().setValue(COL_SNENTRYFIELD, param.getSnEntryKey());// 默认SN实体分录字段
			this.getModel().setValue(COL_MATERIAL, param.getMaterial());// 默认物料字段
			this.getModel().setValue(COL_SN, param.getSn());// 默认序列号字段
			this.getModel().setValue(COL_AUXPTY, param.getAuxpty());// 默认辅助属性字段
		}
	}

	@Override
	public String getParameter() {
		SnParameter parameter = new SnParameter();
		// The mapping rows come from the child view, so this depends on the page id cached by
		// showMappingParam.
		parameter.setSnFields(this.getPropMapping(KEY_mainMapping));// SN实体对应字段
		parameter.setMainEntryKey(this.getModel().getDataEntity().getString(COL_ENTRYFIELD));// 主实体分录字段
		parameter.setSnEntryKey(this.getModel().getDataEntity().getString(COL_SNENTRYFIELD));// SN实体分录字段
		parameter.setMaterial(this.getModel().getDataEntity().getString(COL_MATERIAL));// 物料字段
		parameter.setSn(this.getModel().getDataEntity().getString(COL_SN));// 序列号
		parameter.setAuxpty(this.getModel().getDataEntity().getString(COL_AUXPTY));// 辅助属性
		
		String para = SerializationUtils.toJsonString(parameter);
		return para;
	}
	/**
	 * 获取实体字段对应字段
	 * @param pageIdKey 页面缓存Key
	 * @return 已设置映射标识的映射行
	 */
	private List<Map<String, Object>> getPropMapping(String pageIdKey) {
		String pageId = this.getPageCache().get(pageIdKey);
		// The child view is looked up by the page id stored under the container key, not through
		// this form's own model.
		IDataModel model = this.getView().getView(pageId).getModel();
		
		List<Map<String, Object>> fields = new ArrayList<Map<String, Object>>();
		int entryRowCount = model.getEntryRowCount(KEY_ENTRYENTITY);
		if (entryRowCount > 0) {
			for (int i = 0; i < entryRowCount; i++) {
				Object curNumber = model.getValue(KEY_CURRENTMETADATAKEY, i);// 映射标识
				// Rows without a mapping key are skipped, and ROW keeps the original grid index;
				// e.g. if only rows 0 and 2 are mapped, two maps are returned with row 0 and row
				// 2.
				if (StringUtils.isNotBlank(curNumber)) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put(ROW, i);
					map.put(KEY_METADATA, model.getValue(KEY_METADATA, i));// 字段值
					map.put(KEY_METADATAKEY, model.getValue(KEY_METADATAKEY, i));// 字段标识
					map.put(KEY_CURRENTMETADATA, model.getValue(KEY_CURRENTMETADATA, i));// 映射值
					map.put(KEY_CURRENTMETADATAKEY, curNumber);// 映射标识

					fields.add(map);
				}
			}
		}
		
		return fields;
	}
}
