package kd.bos.ext.bd.metadata.edit;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.form.field.BasedataEdit;
import kd.bos.script.annotations.KSObject;

/**
 *<h3>成本中心</h3>
 */
@KSObject
@DataEntityTypeAttribute(
    name = "kd.bos.ext.bd.metadata.edit.CostCenterEdit"
)
public class CostCenterEdit extends BasedataEdit {
}
