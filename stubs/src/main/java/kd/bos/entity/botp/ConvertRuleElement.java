// Stand-in for the host platform: a conversion rule as the scenario's conversion step gives it (id, auto-save, group and field-map policies).
package kd.bos.entity.botp;

public class ConvertRuleElement {
    private String id;
    private boolean autoSave;
    private final GroupByPolicy groupByPolicy = new GroupByPolicy();
    private final FieldMapPolicy fieldMapPolicy = new FieldMapPolicy();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isAutoSave() {
        return autoSave;
    }

    public void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    public GroupByPolicy getGroupByPolicy() {
        return groupByPolicy;
    }

    public FieldMapPolicy getFieldMapPolicy() {
        return fieldMapPolicy;
    }
}
