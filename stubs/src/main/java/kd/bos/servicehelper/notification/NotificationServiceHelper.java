// Stand-in for the host platform: notifications to users; what is sent is journaled.
package kd.bos.servicehelper.notification;

import kd.bos.standin.Journal;

public class NotificationServiceHelper {
    public static void sendIgnoreNotification(String userId, String notificationId) {
        Journal.add("notification", "ignore " + notificationId + " for " + userId);
    }
}
