/*
 * Starts with an empty list that callers add to through the getter; setRosterList replaces that
 * list as given.
 */
package kd.bos.ext.hr.ruleengine.infos;

import java.util.ArrayList;
import java.util.List;

/** The conditions of a special list. */
public class RuleRosterConditionInfo {

    private List<RosterInfo> rosterList = new ArrayList<>();

    public List<RosterInfo> getRosterList() {
        return rosterList;
    }

    public void setRosterList(List<RosterInfo> rosterList) {
        this.rosterList = rosterList;
    }
}
