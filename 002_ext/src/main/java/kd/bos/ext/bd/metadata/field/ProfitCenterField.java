/*
 * Base data field whose entity id falls back to MasterProfitCenterEntityId when the stored id is
 * blank. That resolved id drives createServerEditor, which returns ProfitCenterEdit for the master
 * id and BizBasedataEdit for any other. createEditor publishes the quick-add flag to the client,
 * and createDynamicProperty creates a ProfitCenterProp.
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
import kd.bos.ext.bd.entity.property.ProfitCenterProp;
import kd.bos.ext.bd.metadata.edit.ProfitCenterEdit;
import kd.bos.form.field.BizBasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.script.annotations.KSMethod;

public class ProfitCenterField extends BasedataField {
	private static final long serialVersionUID = 4052274202506301801L;
	public static final String MasterProfitCenterEntityId = "50UWN1+STJH7";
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
	 * Leaving the base entity blank selects ProfitCenterEdit, because getBaseEntityId turns blank
	 * into the master id.
	 */
	protected FieldEdit createServerEditor() {
		if (StringUtils.equals(MasterProfitCenterEntityId, this.getBaseEntityId()))
			return new ProfitCenterEdit();
		else
			return new BizBasedataEdit();
	}

	@Override
	public Map<String, Object> createEditor() {
		Map<String, Object> ctlRet = super.createEditor();
		// Client editor map receives the quick-add flag under key qan.
		ctlRet.put("qan", isQuickAddNew);
		return ctlRet;
	}

	@Override
    protected ProfitCenterProp createDynamicProperty() {
        return new ProfitCenterProp();
    }
	
	/**
	 * Null, empty and whitespace ids all return MasterProfitCenterEntityId; e.g. "  " behaves like
	 * no id.
	 */
	@Override
	@SimplePropertyAttribute
	public String getBaseEntityId() {
		String baseEntityId = super.getBaseEntityId();
		if(StringUtils.isNotBlank(baseEntityId)) {
			return baseEntityId;
		}
		return MasterProfitCenterEntityId;
	}

	
	/**
	 * Result is the superclass list object itself.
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
