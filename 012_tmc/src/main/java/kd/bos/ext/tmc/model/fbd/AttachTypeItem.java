/*
 * Holds one attachment type as a plain bean: the setting entry id, its name and info text, whether
 * an upload is required, its condition and operation node texts, a sort number and the ids of its
 * files. Every field is read and written through its getter and setter with no checks. Only
 * addFileId does more, creating the file list on first use.
 */
package kd.bos.ext.tmc.model.fbd;

import java.util.ArrayList;
import java.util.List;

/**
 * One attachment type of the panel: its setting entry, whether it must be uploaded, when, its order and its files.
 */
public class AttachTypeItem {
    private Long attItemId;
    private String attachName;
    private String attachInfo;
    private boolean mustUpload;
    private String atCondition;
    private String atOperateNode;
    /**
     * A primitive long, so an item that is never given a sequence reads 0.
     */
    private long seq;
    private List<Object> fileIdList;


    public Long getAttItemId() {
        return attItemId;
    }

    public void setAttItemId(Long attItemId) {
        this.attItemId = attItemId;
    }

    public String getAttachName() {
        return attachName;
    }

    public void setAttachName(String attachName) {
        this.attachName = attachName;
    }

    public String getAttachInfo() {
        return attachInfo;
    }

    public void setAttachInfo(String attachInfo) {
        this.attachInfo = attachInfo;
    }

    public boolean isMustUpload() {
        return mustUpload;
    }

    public void setMustUpload(boolean mustUpload) {
        this.mustUpload = mustUpload;
    }

    public String getAtCondition() {
        return atCondition;
    }

    public void setAtCondition(String atCondition) {
        this.atCondition = atCondition;
    }

    public String getAtOperateNode() {
        return atOperateNode;
    }

    public void setAtOperateNode(String atOperateNode) {
        this.atOperateNode = atOperateNode;
    }

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    public List<Object> getFileIdList() {
        return fileIdList;
    }

    public void setFileIdList(List<Object> fileIdList) {
        this.fileIdList = fileIdList;
    }

    /** Adds a file to this type's files. */
    public void addFileId(Object fileId) {
        // The list starts null, so the first addFileId creates a mutable ArrayList. A list passed
        // in through setFileIdList is appended to as it is, so it must accept add.
        if (fileIdList == null) {
            fileIdList = new ArrayList<>();
        }
        fileIdList.add(fileId);
    }
}
