// Stand-in for the host platform: the notifications a user's client holds; removal is journaled.
package kd.bos.notification;

import kd.bos.standin.Journal;

public class NotificationClientCache {
    public static void removeNotification(String userId, String notificationId) {
        Journal.add("notification", "client of " + userId + " drops " + notificationId);
    }
}
