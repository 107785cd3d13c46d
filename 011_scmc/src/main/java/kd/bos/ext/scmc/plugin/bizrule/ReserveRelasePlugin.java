/*
 * Edits the parameter of a stock-reservation release rule. initParamItem groups the host form's
 * field descriptions by type into one combo per ReservationEnum field and preselects each combo's
 * first option. afterCreateNewData then overwrites those defaults with saved values. getParameter
 * writes one entry per ReservationEnum field plus the release type and release combination, using
 * the same keys the restore path reads.
 */
package kd.bos.ext.scmc.plugin.bizrule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.ext.scmc.paramentity.bizrule.reserve.consts.ReservationEnum;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.entity.operation.AbstractOpBizRuleParameterEdit;

/**
 * 库存预占释放参数维护
 */
public class ReserveRelasePlugin extends AbstractOpBizRuleParameterEdit {
	//库存预占释放方式
	public static final String KEY_REALSETYPE = "realsetype";
	//库存预占释放参数组合
	public static final String REALSEDIC = "realsedic";

	@Override
	public void afterCreateNewData(EventObject e) {
		Object ob = getOriParameter();
		// Combos are built before restoring so that saved values replace the first-option defaults
		// rather than the reverse.
		initParamItem();
		if (!ObjectUtils.isEmpty(ob)) {
			String json = SerializationUtils.toJsonString(ob);
			Map<String, Object> mapParam = new HashMap<>();
			// The saved object is turned into a plain map by serializing it and reading it back as
			// JSON.
			mapParam = SerializationUtils.fromJsonString(json, Map.class);
			// 初始化数据
		    ReservationEnum[] reservationEnum = ReservationEnum.values();
			for(ReservationEnum item : reservationEnum) {
				// Every enum field is set from the map, including keys absent from it. For an
				// absent key, null is passed to setValue in place of the combo's default.
				getModel().setValue(item.getFiled(),mapParam.get(item.getFiled()));
			}

			// Release type and combination are not enum fields, so both the restore and save paths
			// handle them separately.
			getModel().setValue(KEY_REALSETYPE, mapParam.get(KEY_REALSETYPE));
			getModel().setValue(REALSEDIC, mapParam.get(REALSEDIC));
		}
	}

	/**
	 * 获取参数
	 *
	 */
	public String getParameter() {
		Map<String,Object> paramMap = new HashMap<>(16);
	    ReservationEnum [] reservationEnum = ReservationEnum.values();
	    for (ReservationEnum item: reservationEnum) {
			paramMap.put(item.getFiled(),getModel().getValue(item.getFiled()));
		}
		paramMap.put(KEY_REALSETYPE,getModel().getValue(KEY_REALSETYPE));
		paramMap.put(REALSEDIC,getModel().getValue(REALSEDIC));
		return SerializationUtils.toJsonString(paramMap);
	}


	private void initParamItem() {

		List<List<Map<String, Object>>> formContext = getFormContext();
		// A type's list is put into keyComboItem each time a matching field appears; later puts
		// store the same list again. Enum fields whose type never appears stay out of the map, so
		// their combos are left alone.
		Map<String,List<ComboItem>> keyComboItem = new HashMap<>();
		List<ComboItem> entryItems = new ArrayList<>();
		List<ComboItem> materialItems = new ArrayList<>();
		List<ComboItem> warehouseItems = new ArrayList<>();
		List<ComboItem> locationItems = new ArrayList<>();
		List<ComboItem> auxptyItems = new ArrayList<>();
		List<ComboItem> orgItems = new ArrayList<>();
		List<ComboItem> lotItems = new ArrayList<>();
		List<ComboItem> baseunitItems = new ArrayList<>();
		List<ComboItem> baseQtyItems = new ArrayList<>();
		//先赋值，最后再遍历做参数的赋值
		for (Map<String, Object> field : formContext.get(0)) {
			String fieldType = field.get("_Type_").toString();
			switch (fieldType) {
				case "EntryEntity":
					entryItems.add(new ComboItem(new LocaleString(field.get("Name").toString()),
							field.get("Key").toString()));
					keyComboItem.put(ReservationEnum.KEY_ENTRYFILED.getFiled(),entryItems);
					break;
				case "MaterielField":
					materialItems.add(new ComboItem(new LocaleString(field.get("Name").toString()),
							field.get("Key").toString()));
					keyComboItem.put(ReservationEnum.KEY_MATERIAL.getFiled(),materialItems);
					break;
				case "BasedataField":
					// Each BasedataField is added to three lists. The warehouse, location and lot
					// combos therefore offer identical choices, and all three default to the first
					// base-data field found.
					warehouseItems.add(new ComboItem(new LocaleString(field.get("Name").toString()),
							field.get("Key").toString()));
					keyComboItem.put(ReservationEnum.KEY_WAREHOUSE.getFiled(),warehouseItems);
					locationItems.add(new ComboItem(new LocaleString(field.get("Name").toString()),
							field.get("Key").toString()));
					keyComboItem.put(ReservationEnum.KEY_LOCATION.getFiled(),locationItems);
					lotItems.add(new ComboItem(new LocaleString(field.get("Name").toString()),
							field.get("Key").toString()));
					keyComboItem.put(ReservationEnum.KEY_LOT.getFiled(),lotItems);
					break;
				case "OrgField":
					orgItems.add(new ComboItem(new LocaleString(field.get("Name").toString()),
							field.get("Key").toString()));
					keyComboItem.put(ReservationEnum.KEY_ORG.getFiled(),orgItems);
					break;
				case "UnitField":
					baseunitItems.add(new ComboItem(new LocaleString(field.get("Name").toString()),
							field.get("Key").toString()));
					keyComboItem.put(ReservationEnum.KEY_BASEUNIT.getFiled(),baseunitItems);
					break;
				case "QtyField":
					baseQtyItems.add(new ComboItem(new LocaleString(field.get("Name").toString()),
							field.get("Key").toString()));
					keyComboItem.put(ReservationEnum.KEY_BASEQTY.getFiled(),baseQtyItems);
					break;
				case "FlexField":
					auxptyItems.add(new ComboItem(new LocaleString(field.get("Name").toString()),
							field.get("Key").toString()));
					keyComboItem.put(ReservationEnum.KEY_AUTQYT.getFiled(),auxptyItems);
					break;
			}
		}
		// Each combo is set independently, so the map's iteration order has no effect.
		for(Map.Entry<String,List<ComboItem>> item : keyComboItem.entrySet()) {
			setItemData(item.getKey(),item.getValue());
		}


	}

	private void setItemData(String key, List<ComboItem> ParamItems) {
		// An empty list leaves the control untouched; otherwise the first item is preselected.
		if (ParamItems.size() > 0) {
			ComboEdit combo = (ComboEdit) this.getControl(key);
			combo.setComboItems(ParamItems);
			this.getModel().setValue(key, ParamItems.get(0).getValue());
		}
	}

}
