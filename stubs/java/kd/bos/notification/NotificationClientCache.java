// Stand-in for the host platform's cache of a user's notifications: the cache region "notification" (key
// "<user id>_<notification id>", the notification's title).
package kd.bos.notification;

import kd.bos.standin.MemoryCache;

public class NotificationClientCache {
    private NotificationClientCache() {
    }

    public static void putNotificationFormInfo(String userId, String notificationId, NotificationFormInfo info) {
        MemoryCache.region("notification").put(userId + "_" + notificationId, info.getNotification().getTitle());
    }
}
