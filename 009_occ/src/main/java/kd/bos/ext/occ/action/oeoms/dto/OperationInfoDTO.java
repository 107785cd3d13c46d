package kd.bos.ext.occ.action.oeoms.dto;

import java.io.Serializable;

/**
 * An operation on sale orders; its data holds the orders under the key "orders".
 */
public class OperationInfoDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private Object data;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
