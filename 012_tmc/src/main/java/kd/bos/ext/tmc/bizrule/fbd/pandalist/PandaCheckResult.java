/*
 * Mutable holder for one scheme's match against a bill. The constructor sets whiteList and
 * orgMatch; every other field is filled through setters. compareTo orders results by orgMatch
 * ascending with null last, then by matchType, so sorting puts the closest match first.
 */
package kd.bos.ext.tmc.bizrule.fbd.pandalist;

/**
 * How one black or white list scheme matched a bill, and whether it warns.
 */
public class PandaCheckResult implements Comparable<PandaCheckResult> {
    private Boolean whiteList;
    /**
     * A null orgMatch sorts after every value.
     */
    private Integer orgMatch;
    /**
     * An int that stays 0 until set, so a result whose matchType was never set sorts first among
     * results with equal orgMatch.
     */
    private int matchType;
    /**
     * Boxed flags stay null until set. Their getters can then return null, and unboxing such a
     * value throws a NullPointerException.
     */
    private Boolean match;
    private Boolean control;
    private String pandaNumber;
    private String schemaName;
    private String billMatchIdField;
    private String billNotifyField;
    private String matchTip;
    private String warningMsg;

    public PandaCheckResult(Boolean whiteList, Integer orgMatch) {
        this.whiteList = whiteList;
        this.orgMatch = orgMatch;
    }

    public Boolean getWhiteList() {
        return whiteList;
    }

    public void setWhiteList(Boolean whiteList) {
        this.whiteList = whiteList;
    }

    public Integer getOrgMatch() {
        return orgMatch;
    }

    public void setOrgMatch(Integer orgMatch) {
        this.orgMatch = orgMatch;
    }

    public int getMatchType() {
        return matchType;
    }

    public void setMatchType(int matchType) {
        this.matchType = matchType;
    }

    public Boolean getMatch() {
        return match;
    }

    public void setMatch(Boolean match) {
        this.match = match;
    }

    public Boolean getControl() {
        return control;
    }

    public void setControl(Boolean control) {
        this.control = control;
    }

    public String getPandaNumber() {
        return pandaNumber;
    }

    public void setPandaNumber(String pandaNumber) {
        this.pandaNumber = pandaNumber;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getBillMatchIdField() {
        return billMatchIdField;
    }

    public void setBillMatchIdField(String billMatchIdField) {
        this.billMatchIdField = billMatchIdField;
    }

    public String getBillNotifyField() {
        return billNotifyField;
    }

    public void setBillNotifyField(String billNotifyField) {
        this.billNotifyField = billNotifyField;
    }

    public String getMatchTip() {
        return matchTip;
    }

    public void setMatchTip(String matchTip) {
        this.matchTip = matchTip;
    }

    public String getWarningMsg() {
        return warningMsg;
    }

    public void setWarningMsg(String warningMsg) {
        this.warningMsg = warningMsg;
    }

    /** The closer match first: a list of the bill's own org before others, then the lower match type (exact on number first). */
    @Override
    public int compareTo(PandaCheckResult other) {
        // Null counts as Integer.MAX_VALUE. For orgMatch 0 against null, this gives compare(0,
        // MAX_VALUE) < 0, so 0 comes first. Integer.compare avoids the overflow a subtraction
        // would risk. A real MAX_VALUE ties with null and falls through to matchType.
        int byOrg = Integer.compare(orgMatch == null ? Integer.MAX_VALUE : orgMatch, other.orgMatch == null ? Integer.MAX_VALUE : other.orgMatch);
        return byOrg != 0 ? byOrg : Integer.compare(matchType, other.matchType);
    }
}
