// Stand-in for the host platform: the business base-data field's edit.
package kd.bos.form.field;

public class BizBasedataEdit extends BasedataEdit {
}
