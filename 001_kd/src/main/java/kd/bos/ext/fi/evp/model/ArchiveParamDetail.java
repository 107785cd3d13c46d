/*
 * Plain data holder for one archive entry, carrying bill and voucher identifiers, number and date
 * strings, and file and XBRL locations through getter and setter pairs. Each field starts null and
 * changes only through its setter; no value is checked or converted here.
 */
package kd.bos.ext.fi.evp.model;

public class ArchiveParamDetail {
    private Long id;
    /**
     * billid and voucherid are typed Object, so callers may store whichever id type they hold and
     * readers must cast.
     */
    private Object billid;
    private Object voucherid;
    private String voucherno;
    /**
     * Dates are kept as strings, with no format enforced here.
     */
    private String bookdate;
    private String billno;
    private String fileurl;
    private String xbrlurl;
    private String billdate;
    /**
     * sourceXbrl has accessors like the others but is left out of toString.
     */
    private String sourceXbrl;

    public ArchiveParamDetail() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Object getBillid() {
        return this.billid;
    }

    public void setBillid(Object billid) {
        this.billid = billid;
    }

    public String getBillno() {
        return this.billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public String getFileurl() {
        return this.fileurl;
    }

    public void setFileurl(String fileurl) {
        this.fileurl = fileurl;
    }

    public String getXbrlurl() {
        return this.xbrlurl;
    }

    public void setXbrlurl(String xbrlurl) {
        this.xbrlurl = xbrlurl;
    }

    public String getBilldate() {
        return this.billdate;
    }

    public void setBilldate(String billdate) {
        this.billdate = billdate;
    }

    public Object getVoucherid() {
        return this.voucherid;
    }

    public void setVoucherid(Object voucherid) {
        this.voucherid = voucherid;
    }

    public String getBookdate() {
        return this.bookdate;
    }

    public void setBookdate(String bookdate) {
        this.bookdate = bookdate;
    }

    public String getVoucherno() {
        return this.voucherno;
    }

    public void setVoucherno(String voucherno) {
        this.voucherno = voucherno;
    }

    public String getSourceXbrl() {
        return this.sourceXbrl;
    }

    public void setSourceXbrl(String sourceXbrl) {
        this.sourceXbrl = sourceXbrl;
    }

    /**
     * Concatenation prints unset fields as the word null, so the output shows which fields were
     * never set.
     */
    public String toString() {
        return "ArchiveParamDetail [id=" + this.id + ", billid=" + this.billid + ", voucherid=" + this.voucherid
                + ", voucherno=" + this.voucherno + ", bookdate=" + this.bookdate + ", billno=" + this.billno
                + ", fileurl=" + this.fileurl + ", xbrlurl=" + this.xbrlurl + ", billdate=" + this.billdate + "]";
    }
}
