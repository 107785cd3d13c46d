/*
 * Holds one book's ids as BookDAO reads them and as the close validators use them: the book, its
 * org, book type, period type, start period and current period, plus an end-init flag. Each id
 * defaults to 0. BookDAO also stores 0 for the book type and start period when the entity has no
 * such field.
 */
package kd.bos.ext.fi.gl.vo;

/**
 * A book as the close-period code reads it: its org, book type, period type, start and current
 * period. Book type 0 means the app keeps no book types.
 */
public class BookVO {
    private long id;
    private long orgId;
    private long bookTypeId;
    private long periodTypeId;
    private long startPeriodId;
    /**
     * 0 means the book has no current period, and BookInitialize fails a book with a value of 0 or
     * less.
     */
    private long curPeriodId;
    /**
     * BookDAO never sets this flag, so it stays false for the books it reads.
     */
    private boolean endInit;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public long getPeriodTypeId() {
        return periodTypeId;
    }

    public void setPeriodTypeId(long periodTypeId) {
        this.periodTypeId = periodTypeId;
    }

    public long getStartPeriodId() {
        return startPeriodId;
    }

    public void setStartPeriodId(long startPeriodId) {
        this.startPeriodId = startPeriodId;
    }

    public long getCurPeriodId() {
        return curPeriodId;
    }

    public void setCurPeriodId(long curPeriodId) {
        this.curPeriodId = curPeriodId;
    }

    public boolean isEndInit() {
        return endInit;
    }

    public void setEndInit(boolean endInit) {
        this.endInit = endInit;
    }

    @Override
    public String toString() {
        // The start period and end-init flag are left out of this text.
        return "BookVO{id=" + id + ", orgId=" + orgId + ", bookTypeId=" + bookTypeId + ", periodTypeId="
                + periodTypeId + ", curPeriodId=" + curPeriodId + "}";
    }
}
