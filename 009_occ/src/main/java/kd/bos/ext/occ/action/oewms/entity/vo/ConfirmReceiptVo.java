/*
 * Groups a bill id, its scan number and the scanned lines to confirm; each line is a
 * ConfirmReceiptDetailVo holding the scanned quantity together with the other keys it came with.
 * The list is held as given, and it is null until set.
 */
package kd.bos.ext.occ.action.oewms.entity.vo;

import java.io.Serializable;
import java.util.List;

/**
 * A receipt or review to confirm: the bill, its scan number and the scanned lines.
 */
public class ConfirmReceiptVo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String scanbillno;
    private List<ConfirmReceiptDetailVo> detail;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getScanbillno() {
        return scanbillno;
    }

    public void setScanbillno(String scanbillno) {
        this.scanbillno = scanbillno;
    }

    public List<ConfirmReceiptDetailVo> getDetail() {
        return detail;
    }

    public void setDetail(List<ConfirmReceiptDetailVo> detail) {
        this.detail = detail;
    }
}
