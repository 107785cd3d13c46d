// Stand-in for the host platform: the handler of a clicked notification: the notification's id and the view it was clicked in.
package kd.bos.notification;

import kd.bos.form.IFormView;
import kd.bos.notification.events.ButtonClickEventArgs;

public abstract class AbstractNotificationClick {
    private String notificationId;
    private IFormView formView;

    public void initialize(String notificationId, IFormView formView) {
        this.notificationId = notificationId;
        this.formView = formView;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public IFormView getFormView() {
        return formView;
    }

    public void buttonClick(ButtonClickEventArgs eventArgs) {
    }
}
