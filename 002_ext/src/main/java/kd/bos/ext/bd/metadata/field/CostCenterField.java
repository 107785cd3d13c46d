/*
 * Base data field whose entity id falls back to MasterCostCenterEntityId when none is configured.
 * getBaseEntityId feeds createServerEditor, which picks the dedicated editor only for that master
 * id. createEditor adds the quick-add flag to the client editor map, and createDynamicProperty
 * supplies a CostCenterProp.
 */
package kd.bos.ext.bd.metadata.field;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.RefProp;
import kd.bos.ext.bd.entity.property.CostCenterProp;
import kd.bos.ext.bd.metadata.edit.CostCenterEdit;
import kd.bos.form.field.BizBasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.script.annotations.KSMethod;

public class CostCenterField extends BasedataField {
	private static final long serialVersionUID = -4052274294538038314L;
	public static final String MasterCostCenterEntityId = "06YD0X4T0PG=";
	/** 是否支持快速新增 **/
	private Boolean isQuickAddNew = false;

	@KSMethod
	@SimplePropertyAttribute(name = "isQuickAddNewField")
	public Boolean getQuickAddNew() {
		return isQuickAddNew;
	}

	public void setQuickAddNew(Boolean quickAddNew) {
		isQuickAddNew = quickAddNew;
	}

	/**
	 * Goes through getBaseEntityId, so a blank configured id resolves to the master id and also
	 * yields CostCenterEdit; any other id, for example another entity's number, gets
	 * BizBasedataEdit.
	 */
	protected FieldEdit createServerEditor() {
		if (StringUtils.equals(MasterCostCenterEntityId, this.getBaseEntityId()))
			return new CostCenterEdit();
		else
			return new BizBasedataEdit();
	}

	@Override
	public Map<String, Object> createEditor() {
		Map<String, Object> ctlRet = super.createEditor();
		// Quick-add setting sent under key qan: false by default, or null if setQuickAddNew was
		// given null.
		ctlRet.put("qan", isQuickAddNew);
		return ctlRet;
	}


	
	@Override
    protected CostCenterProp createDynamicProperty() {
        return new CostCenterProp();
    }
	
	/**
	 * isNotBlank treats null, empty and whitespace-only ids alike, so a stored " " returns
	 * MasterCostCenterEntityId.
	 */
	@SimplePropertyAttribute
	@Override
	public String getBaseEntityId() {
		String baseEntityId = super.getBaseEntityId();
		if(StringUtils.isNotBlank(baseEntityId)) {
			return baseEntityId;
		}
		return MasterCostCenterEntityId;
	}

	/**
	 * Returns the very list object the superclass produced.
	 */
	@Override
    @CollectionPropertyAttribute(collectionItemPropertyType = RefProp.class)
    public List<RefProp> getRefProps() {
        List<RefProp> refProps = super.getRefProps();
        Set<String> props = Sets.newHashSetWithExpectedSize(refProps.size());
        for (RefProp refProp : refProps) {
            props.add(refProp.getName());
        }
        return refProps;
    }

}
