// Stand-in for the host platform: runs a scenario's "notification" step: the user clicks a button of a notification.
package kd.bos.standin;

import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.notification.AbstractNotificationClick;
import kd.bos.notification.events.ButtonClickEventArgs;

/** {"step": "notification", "class": handler, "id": notification id, "button": key, "view": form id, "mainView": true}. */
public final class NotificationSteps {
    private NotificationSteps() {
    }

    public static List<String> run(JSONObject step) {
        FormView view = null;
        if (step.getString("view") != null) {
            view = new FormView();
            FormShowParameter p = new FormShowParameter();
            p.setFormId(step.getString("view"));
            view.initialize(p, null, null);
            // "mainView": the page sits in the app's main window (else it stands alone).
            view.setMainView(step.getBooleanValue("mainView") ? view : null);
        }
        try {
            AbstractNotificationClick handler = (AbstractNotificationClick) Class.forName(step.getString("class")).getDeclaredConstructor().newInstance();
            handler.initialize(step.getString("id"), view);
            handler.buttonClick(new ButtonClickEventArgs(step.getString("button")));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return Collections.singletonList("clicked " + step.getString("button") + " on " + step.getString("id"));
    }
}
