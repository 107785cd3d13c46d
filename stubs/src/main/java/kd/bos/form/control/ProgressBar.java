// Stand-in for the host platform: a progress bar; its percent is journaled.
package kd.bos.form.control;

public class ProgressBar extends Control {
    public void setPercent(int percent) { record("percent=" + percent); }
}
