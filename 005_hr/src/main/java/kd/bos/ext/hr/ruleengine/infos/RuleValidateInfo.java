/*
 * Gathers messages in a final list that is only added to; the getter hands out that same list, so
 * callers can change it too.
 */
package kd.bos.ext.hr.ruleengine.infos;

import java.util.ArrayList;
import java.util.List;

/** The messages of a validation; none means valid. */
public class RuleValidateInfo {

    private final List<String> msgList = new ArrayList<>();

    public void addMsg(String msg) {
        msgList.add(msg);
    }

    public void addMsgs(List<String> msgs) {
        msgList.addAll(msgs);
    }

    public List<String> getMsgList() {
        return msgList;
    }
}
