/*
 * Edits the parameter of a match-rule service configuration. It lists the host entity's entry and
 * sub-entry entities in the "entryfield" combo, restores the saved entry key and operation code,
 * and checks that both are filled. It saves them as a two-key JSON map. The combo is filled before
 * the saved values are set, and checkParameter and getParameter read the same two keys that
 * afterCreateNewData writes.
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.operation.AbstractOpBizRuleParameterEdit;

public class MatchRuleServiceCfgFormPlugin extends AbstractOpBizRuleParameterEdit {

	public String getParameter() {
		
		Object entryField = getModel().getValue("entryfield");
		Object operateKey = getModel().getValue("operatekey");
		// Values are stored exactly as getValue returns them, under the same names used when
		// restoring through getOriParameterValue.
		Map<String, Object> mapParam = new HashMap(2);
		mapParam.put("entryfield", entryField);
		mapParam.put("operatekey", operateKey);
		return SerializationUtils.toJsonString(mapParam);
	}
	
	@Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initFieldItem();
        // An empty string is the fallback when the saved parameter lacks the key, and
        // checkParameter later rejects such a blank value.
        this.getModel().setValue("entryfield", this.getOriParameterValue("entryfield", ""));
        this.getModel().setValue("operatekey", this.getOriParameterValue("operatekey", ""));
    }

	private void initFieldItem() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		JSONArray metaContext = (JSONArray) formShowParameter.getCustomParam("MetaContext");
		// Without "MetaContext" the combo gets no items, but afterCreateNewData still applies the
		// saved values afterward.
		if (null == metaContext)
			return;

		// The first object of the first array carries the host entity's number under "Key". It is
		// resolved to a metadata id, and then the full entity metadata is read.
		JSONObject metaData = metaContext.getJSONArray(0).getJSONObject(0);
        String currentNumber = metaData.getString("Key");
        String id = MetadataDao.getIdByNumber(currentNumber, MetaCategory.Entity);
        EntityMetadata meta = (EntityMetadata)MetadataDao.readMeta(id, MetaCategory.Entity);
        MainEntity mainEntity = meta.getRootEntity();
        List<EntityItem<?>> items = mainEntity.getItems();
        List<ComboItem> comboItems = new ArrayList<>();
        // Only direct items of the root entity are examined; EntryEntity and SubEntryEntity both
        // qualify. No item is preselected here, unlike the setItemData helpers of the other rule
        // plugins.
        for (EntityItem<?> item : items) {
        	if(item instanceof EntryEntity || item instanceof SubEntryEntity) {
        		
        		String key = item.getKey();
        	    LocaleString name = item.getName();
        	    ComboItem comboItem = new ComboItem();
        	    comboItem.setCaption(name);
        	    comboItem.setValue(key);
        	    comboItems.add(comboItem);
        	}
		 }
        ComboEdit entryField = (ComboEdit)this.getControl("entryfield");
        entryField.setComboItems(comboItems);
	}
	
	public boolean checkParameter() {
		
		// Checks stop at the first blank value, so the user sees one tip at a time, about the
		// entry key before the operation code. Each failing check returns false only after showing
		// its tip.
		if(StringUtils.isBlank(getModel().getValue("entryfield"))) {
			
			this.getView().showTipNotification(ResManager.loadKDString("请选择单据体标识。", "BOS-EXT-SCMC-E-711235", "bos-ext-scmc"));
			return false;
		}
		if(StringUtils.isBlank(getModel().getValue("operatekey"))) {
			
			this.getView().showTipNotification(ResManager.loadKDString("请录入操作代码。", "BOS-EXT-SCMC-E-045245", "bos-ext-scmc"));
			return false;
		}
		return true;
	}

}
