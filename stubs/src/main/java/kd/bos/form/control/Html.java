// Stand-in for the host platform: an HTML control of a form.
package kd.bos.form.control;

public class Html extends Control {
}
