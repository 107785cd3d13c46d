package kd.bos.ext.hr.customcontrol;

/**
 * Marks a runtime control of the HR cloud's own custom controls.
 */
public interface IHRCustomControl {
}
