package kd.fi.iep.enums;

/**
 * How a scheme run was started: by its schedule (AUTO) or by a user (MANUAL).
 */
public enum ExecuteType {
    AUTO, MANUAL
}
