/*
 * Opens the supplier lookup list already scoped to an organization read from the bill. The org
 * field comes from the lookup property, or from the bill's main org when the property names none.
 * The selected org's primary key is passed to the list as a custom parameter.
 */
package kd.bos.ext.bd.metadata.edit;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkDeprecated;

@KSObject
@DataEntityTypeAttribute(
    name = "kd.bos.ext.bd.metadata.edit.SupplierEdit"
)
@SdkDeprecated
public class SupplierEdit extends BasedataEdit {

	@Override
	@KSMethod
	protected ListShowParameter createShowListForm(BasedataProp prop) {
		MainEntityType billEntityType = getModel().getDataEntityType();
        String controlOrgProp = prop.getOrgProp();
        String mainOrgProp = billEntityType.getMainOrg();
        // If both the field's org property and the bill's main org are blank, no org is read.
        if (StringUtils.isBlank(controlOrgProp)) {
        	controlOrgProp = mainOrgProp;
        }
        String orgID = null;
        if(StringUtils.isNotBlank(controlOrgProp)) {
        	 DynamicObject mainOrgObj = (DynamicObject)getModel().getValue(controlOrgProp);
        	 if (mainOrgObj != null && mainOrgObj.getPkValue() != null) {
        		 orgID = mainOrgObj.getPkValue().toString();
        	 }
        }
        
        // The org is read first so the parameter is added only when an org with a primary key is
        // selected; otherwise the list opens without it.
        ListShowParameter createShowListForm = super.createShowListForm(prop);
        if (StringUtils.isNotBlank(orgID)) {
        	//useOrg为框架处理所用的key的名称
           createShowListForm.setCustomParam("useOrg", orgID);
        }
        return createShowListForm;
	}
	
}
