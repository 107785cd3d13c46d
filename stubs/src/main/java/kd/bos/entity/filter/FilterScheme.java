// Stand-in for the host platform: a saved list filter scheme (form, scheme name and id).
package kd.bos.entity.filter;

public class FilterScheme {

    private String formId;
    private String entityId;
    private String name;
    private String id;

    public FilterScheme(String formId, String entityId, String name, String id) {
        this.formId = formId;
        this.entityId = entityId;
        this.name = name;
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
