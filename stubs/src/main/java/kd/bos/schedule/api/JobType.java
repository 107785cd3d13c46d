// Stand-in for the host platform: how a background job runs.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
