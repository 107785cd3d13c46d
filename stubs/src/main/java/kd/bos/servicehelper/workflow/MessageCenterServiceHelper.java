// Stand-in for the host platform: the message center; a sent message is journaled and gets the next id.
package kd.bos.servicehelper.workflow;

import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;

import kd.bos.standin.Journal;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    private static final AtomicLong SEQ = new AtomicLong();

    /** The scenario's "messages" {"<id>": {message bean}} asked for, under "messageInfos"; none found gives an empty map. */
    public static java.util.Map<String, Object> getMessageById(java.util.List<Long> ids) {
        java.util.List<MessageInfo> found = new java.util.ArrayList<>();
        for (Long id : ids) {
            com.alibaba.fastjson.JSONObject m = kd.bos.standin.Scenario.section("messages").getJSONObject(String.valueOf(id));
            if (m != null) {
                found.add(m.toJavaObject(MessageInfo.class));
            }
        }
        java.util.Map<String, Object> out = new java.util.HashMap<>();
        if (!found.isEmpty()) {
            out.put("messageInfos", found);
        }
        return out;
    }

    public static void setMsgReadState(Long messageId, java.util.List<Long> userIds) {
        Journal.add("message center", "read " + messageId + " by " + userIds);
    }

    public static long sendMessage(MessageInfo message) {
        Journal.add("message center", JSON.toJSONString(message));
        return SEQ.incrementAndGet();
    }

    /** Sends each message (journaled) and answers as the message center does: success, description, data.successMsgIds. */
    public static java.util.Map<String, Object> batchSendMessages(java.util.List<MessageInfo> messages) {
        java.util.List<Long> ids = new java.util.ArrayList<>();
        for (MessageInfo message : messages) {
            ids.add(sendMessage(message));
        }
        java.util.Map<String, Object> data = new java.util.HashMap<>();
        data.put("successMsgIds", ids);
        java.util.Map<String, Object> result = new java.util.HashMap<>();
        result.put("success", true);
        result.put("description", "");
        result.put("data", data);
        return result;
    }
}
