// Stand-in for the host platform: kind of a confirmation box (recorded with the box).
package kd.bos.form;

public enum ConfirmTypes { Default, Delete }
