/*
 * Product line lookup editor that refuses to open without a base entity, opens its list in
 * single-select mode and holds a QuickAddNew flag as a metadata property.
 */
package kd.bos.ext.bd.metadata.edit;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.DefaultValueAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.script.annotations.KSObject;

@KSObject
@DataEntityTypeAttribute(name = "kd.bos.ext.bd.metadata.edit.ProductLineEdit")
public class ProductLineEdit extends BasedataEdit {

    /**
     * Saved as the QuickAddNew metadata property, which defaults to false.
     */
    private boolean quickAddNew = false;

    @SimplePropertyAttribute(name = "QuickAddNew")
    @DefaultValueAttribute("false")
    public boolean isQuickAddNew() {
        return this.quickAddNew;
    }

    public void setQuickAddNew(boolean quickAddNew) {
        this.quickAddNew = quickAddNew;
    }

    @Override
    protected ListShowParameter createShowListForm(BasedataProp prop) {
        // With no base entity configured, the item type name is shown as a message. Null is
        // returned instead of a list parameter, so no list opens.
        if (StringUtils.isBlank(this.getBaseEntityId())) {
            this.getView().showMessage(this.getItemTypeName());
            return null;
        }
        ListShowParameter showParameter = super.createShowListForm(prop);
        showParameter.setMultiSelect(false);
        return showParameter;
    }

}
