// Stand-in for the host platform: base of workflow page plug-ins (a form plug-in with a logger).
package kd.bos.workflow.design.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AbstractWorkflowPlugin extends AbstractFormPlugin {
    protected Log logger = LogFactory.getLog(getClass());
}
