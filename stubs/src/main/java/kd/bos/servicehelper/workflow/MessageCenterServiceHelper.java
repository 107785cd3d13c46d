// Stand-in for the host platform: the message center; a sent message is journaled and gets the next id.
package kd.bos.servicehelper.workflow;

import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;

import kd.bos.standin.Journal;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    private static final AtomicLong SEQ = new AtomicLong();

    public static long sendMessage(MessageInfo message) {
        Journal.add("message center", JSON.toJSONString(message));
        return SEQ.incrementAndGet();
    }
}
