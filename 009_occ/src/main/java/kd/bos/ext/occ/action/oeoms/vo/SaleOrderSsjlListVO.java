package kd.bos.ext.occ.action.oeoms.vo;

import java.io.Serializable;

/**
 * An area row (province, city, district), as the area service returns it.
 */
public class SaleOrderSsjlListVO implements Serializable {
    private static final long serialVersionUID = 1L;
}
