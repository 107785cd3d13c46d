// Stand-in for the host platform: one advanced app scheme (its number).
package kd.bos.workflow.bpmn.model;

public class AdvAppScheme {
    private String schemeNumber;

    public String getSchemeNumber() { return schemeNumber; }
    public void setSchemeNumber(String schemeNumber) { this.schemeNumber = schemeNumber; }
}
