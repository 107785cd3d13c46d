package kd.bos.ext.tmc.model;

/**
 * Outcome of a control dispatch: ERROR fails the operation, SUCCESS lets it go on.
 */
public enum ResultCode {
    SUCCESS,
    ERROR
}
