/*
 * Immutable: the constructor fixes all three values and there are no setters, so changing an entry
 * means building a new object.
 */
package kd.bos.ext.fi.ai.v2.fah.dto;

/**
 * 单据接入注册的关键字段分录
 */
public class FahRegBillEntryDTO {

    private final String srcBillStatusVal;
    private final String srcBillDateFieldNum;
    private final String evtStatusFieldNum;

    /**
     * Nulls are stored as given; nothing is checked.
     */
    public FahRegBillEntryDTO(String srcBillStatusVal, String srcBillDateFieldNum, String evtStatusFieldNum) {
        this.srcBillStatusVal = srcBillStatusVal;
        this.srcBillDateFieldNum = srcBillDateFieldNum;
        this.evtStatusFieldNum = evtStatusFieldNum;
    }

    public String getSrcBillStatusVal() {
        return srcBillStatusVal;
    }

    public String getSrcBillDateFieldNum() {
        return srcBillDateFieldNum;
    }

    public String getEvtStatusFieldNum() {
        return evtStatusFieldNum;
    }
}
