package kd.bos.ext.fi.thread;

/**
 * What a finance pool does with a task when its queue is full: BLOCKED makes the submitter wait, DEFAULT
 * keeps the platform's own policy.
 */
public enum ExtThreadStrategy {
    BLOCKED, DEFAULT
}
