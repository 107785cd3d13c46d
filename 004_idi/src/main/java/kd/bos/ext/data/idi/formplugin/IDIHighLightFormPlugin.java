package kd.bos.ext.data.idi.formplugin;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Base of the smart panel plug-ins: it knows the page of the bill the panel serves and receives the panel's events that
 * the subclass does not handle itself.
 */
public class IDIHighLightFormPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(IDIHighLightFormPlugin.class);

    /**
     * The page id of the bill the panel serves: on a bill form, the form's own page.
     */
    public String getBillPageId() {
        return this.getView().getPageId();
    }

    /**
     * Whether the schemas run on the parallel service. Nothing switches it on here; a subclass may.
     */
    protected boolean isParallel() {
        return false;
    }

    /**
     * Whether the linked bill's highlight must wait for its child pages. None here; a subclass may say so.
     */
    protected boolean hasChild() {
        return false;
    }

    /**
     * Receives the panel events the subclass leaves; names it does not know are only logged.
     */
    protected void highLightCustomEvent(CustomEventArgs e) {
        logger.info(String.format("panel event %s not handled", e.getEventName()));
    }
}
