// Stand-in for the host platform: a column a base-data lookup shows (the field's key).
package kd.bos.entity.param;

public class ShowColumn {
    private String id;

    public ShowColumn(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
