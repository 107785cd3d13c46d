// Stand-in for the host platform: a label control; its text is journaled.
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public void setText(String text) { this.text = text; record("text=" + text); }
    public String getText() { return text; }
}
