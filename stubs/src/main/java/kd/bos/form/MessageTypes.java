// Stand-in for the host platform: the look of a message box.
package kd.bos.form;

public enum MessageTypes {
    Default, Image_m, Commit, Bottom
}
