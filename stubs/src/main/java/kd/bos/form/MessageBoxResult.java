// Stand-in for the host platform: the button the user clicked in a message box.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
