package com.fenvatra.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The delivery keys claimed by either the Dart side or the push service, kept in app storage so
 * that they outlive a restart. A key is shown by whichever side claims it first.
 */
public final class NotificationDeliveryStore {
    private NotificationDeliveryStore() {}

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences("chatsmi_notification_delivery", Context.MODE_PRIVATE);
    }

    /** True the first time the key is claimed, false while it stays claimed. */
    public static synchronized boolean claim(Context context, String key) {
        SharedPreferences prefs = prefs(context);
        if (prefs.contains(key)) return false;
        return prefs.edit().putLong(key, System.currentTimeMillis()).commit();
    }

    public static synchronized void release(Context context, String key) {
        prefs(context).edit().remove(key).commit();
    }
}
