// Stand-in for the host platform: listener of a wizard's step change.
package kd.bos.form.control.events;

public interface WizardStepsListener {
    void update(StepEvent e);
}
