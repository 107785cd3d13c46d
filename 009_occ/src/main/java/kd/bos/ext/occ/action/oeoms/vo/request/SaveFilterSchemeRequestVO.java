package kd.bos.ext.occ.action.oeoms.vo.request;

import java.io.Serializable;

/**
 * A request to save or delete a filter scheme, passed on to the scheme service.
 */
public class SaveFilterSchemeRequestVO implements Serializable {
    private static final long serialVersionUID = 1L;
}
