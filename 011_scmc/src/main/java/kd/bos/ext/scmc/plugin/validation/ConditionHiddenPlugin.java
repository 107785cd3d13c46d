package kd.bos.ext.scmc.plugin.validation;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Added to the condition form that the bill-exists validation opens. The caller only names it; the
 * condition form's own behaviour is left as it is.
 */
public class ConditionHiddenPlugin extends AbstractFormPlugin {
}
