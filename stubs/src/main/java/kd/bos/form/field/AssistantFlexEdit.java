// Stand-in for the host platform: the edit of an assistant-data item of a flex field.
package kd.bos.form.field;

public class AssistantFlexEdit extends BasedataEdit {
}
