/*
 * Edits the parameter of a rule that generates lot numbers on save. It fills an entry-field combo
 * with the host form's entry, tree-entry and sub-entry entities, embeds property-mapping subforms
 * for bd_lot and bd_lotmovetrack in the "mainmapping" and "movemapping" containers, and restores
 * saved mappings, entry key and the "issecond" flag. Each subform's page id is cached under its
 * container key, and getParameter relies on those cached ids to read the mapping rows back into a
 * LotParameter.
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
import kd.bos.ext.scmc.paramentity.bizrule.LotParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.entity.operation.AbstractOpBizRuleParameterEdit;

/**
 * 保存生成批号执行方案插件
 */
public class SaveLotOpBizRulePlugin extends AbstractOpBizRuleParameterEdit {

	private static final String COL_ENTRYFIELD = "entryfield";

	private static final String KEY_ISSECOND = "issecond";

	private static final String ROW = "row";
	private static final String KEY_ENTRYENTITY = "entryentity";

	private static final String KEY_METADATA = "metadata";

	private static final String KEY_METADATAKEY = "metadatakey";

	private static final String KEY_CURRENTMETADATA = "currentmetadata";

	private static final String KEY_CURRENTMETADATAKEY = "currentmetadatakey";

	private static final String KEY_mainMapping = "mainmapping";

	private static final String KEY_movemapping = "movemapping";

	private static final String KEY_snEntity = "bd_lot";

	private static final String KEY_moveEntity = "bd_lotmovetrack";

	private static final String ENTITY_propMapping = "scmc_rule_savelotmapping";

	@Override
	public void afterCreateNewData(EventObject e) {

		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		JSONArray metaContext = (JSONArray) formShowParameter.getCustomParam("MetaContext");
		// The first object of the first array gives the host entity number under "Key". It is
		// passed to each mapping subform as "currentnumber".
		JSONObject metaData = metaContext.getJSONArray(0).getJSONObject(0);
		String currentNumber = metaData.getString("Key");
		String pageId = Uuid16.create().toString();
		this.getPageCache().put("pageid", pageId);

		Object ob = getOriParameter();
		// 设置单据体数据
		buildEntryFieldCombo();
		LotParameter param = new LotParameter();
		// 设置批号分录的默认值
		if (!ObjectUtils.isEmpty(ob)) {
			String json = SerializationUtils.toJsonString(ob);
			param = SerializationUtils.fromJsonString(json, LotParameter.class);
			showMappingParam(KEY_mainMapping, KEY_snEntity, currentNumber, param.getMainFields());
			showMappingParam(KEY_movemapping, KEY_moveEntity, currentNumber, param.getMoveFields());
			setDefaultEntryProp(param);
		}

		// With no saved parameter, param stays a new LotParameter, so the flag and mapping lists
		// take its defaults. Each showMappingParam call creates a new page id and overwrites the
		// cached one. With a saved parameter each container is shown twice, and the cache keeps
		// the second page id.
		this.getModel().setValue(KEY_ISSECOND, param.isSecond());
		showMappingParam(KEY_mainMapping, KEY_snEntity, currentNumber, param.getMainFields());
		showMappingParam(KEY_movemapping, KEY_moveEntity, currentNumber, param.getMoveFields());
	}

	// 展示属性映射信息
	private void showMappingParam(String targetKey, String targetEntity, String currentNumber,
			List<Map<String, Object>> paramList) {

		// 设置分录控件页面ID
		String pageId = Uuid16.create().toString();
		// Keying the cache by container links each container to its latest subform page;
		// getPropMapping looks it up with the same key.
		this.getPageCache().put(targetKey, pageId);

		// 设置容器
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(ENTITY_propMapping);
		parameter.getOpenStyle().setShowType(ShowType.InContainer);
		parameter.getOpenStyle().setTargetKey(targetKey);
		parameter.setPageId(pageId);

		parameter.setCustomParam("entitynumber", targetEntity);
		parameter.setCustomParam("currentnumber", currentNumber);
		// The subform receives the target entity number, the host entity number and the saved
		// mapping rows to display.
		parameter.setCustomParam("datalist", paramList);

		this.getView().showForm(parameter);
	}

	private void buildEntryFieldCombo() {
		List<List<Map<String, Object>>> formContext = getFormContext();
		List<ComboItem> operateParamItems = new ArrayList<>();
		for (Map<String, Object> field : formContext.get(0)) {
			String fieldType = field.get("_Type_").toString();
			// Type names are matched ignoring case, and any of the three entry kinds qualifies. As
			// elsewhere, the first match becomes the default selection.
			if (fieldType.equalsIgnoreCase("EntryEntity")
					|| fieldType.equalsIgnoreCase("TreeEntryEntity")
					|| fieldType.equalsIgnoreCase("SubEntryEntity")) {
				operateParamItems.add(new ComboItem(new LocaleString(field.get("Name").toString()),
						field.get("Key").toString()));
			}
		}
		if (operateParamItems.size() > 0) {
			ComboEdit combo = (ComboEdit) this.getControl("entryfield");
			combo.setComboItems(operateParamItems);
			this.getModel().setValue(COL_ENTRYFIELD, operateParamItems.get(0).getValue());
		}
	}

	/**
	 * 设置默认的分录数据
	 *
	 * @param param LotParameter
	 */
	private void setDefaultEntryProp(LotParameter param) {
		// Only a non-empty saved entry key replaces the default picked in buildEntryFieldCombo.
		if (StringUtils.isNotEmpty(param.getMainEntryKey())) {
			this.getModel().setValue(COL_ENTRYFIELD, param.getMainEntryKey());
		}
	}

	public String getParameter() {

		LotParameter parameter = new LotParameter();
		parameter.setMainFields(getPropMapping(KEY_mainMapping));
		parameter.setMoveFields(getPropMapping(KEY_movemapping));
		parameter.setMainEntryKey(getModel().getDataEntity().getString(COL_ENTRYFIELD));
		parameter.setSecond(this.getModel().getDataEntity().getBoolean(KEY_ISSECOND));

		return SerializationUtils.toJsonString(parameter);
	}

	private List<Map<String, Object>> getPropMapping(String pageIdKey) {

		String pageId = this.getPageCache().get(pageIdKey);
		// The subform's own model is reached through the cached page id, so this works only after
		// showMappingParam has run for that key.
		IDataModel model = this.getView().getView(pageId).getModel();

		List<Map<String, Object>> Fields = new ArrayList<>();
		int entryRowCount = model.getEntryRowCount(KEY_ENTRYENTITY);

		if (entryRowCount > 0) {
			for (int i = 0; i < entryRowCount; i++) {

				Object curNumber = model.getValue(KEY_CURRENTMETADATAKEY, i);
				// Rows whose current-metadata key is blank are skipped, but "row" keeps the
				// original index i. For example, rows 0 and 2 filled with row 1 blank save row
				// values 0 and 2, not 0 and 1.
				if (StringUtils.isNotBlank(curNumber)) {

					Map<String, Object> map = new HashMap();
					map.put(ROW, i);
					map.put(KEY_METADATA, model.getValue(KEY_METADATA, i));
					map.put(KEY_METADATAKEY, model.getValue(KEY_METADATAKEY, i));
					map.put(KEY_CURRENTMETADATA, model.getValue(KEY_CURRENTMETADATA, i));
					map.put(KEY_CURRENTMETADATAKEY, curNumber);
					Fields.add(map);
				}
			}
		}
		return Fields;
	}

}
