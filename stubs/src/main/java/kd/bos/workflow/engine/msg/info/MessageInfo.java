// Stand-in for the host platform: a message for the message center (JSON bean).
package kd.bos.workflow.engine.msg.info;

import java.util.List;

public class MessageInfo {
    private String title, content, tag, type, entityNumber, operation, contentUrl, notifyType;
    private Long bizDataId, id, senderId;
    private String pubaccNumber;
    private kd.bos.dataentity.entity.ILocaleString messageTag;
    private String senderName;
    private List<Long> userIds;
    private java.util.Map<String, Object> params;

    public java.util.Map<String, Object> getParams() { return params; }
    public void setParams(java.util.Map<String, Object> params) { this.params = params; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getTag() { return tag; }
    public void setTag(String tag) { this.tag = tag; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public String getOperation() { return operation; }
    public void setOperation(String operation) { this.operation = operation; }
    public Long getBizDataId() { return bizDataId; }
    public void setBizDataId(Long bizDataId) { this.bizDataId = bizDataId; }
    public String getContentUrl() { return contentUrl; }
    public void setContentUrl(String contentUrl) { this.contentUrl = contentUrl; }
    public String getNotifyType() { return notifyType; }
    public void setNotifyType(String notifyType) { this.notifyType = notifyType; }
    public List<Long> getUserIds() { return userIds; }
    public void setUserIds(List<Long> userIds) { this.userIds = userIds; }
    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getSenderId() { return senderId; }
    public void setSenderId(Long senderId) { this.senderId = senderId; }
    public String getPubaccNumber() { return pubaccNumber; }
    public void setPubaccNumber(String pubaccNumber) { this.pubaccNumber = pubaccNumber; }
    public kd.bos.dataentity.entity.ILocaleString getMessageTag() { return messageTag; }
    public void setMessageTag(kd.bos.dataentity.entity.ILocaleString messageTag) { this.messageTag = messageTag; }
    public String getSenderName() { return senderName; }
    public void setSenderName(String senderName) { this.senderName = senderName; }
}
