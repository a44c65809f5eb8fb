/*
 * Intercepts incoming push-message intents before the Flutter messaging plugin's handler sees
 * them, so the same notification is not shown twice. Messages without a notification block, or
 * arriving while the app is unlocked and in the foreground, pass straight through. For the rest,
 * the data fields and any JSON objects nested in four known fields are merged into one map. A
 * delivery key is built from that map, and NotificationDeliveryStore.claim decides whether this
 * copy is the first. A repeat is still passed on, with gcm.n.e and gcm.notification.e set to "0",
 * and a claim is released again if the parent handler throws.
 */
package com.fenvatra.app;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatsmiFirebaseMessagingService extends FlutterFirebaseMessagingService {
    /**
     * Counts as foreground only when the keyguard is not locked and this process is listed with
     * importance IMPORTANCE_FOREGROUND; a missing service, a null process list or no entry for
     * this pid all give false.
     */
    public final boolean isAppInForeground() {
        KeyguardManager keyguard = (KeyguardManager)
                getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguard != null && keyguard.isKeyguardLocked()) {
            return false;
        }
        ActivityManager activityManager = (ActivityManager)
                getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null
                || activityManager.getRunningAppProcesses() == null) {
            return false;
        }
        int currentPid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo process :
                activityManager.getRunningAppProcesses()) {
            if (process.pid == currentPid) {
                return process.importance
                        == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    @Override
    public void handleIntent(Intent intent) {
        String claimedKey = null;
        boolean claimed = false;
        try {
            // Only the two receive actions carrying extras are inspected; any other intent goes
            // straight to the parent at the end.
            if (intent.getExtras() != null
                    && ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())
                    || "com.google.firebase.messaging.RECEIVE_DIRECT_BOOT".equals(intent.getAction()))) {
                RemoteMessage remoteMessage = new RemoteMessage(intent.getExtras());
                // A data-only message, or one arriving while the user sees the app, is never
                // deduplicated here.
                if (remoteMessage.getNotification() == null || isAppInForeground()) {
                    super.handleIntent(intent);
                    return;
                }
                // Starts from the top-level data; the raw nested strings stay in the map alongside
                // the keys parsed from them.
                Map<String, Object> payload = new HashMap<>(remoteMessage.getData());
                String[] payloadFields = {"ex", "data", "payload", "extra"};
                // Fields are parsed in this order and put() overwrites, so a later field wins:
                // with ex={"a":1} and data={"a":2} the map ends with a=2, replacing any top-level
                // a as well.
                for (String payloadField : payloadFields) {
                    Object encodedPayload = remoteMessage.getData().get(payloadField);
                    if (!(encodedPayload instanceof String)
                            || !((String) encodedPayload).startsWith("{")) {
                        continue;
                    }
                    // A value that starts with "{" but is not valid JSON is skipped and does not
                    // affect the other fields.
                    try {
                        JSONObject payloadJson = new JSONObject((String) encodedPayload);
                        Iterator<String> keys = payloadJson.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            payload.put(key, payloadJson.get(key));
                        }
                    } catch (JSONException ignored) {
                    }
                }
                // The top-level receiver id wins over any value from the nested payloads.
                if (remoteMessage.getData().containsKey("recvID")) {
                    payload.put(
                            "recvID",
                            remoteMessage.getData().get("recvID")
                    );
                }
                // A null key means the message is shown without any claim.
                claimedKey = NotificationKeyBuilder.build(payload);
                if (claimedKey != null) {
                    // claimed records that this call owns the stored key, so the catch below can
                    // release it.
                    claimed = NotificationDeliveryStore.claim(this, claimedKey);
                    if (!claimed) {
                        Log.d("ChatsmiNotification", "native duplicate suppressed");
                        // The repeat is handed on as a modified copy, leaving the received intent
                        // unchanged.
                        Intent suppressed = new Intent(intent);
                        suppressed.putExtra("gcm.n.e", "0");
                        suppressed.putExtra("gcm.notification.e", "0");
                        super.handleIntent(suppressed);
                        return;
                    }
                }
            }
            super.handleIntent(intent);
        } catch (RuntimeException error) {
            // Releasing lets a later delivery of the same message claim the key again instead of
            // being treated as a duplicate of a delivery that threw.
            if (claimed) {
                NotificationDeliveryStore.release(this, claimedKey);
            }
            throw error;
        }
    }
}
