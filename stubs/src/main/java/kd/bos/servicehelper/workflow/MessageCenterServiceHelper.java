// Stand-in for the host platform: the message centre; a message sent is journaled.
package kd.bos.servicehelper.workflow;

import kd.bos.standin.Journal;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    public static Long sendMessage(MessageInfo message) {
        Journal.add("message", message.toString());
        return null;
    }
}
