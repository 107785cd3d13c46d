package kd.bos.ext.tmc.model.fbd;

import java.util.List;

/**
 * What the attachment panel keeps in its page cache: the panel record, the matched setting and the attachment type items.
 */
public class AttachTypePanelCache {
    private Object id;
    private String billNo;
    private AttachTypeSetting setting;
    private List<AttachTypeItem> itemList;


    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public AttachTypeSetting getSetting() {
        return setting;
    }

    public void setSetting(AttachTypeSetting setting) {
        this.setting = setting;
    }

    public List<AttachTypeItem> getItemList() {
        return itemList;
    }

    public void setItemList(List<AttachTypeItem> itemList) {
        this.itemList = itemList;
    }

}
