/*
 * Declares a scriptable text field editor that adds nothing to TextEdit except its registered
 * metadata type name.
 */
package kd.bos.ext.bd.metadata.edit;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.form.field.TextEdit;
import kd.bos.script.annotations.KSObject;

@KSObject
@DataEntityTypeAttribute(
    name = "kd.bos.ext.bd.metadata.edit.BizUniqueCodeEdit"
)
public class BizUniqueCodeEdit extends TextEdit {
}
