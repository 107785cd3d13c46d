package kd.bos.ext.occ.action.oeoms.vo;

import java.io.Serializable;

/**
 * An item of a sale order, as the item service returns it.
 */
public class SaleOrderItemListVO implements Serializable {
    private static final long serialVersionUID = 1L;
}
