package kd.bos.ext.occ.action.oewms.entity.request;

import java.io.Serializable;

/**
 * The id of the bill to confirm.
 */
public class ConfirmVo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
