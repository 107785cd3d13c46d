package kd.bos.ext.bd.metadata.edit;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.form.field.BasedataEdit;
import kd.bos.script.annotations.KSObject;

/**
 *<h3>利润中心</h3>
 */
@KSObject
@DataEntityTypeAttribute(
    name = "kd.bos.ext.bd.metadata.edit.ProfitCenterEdit"
)
public class ProfitCenterEdit extends BasedataEdit {
}
