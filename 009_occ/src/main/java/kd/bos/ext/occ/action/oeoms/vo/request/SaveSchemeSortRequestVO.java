package kd.bos.ext.occ.action.oeoms.vo.request;

import java.util.LinkedHashMap;

/**
 * A request to save the order of the filter schemes, passed on to the scheme service. The keys of the client's body, as they come.
 */
public class SaveSchemeSortRequestVO extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;
}
