// Stand-in for the host platform: buttons of a message box (recorded with the box).
package kd.bos.form;

public enum MessageBoxOptions { OK, OKCancel, YesNo }
