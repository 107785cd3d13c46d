package kd.bos.ext.occ.action.oeoms.vo;

import java.util.LinkedHashMap;

/**
 * Item search conditions, passed on to the item service. The keys of the client's body, as they come.
 */
public class ItemSearchVO extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;
}
