package kd.bos.ext.occ.action.oeoms.vo.request;

import java.io.Serializable;

/**
 * A request to save the order of the filter schemes, passed on to the scheme service.
 */
public class SaveSchemeSortRequestVO implements Serializable {
    private static final long serialVersionUID = 1L;
}
