package kd.bos.ext.tmc.enums;

/**
 * Execution state of a schedule scheme.
 */
public enum ScheduleExecuteStatus {
    PROCESSING,
    STOP
}
