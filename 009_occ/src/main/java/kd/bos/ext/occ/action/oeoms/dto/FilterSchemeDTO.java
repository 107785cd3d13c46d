package kd.bos.ext.occ.action.oeoms.dto;

import java.io.Serializable;

/**
 * A filter scheme of the sale-order list, as the order service returns it.
 */
public class FilterSchemeDTO implements Serializable {
    private static final long serialVersionUID = 1L;
}
