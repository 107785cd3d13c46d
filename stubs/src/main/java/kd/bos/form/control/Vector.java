// Stand-in for the host platform: a vector icon control (clickable).
package kd.bos.form.control;

public class Vector extends Control {
}
