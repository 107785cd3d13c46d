/*
 * Base data field fixed to the REQUIRE_TYPE_ENTITY_ID entity: getBaseEntityId ignores any
 * configured id, the server editor is RequireTypeEdit for every instance, and the runtime property
 * is a RequireTypeProp.
 */
package kd.bos.ext.bd.metadata.field;

import java.util.Map;

import kd.bos.entity.property.BasedataProp;
import kd.bos.ext.bd.entity.property.RequireTypeProp;
import kd.bos.ext.bd.metadata.edit.RequireTypeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.businessfield.BasedataField;

/**
 * 需求类型
 *
 */
public class RequireTypeField extends BasedataField {
	
	private static final long serialVersionUID = 4166812022884710507L;
	public static final String REQUIRE_TYPE_ENTITY_ID = "4GABCP7W+LA+";
	

	protected FieldEdit createServerEditor() {
		return new RequireTypeEdit();
	}
	

	@Override
	public Map<String, Object> createEditor() {
		Map<String, Object> ctlRet = super.createEditor();
		// Quick add is hardcoded to false under key qan, as this type has no quick-add setting of
		// its own.
		ctlRet.put("qan", false);
		return ctlRet;
	}


	
	@Override
    protected BasedataProp createDynamicProperty() {
        return new RequireTypeProp();
    }
	
	@Override
	public String getBaseEntityId() {
		return REQUIRE_TYPE_ENTITY_ID;
	}

}
