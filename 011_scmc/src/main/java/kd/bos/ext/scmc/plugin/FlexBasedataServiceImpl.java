/*
 * Narrows the choices a flex-field F7 list offers to the auxiliary property values enabled for the
 * material in the current record. Before the F7 opens it reads the flex property's base property
 * to get the material and finds the auxiliary property whose flexfield matches the edit's alias.
 * It then collects the enabled value ids from bd_auxptyvalue and sets an id-in filter on the list.
 * Assistant-data edits also intersect those ids with the detail rows of the property's assistant
 * type, while basedata edits use them directly. An empty result shows a tip and cancels the F7.
 */
package kd.bos.ext.scmc.plugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.ext.scmc.SCMCLang;
import kd.bos.form.field.AssistantFlexEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.flex.AbstractFlexBasedataService;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 弹性域基础资料服务，按物料的辅助属性值过滤弹性域F7的可选范围
 */

public class FlexBasedataServiceImpl extends AbstractFlexBasedataService {

	/**
	 * 弹性域F7打开前，按物料启用的辅助属性值设置列表过滤条件。
	 *
	 * @param e F7窗口select事件
	 */
	public void beforeFlexItemF7(BeforeF7SelectEvent e) {
		super.beforeFlexItemF7(e);

		// 处理辅助资料类别的区域
		if (e.getSource() instanceof AssistantFlexEdit) {
			// Assistant-data edits are checked first; sources of neither type get only the base
			// handling.
			handleAssistantFlexEdit(e);
		} else if (e.getSource() instanceof BasedataEdit) { // 处理基础资料类别的区域
			handleBaseDataEditEvent(e);
		}

	}

	private void handleAssistantFlexEdit(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		// Drops the first two characters and everything from the first "__", so a property named
		// xyflex__item yields flex, the key of the FlexProp on the main entity; a name without
		// "__" after index 2 makes substring throw.
		String relKey = key.substring(2, key.indexOf("__"));
		AssistantFlexEdit assistantFlexEdit = (AssistantFlexEdit) e.getSource();

		String name = assistantFlexEdit.getView().getModel().getDataEntity(true).getDataEntityType().getName();
		MainEntityType entitytype = EntityMetadataCache.getDataEntityType(name);
		FlexProp flexProp = (FlexProp) entitytype.findProperty(relKey);
		String basePropertyKey = flexProp.getBasePropertyKey();
		// The flex property names the base property that holds the material; without a selected
		// material the F7 opens unfiltered.
		DynamicObject materialScmc = (DynamicObject) assistantFlexEdit.getView().getModel().getValue(basePropertyKey);

		if(materialScmc == null){
			return;
		}

		// 物料id
		Object materialmasterid = materialScmc.get("masterid");
		// masterid may hold the referenced object or a raw id; either way the filter below
		// compares by primary key.
		if (materialmasterid instanceof DynamicObject) {
			materialmasterid = ((DynamicObject) materialmasterid).getPkValue();
		}
		// 根据弹性域字段别名baseDataEditAliasName,从辅助属性维护表bd_auxproperty中获取辅助属性id
		String baseDataEditAliasName = assistantFlexEdit.getProperty().getAlias();
		// The auxiliary property is matched by the edit's alias against flexfield, and its id
		// together with the material id selects the value records.
		DynamicObject bd_auxproperty = BusinessDataServiceHelper.loadSingle("bd_auxproperty", "id",
				new QFilter("flexfield", "=", baseDataEditAliasName).toArray());

		QFilter filter = new QFilter("material", "=", materialmasterid);
		filter.and("auxpty", "=", bd_auxproperty.getPkValue());

		DynamicObject[] auxptyValues = BusinessDataServiceHelper.load("bd_auxptyvalue",
				"entryentity.auxptyvalueid,entryentity.isenable", filter.toArray());

		// When there are no value records for this material and property, the list is left
		// unfiltered rather than empty.
		if (auxptyValues == null || auxptyValues.length == 0) {
			return;
		}

		// Only entries flagged isenable contribute; the set drops ids repeated across records.
		Set<Long> auxptyFilterId = new HashSet<Long>();
		for (DynamicObject auxptyValue : auxptyValues) {
			// 返回的辅助属性
			DynamicObjectCollection auxptyValueEntrys = auxptyValue.getDynamicObjectCollection("entryentity");
			for (DynamicObject auxptyValueEntry : auxptyValueEntrys) {
				if (auxptyValueEntry.getBoolean("isenable")) {

					auxptyFilterId.add((Long) ((auxptyValueEntry).getLong("auxptyvalueid")));
				}
			}
		}
		ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();

		// 辅助资料类型id
		String groupId = ((AssistantProp) e.getProperty()).getAsstTypeId();

		QFilter qFilterAssistantDataDetail = new QFilter("group", "=", groupId);
		DynamicObject[] assistantDataDetail = BusinessDataServiceHelper.load("bos_assistantdata_detail", "id",
				qFilterAssistantDataDetail.toArray());

		Set<Long> assistantDataDetailPK = new HashSet<Long>(assistantDataDetail.length);
		for (DynamicObject dynamicObject : assistantDataDetail) {
			assistantDataDetailPK.add((Long) dynamicObject.getPkValue());
		}

		// Keeps ids that are both enabled values and details of this assistant type; for enabled
		// {1,2,3} and group details {2,3,4} the filter gets {2,3}.
		Set<Long> setFinalQFilter = new HashSet<Long>();
		setFinalQFilter.addAll(auxptyFilterId);
		setFinalQFilter.retainAll(assistantDataDetailPK);
		if (setFinalQFilter.isEmpty()) {
			assistantFlexEdit.getView().showTipNotification(SCMCLang.flexNotSet(listShowParameter.getCaption()));
			// The tip names the list by its caption; the filter is still assigned below even
			// though the F7 is cancelled.
			e.setCancel(true);
		}

		QFilter auxptyFilter = new QFilter("id", "in", setFinalQFilter);

		// 设置列表过滤条件
		listShowParameter.getListFilterParameter().setFilter(auxptyFilter);

	}

	/**
	 * 基础资料类别的处理方法
	 *
	 * @param e F7窗口select事件
	 */
	private void handleBaseDataEditEvent(BeforeF7SelectEvent e) {
		// Follows the same material and auxiliary-property lookup as the assistant-data path, but
		// filters on the enabled value ids directly with no group intersection, and names the list
		// by its bill form id in the tip.
		String key = e.getProperty().getName();
		String relKey = key.substring(2, key.indexOf("__"));
		BasedataEdit baseDataEdit = (BasedataEdit) e.getSource();

		String name = baseDataEdit.getView().getModel().getDataEntity(true).getDataEntityType().getName();
		MainEntityType entitytype = EntityMetadataCache.getDataEntityType(name);
		FlexProp flexProp = (FlexProp) entitytype.findProperty(relKey);
		String basePropertyKey = flexProp.getBasePropertyKey();
		DynamicObject materialScmc = (DynamicObject) baseDataEdit.getView().getModel().getValue(basePropertyKey);
		if(materialScmc == null){
			return;
		}

		// 物料id
		Object materialmasterid = materialScmc.get("masterid");
		if (materialmasterid instanceof DynamicObject) {
			materialmasterid = ((DynamicObject) materialmasterid).getPkValue();
		}

		// 根据弹性域字段别名baseDataEditAliasName,从辅助属性维护表bd_auxproperty中获取辅助属性id
		String baseDataEditAliasName = baseDataEdit.getProperty().getAlias();
		DynamicObject bd_auxproperty = BusinessDataServiceHelper.loadSingle("bd_auxproperty", "id",
				new QFilter("flexfield", "=", baseDataEditAliasName).toArray());

		QFilter filter = new QFilter("material", "=", materialmasterid);

		filter.and("auxpty", "=", bd_auxproperty.getPkValue());

		DynamicObject[] auxptyValues = BusinessDataServiceHelper.load("bd_auxptyvalue",
				"entryentity.auxptyvalueid,entryentity.isenable", filter.toArray());

		if (auxptyValues == null || auxptyValues.length == 0) {
			return;
		}

		Set<Long> auxptyFilterId = new HashSet<Long>();// 取集合
		for (DynamicObject auxptyValue : auxptyValues) {
			// 返回的辅助属性
			DynamicObjectCollection auxptyValueEntrys = auxptyValue.getDynamicObjectCollection("entryentity");
			for (DynamicObject auxptyValueEntry : auxptyValueEntrys) {
				if (auxptyValueEntry.getBoolean("isenable")) {

					auxptyFilterId.add(auxptyValueEntry.getLong("auxptyvalueid"));
				}
			}
		}
		ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
		// An empty enabled set cancels the F7 after the tip; as above, the empty id-in filter is
		// still set.
		if (auxptyFilterId.isEmpty()) {
			baseDataEdit.getView().showTipNotification(SCMCLang.flexNotSet(listShowParameter.getBillFormId()));
			e.setCancel(true);
		}
		QFilter auxptyFilter = new QFilter("id", "in", auxptyFilterId);

		// 设置列表过滤条件
		listShowParameter.getListFilterParameter().setFilter(auxptyFilter);
	}

}
