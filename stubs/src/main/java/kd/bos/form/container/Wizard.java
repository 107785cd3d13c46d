// Stand-in for the host platform: a wizard (steps bar); a step chosen reaches its listeners, the current step set is journaled.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.events.StepEvent;
import kd.bos.form.control.events.WizardStepsListener;

public class Wizard extends Container {
    private final List<WizardStepsListener> listeners = new ArrayList<>();

    public void addWizardStepsListener(WizardStepsListener listener) { listeners.add(listener); }

    public void setWizardCurrentStep(Map<String, Object> currentStep) { record("currentStep=" + JSON.toJSONString(currentStep, true).replaceAll("\\s+", "")); }

    /** The user clicks a step's title. */
    public void selectStep(int index) {
        StepEvent e = new StepEvent(this, index);
        new ArrayList<>(listeners).forEach(l -> l.update(e));
    }
}
