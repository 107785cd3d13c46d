package kd.bos.ext.fi.fcm;

/**
 * How a check item ended: it passed, it found what it checks for (FAIL), or it could not run
 * (ERROR).
 */
public enum ExecuteStatus {
    SUCCESS, FAIL, ERROR
}
