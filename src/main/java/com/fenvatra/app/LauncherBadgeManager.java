package com.fenvatra.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.service.notification.StatusBarNotification;

/**
 * Shows the unread count as the app's launcher badge: the number of one silent notification on a
 * channel that shows badges. The count is kept in app storage so that reconcile can bring the
 * shown badge back in line with it. Failures come out as RuntimeException.
 */
public final class LauncherBadgeManager {
    private static final String CHANNEL = "launcher_badge";
    private static final int BADGE_NOTIFICATION = 0x42414447;

    private final Context context;
    private final NotificationManager notifications;
    private final SharedPreferences prefs;

    public LauncherBadgeManager(Context context) {
        this.context = context;
        this.notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.prefs = context.getSharedPreferences("chatsmi_launcher_badge", Context.MODE_PRIVATE);
    }

    public boolean isAvailable() {
        return notifications != null && notifications.areNotificationsEnabled();
    }

    /** An unchanged count is skipped unless forced; 0 removes the badge. */
    public void setCount(int count, boolean force) {
        int next = Math.max(0, count);
        if (!force && prefs.contains("count") && prefs.getInt("count", 0) == next) return;
        prefs.edit().putInt("count", next).commit();
        show(next);
    }

    /** Removes the message notifications that are showing; the badge and its count stay. */
    public void clearAlerts() {
        for (StatusBarNotification shown : notifications.getActiveNotifications()) {
            boolean ongoing = (shown.getNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0;
            if (shown.getId() != BADGE_NOTIFICATION && !ongoing) {
                notifications.cancel(shown.getTag(), shown.getId());
            }
        }
    }

    /** Shows the stored count again where the badge that is showing differs from it. */
    public void reconcile() {
        int count = prefs.getInt("count", 0);
        int shownCount = 0;
        for (StatusBarNotification shown : notifications.getActiveNotifications()) {
            if (shown.getId() == BADGE_NOTIFICATION) shownCount = shown.getNotification().number;
        }
        if (shownCount != count) show(count);
    }

    private void show(int count) {
        if (count == 0) {
            notifications.cancel(BADGE_NOTIFICATION);
            return;
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(CHANNEL, "Unread messages", NotificationManager.IMPORTANCE_MIN);
            channel.setShowBadge(true);
            notifications.createNotificationChannel(channel);
            builder = new Notification.Builder(context, CHANNEL)
                    .setBadgeIconType(Notification.BADGE_ICON_SMALL);
        } else {
            builder = new Notification.Builder(context);
        }
        notifications.notify(BADGE_NOTIFICATION, builder
                .setSmallIcon(android.R.drawable.sym_action_chat)
                .setContentTitle(count + " unread")
                .setNumber(count)
                .setOnlyAlertOnce(true)
                .build());
    }
}
