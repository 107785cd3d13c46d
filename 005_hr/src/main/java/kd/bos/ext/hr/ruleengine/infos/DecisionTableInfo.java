/*
 * A decision table as its head of columns and its list of rows, each row keyed by column; neither
 * part is created here, so both stay null until their setters run.
 */
package kd.bos.ext.hr.ruleengine.infos;

import java.util.List;

/** A decision table: its columns and its rows. */
public class DecisionTableInfo {

    private DecisionTableHeadInfo tableHead;

    private List<DecisionTableBodyInfo> tableBody;

    public DecisionTableHeadInfo getTableHead() {
        return tableHead;
    }

    public void setTableHead(DecisionTableHeadInfo tableHead) {
        this.tableHead = tableHead;
    }

    public List<DecisionTableBodyInfo> getTableBody() {
        return tableBody;
    }

    public void setTableBody(List<DecisionTableBodyInfo> tableBody) {
        this.tableBody = tableBody;
    }
}
