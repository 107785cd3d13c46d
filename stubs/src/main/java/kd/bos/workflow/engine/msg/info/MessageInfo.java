// Stand-in for the host platform: a message for the message centre.
package kd.bos.workflow.engine.msg.info;

import java.util.List;

public class MessageInfo {
    private String type, title, content, senderName, entityNumber, operation, tag;
    private List<Long> userIds;
    private Long bizDataId;

    public void setType(String type) { this.type = type; }
    public void setTitle(String title) { this.title = title; }
    public void setContent(String content) { this.content = content; }
    public void setUserIds(List<Long> userIds) { this.userIds = userIds; }
    public void setSenderName(String senderName) { this.senderName = senderName; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public void setOperation(String operation) { this.operation = operation; }
    public void setBizDataId(Long bizDataId) { this.bizDataId = bizDataId; }
    public void setTag(String tag) { this.tag = tag; }

    @Override
    public String toString() {
        return type + " to " + userIds + " from " + senderName + " [" + entityNumber + "." + operation + " " + bizDataId
                + " " + tag + "] " + title + " | " + content;
    }
}
