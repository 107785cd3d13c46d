/*
 * Carries the identity and scope of one matched attachment type setting: its id, number, name, the
 * bill entity it applies to and its condition text. Each is read and written through a plain
 * getter and setter.
 */
package kd.bos.ext.tmc.model.fbd;

/**
 * The attachment type setting (fbd_attachmenttype) a bill matched, kept in the panel's page cache.
 */
public class AttachTypeSetting {
    /**
     * Typed as Object, so the id keeps whatever key type the caller sets.
     */
    private Object id;
    private String number;
    private String name;
    private String billEntity;
    private String condition;


    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBillEntity() {
        return billEntity;
    }

    public void setBillEntity(String billEntity) {
        this.billEntity = billEntity;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

}
