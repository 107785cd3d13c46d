package kd.bos.ext.occ.action.oeoms.vo;

import java.io.Serializable;

/**
 * Item search conditions, passed on to the item service.
 */
public class ItemSearchVO implements Serializable {
    private static final long serialVersionUID = 1L;
}
