package kd.fi.cas.base;

import java.io.Serializable;

/**
 * The base of the parameters cash management hands to a write-back.
 */
public class WriteBackParam implements Serializable {

    private static final long serialVersionUID = 1L;
}
