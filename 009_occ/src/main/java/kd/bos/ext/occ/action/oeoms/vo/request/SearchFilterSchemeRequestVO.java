package kd.bos.ext.occ.action.oeoms.vo.request;

import java.io.Serializable;

/**
 * A request to query the filter schemes, passed on to the scheme service.
 */
public class SearchFilterSchemeRequestVO implements Serializable {
    private static final long serialVersionUID = 1L;
}
