/*
 * Delivers intents shaped like FCM pushes straight to ChatsmiFirebaseMessagingService under
 * Robolectric, then checks how many notifications are active and which message keys
 * NotificationDeliveryStore holds. A key is the receiver id, a bar and the clientMsgID, as the
 * last test shows. claim doubles as a probe: it returns false when the key is already taken, and
 * after a shown notification that means the service took it. Every test starts with the process
 * marked cached. The count that push returns covers every notification posted so far in the test.
 */
package com.fenvatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import host.ServiceHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pushes handed to ChatsmiFirebaseMessagingService as FCM does, under the real Firebase SDK. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application app;
    private ServiceHost services;

    @Before
    public void background() {
        app = RuntimeEnvironment.getApplication();
        services = new ServiceHost(app);
        services.setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
    }


    /** Delivers a push and answers how many notifications show afterwards. */
    private int push(boolean notification, String... extras) {
        // Runs a second of main-looper time first, so tasks queued by setup or by the previous
        // push have run before this delivery.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                // FCM drops a message id it has seen in this process: each push gets its own.
                .putExtra("google.message_id", "m" + System.nanoTime()).putExtra("recvID", "u1");
        // gcm.n.e set to 1 is what makes the Firebase SDK treat the intent as a notification
        // message; without it the push is data-only.
        if (notification) intent.putExtra("gcm.n.e", "1").putExtra("gcm.notification.title", "Ana");
        // Extras come as name, value pairs; an odd count throws on the last name.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        Robolectric.buildService(ChatsmiFirebaseMessagingService.class, intent).create().get().handleIntent(intent);
        return app.getSystemService(NotificationManager.class).getActiveNotifications().length;
    }

    @Test
    public void aNotificationShowsOnceUnderAnyFcmId() {
        assertEquals(1, push(true, "ex", "{\"clientMsgID\": \"c1\"}"));
        // The same clientMsgID under a different extra name counts as the same message, so the
        // count stays at one.
        assertEquals(1, push(true, "data", "{\"clientMsgID\": \"c1\"}"));
        assertFalse(NotificationDeliveryStore.claim(app, "u1|c1"));
    }

    @Test
    public void aMessageClaimedByTheDartSideIsSuppressedUntilReleased() {
        assertTrue(NotificationDeliveryStore.claim(app, "u1|c2"));
        // Nothing shows while the key is held by someone else.
        assertEquals(0, push(true, "payload", "{\"clientMsgID\": \"c2\"}"));
        NotificationDeliveryStore.release(app, "u1|c2");
        assertEquals(1, push(true, "payload", "{\"clientMsgID\": \"c2\"}"));
    }

    @Test
    public void dataOnlyAndForegroundMessagesPassUnclaimed() {
        push(false, "ex", "{\"clientMsgID\": \"c3\"}");
        assertTrue(NotificationDeliveryStore.claim(app, "u1|c3"));
        services.setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // In the foreground even a notification push leaves its key free.
        push(true, "ex", "{\"clientMsgID\": \"c4\"}");
        assertTrue(NotificationDeliveryStore.claim(app, "u1|c4"));
        // A locked keyguard counts as background.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        push(true, "ex", "{\"clientMsgID\": \"c5\"}");
        assertFalse(NotificationDeliveryStore.claim(app, "u1|c5"));
    }

    @Test
    public void malformedJsonIsIgnoredAndTheTopLevelReceiverWins() {
        // The unparsable ex extra is skipped, and the receiver comes from the top-level recvID u1,
        // not from the u9 inside the JSON.
        assertEquals(1, push(true, "ex", "{not json", "extra", "{\"clientMsgID\": \"c6\", \"recvID\": \"u9\"}"));
        assertFalse(NotificationDeliveryStore.claim(app, "u1|c6"));
        assertTrue(NotificationDeliveryStore.claim(app, "u9|c6"));
    }

    @Test
    public void theKeyNamesTheMessageForItsReceiver() {
        Map<String, Object> payload = new HashMap<>();
        payload.put("recvID", "u1");
        assertNull(NotificationKeyBuilder.build(payload));
        // A whitespace-only clientMsgID counts as missing.
        payload.put("clientMsgID", " ");
        assertNull(NotificationKeyBuilder.build(payload));
        payload.put("clientMsgID", "c1");
        assertEquals("u1|c1", NotificationKeyBuilder.build(payload));
    }
}
