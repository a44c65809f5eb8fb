/*
 * Tests the method channels that MainActivity registers on its Flutter engine under Robolectric:
 * launcher badge, overlay message bubble and its service, settings screens, device queries,
 * notification delivery claims, installation history, call volume keys, and the handover to a
 * newer engine. A ServiceHost is made for each test; settle is called after calls so started
 * services have acted, and stopAll runs after each test. Calls go through the static send and call
 * helpers, which AppUpdateHandlerTest also uses, and each reply is recorded as its value, "error
 * CODE" or "notImplemented".
 */
package com.fenvatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import host.ServiceHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Badge and bubble channel names shared by several tests.
     */
    private static final String BADGE = "com.chatsmi.app/launcher_badge";
    private static final String BUBBLE = "com.chatsmi.app/message_bubble";
    private Application app;
    private ServiceHost services;
    private ActivityController<MainActivity> controller;

    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        services = new ServiceHost(app);
        // setup takes the activity through create, start and resume, which sets up its engine and
        // channels.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void stopServices() {
        // Stops the services started during the test.
        services.stopAll();
    }

    private FlutterEngine engine() {
        return controller.get().getFlutterEngine();
    }

    /** Sends a call; the holder gets the reply as a value, "error CODE" or "notImplemented". */
    static Object[] send(FlutterEngine engine, String channel, String method, Object arguments) {
        // The holder starts as "no reply" so a caller can tell a late reply, given after services
        // or background work, from one given at once.
        Object[] reply = {"no reply"};
        engine.getDartExecutor().invokeMethod(channel, new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override public void success(Object result) { reply[0] = result; }
            @Override public void error(String code, String message, Object details) { reply[0] = "error " + code; }
            @Override public void notImplemented() { reply[0] = "notImplemented"; }
        });
        return reply;
    }

    /**
     * Reads the reply at once, so a handler that answers later yields "no reply".
     */
    static Object call(FlutterEngine engine, String channel, String method, Object arguments) {
        return send(engine, channel, method, arguments)[0];
    }

    /**
     * Settles services after reading the reply: their effects are visible to the next assertion,
     * but a late reply is not caught here.
     */
    private Object call(String channel, String method, Object arguments) throws Exception {
        Object reply = call(engine(), channel, method, arguments);
        services.settle();
        return reply;
    }

    /**
     * Collects views added through the window manager whose layout type is 2038; the bubble tests
     * read the bubble's text from the first of them.
     */
    private List<View> overlays() {
        List<View> views = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) shadowOf(app.getSystemService(WindowManager.class))).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == 2038) views.add(view);
        }
        return views;
    }

    /**
     * Number of the first active notification on the launcher_badge channel, or 0 when there is
     * none.
     */
    private int badgeNumber() {
        for (StatusBarNotification shown : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if ("launcher_badge".equals(shown.getNotification().getChannelId())) return shown.getNotification().number;
        }
        return 0;
    }

    @Test
    public void launcherBadgeShowsTheCountAndAnswersFalseWhenUnavailable() throws Exception {
        // setCount answers true and posts a notification whose number is the count.
        assertEquals(true, call(BADGE, "setCount", Map.of("count", 3)));
        assertEquals(3, badgeNumber());
        // After every notification is cancelled, reconcile posts the last count again.
        app.getSystemService(NotificationManager.class).cancelAll();
        assertEquals(true, call(BADGE, "reconcile", null));
        assertEquals(3, badgeNumber());
        // clearAlerts leaves the badge count alone; setCount without a count clears it to 0.
        assertEquals(true, call(BADGE, "clearAlerts", null));
        assertEquals(3, badgeNumber());
        assertEquals(true, call(BADGE, "setCount", Map.of()));
        assertEquals(0, badgeNumber());
        // With notifications disabled, setCount answers false.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals(false, call(BADGE, "setCount", Map.of("count", 2)));
    }

    @Test
    public void badgeSkipsAnUnchangedCountUnlessForcedAndClearAlertsKeepsIt() {
        LauncherBadgeManager badge = new LauncherBadgeManager(app);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Repeating the same count without force posts nothing, so the cancelled badge stays gone
        // until the forced call posts it.
        badge.setCount(2, false);
        notifications.cancelAll();
        badge.setCount(2, false);
        assertEquals(0, badgeNumber());
        badge.setCount(2, true);
        assertEquals(2, badgeNumber());
        // Posts another notification on the badge channel with id 7; clearAlerts removes it and
        // leaves only the badge with its count.
        notifications.notify(7, new android.app.Notification.Builder(app, "launcher_badge")
                .setSmallIcon(android.R.drawable.sym_action_chat).build());
        badge.clearAlerts();
        assertEquals(1, notifications.getActiveNotifications().length);
        assertEquals(2, badgeNumber());
    }

    @Test
    public void bubbleStartsWithOverlayPermissionAndShowsTheUnreadCount() throws Exception {
        // Without overlay permission both startBubble and moveTaskToBackground answer false.
        assertEquals(false, call(BUBBLE, "startBubble", null));
        assertEquals(false, call(BUBBLE, "moveTaskToBackground", null));
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(true, call(BUBBLE, "isOverlayPermissionGranted", null));
        // startBubble answers only after the service acts, so the reply stays absent until
        // services settle.
        Object[] reply = send(engine(), BUBBLE, "startBubble", null);
        assertEquals("no reply", reply[0]);
        services.settle();
        assertEquals(true, reply[0]);
        assertEquals(true, call(BUBBLE, "isBubbleRunning", null));
        assertEquals(true, call(BUBBLE, "updateUnreadCount", Map.of("count", 4)));
        // The overlay shows the unread count; showMessageAlert changes it to "4 new".
        assertEquals("4", ((TextView) overlays().get(0)).getText().toString());
        assertEquals(true, call(BUBBLE, "showMessageAlert", null));
        assertEquals("4 new", ((TextView) overlays().get(0)).getText().toString());
        // Clicking the bubble starts MainActivity.
        overlays().get(0).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(true, call(BUBBLE, "moveTaskToBackground", null));
        assertEquals(true, call(BUBBLE, "stopBubble", null));
        assertEquals(false, call(BUBBLE, "isBubbleRunning", null));
        assertTrue(overlays().isEmpty());
        // After stopBubble the overlay is gone and updates answer false.
        assertEquals(false, call(BUBBLE, "updateUnreadCount", Map.of("count", 5)));
        assertEquals(false, call(BUBBLE, "showMessageAlert", null));
    }

    @Test
    public void startBubbleAnswersTheRunningStateAfterThreeSecondsWithoutTheService() {
        ShadowSettings.setCanDrawOverlays(true);
        // No service is settled here, so startBubble's reply can only come from its timer.
        Object[] reply = send(engine(), BUBBLE, "startBubble", null);
        // At 2999 ms there is still no reply; one more millisecond reaches three seconds and the
        // reply is false, as no service is running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertEquals("no reply", reply[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(false, reply[0]);
    }

    @Test
    public void bubbleServiceDropsCommandsOfAnotherGeneration() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // Starts the service directly and settles it so its overlay shows the initial count 0.
        MsgBubbleService.start(app);
        services.settle();
        // An update stamped with the previous engine generation is dropped, so the text stays 0
        // instead of 9.
        app.startService(new Intent(app, MsgBubbleService.class).setAction("com.chatsmi.app.message_bubble.UPDATE_UNREAD")
                .putExtra("unread_count", 9).putExtra("engine_generation", EngineGenerations.current() - 1));
        services.settle();
        assertEquals("0", ((TextView) overlays().get(0)).getText().toString());
    }

    @Test
    public void settingsAndBatteryOptimisationOpenTheirScreens() throws Exception {
        // Each open call answers true and starts the matching settings intent.
        assertEquals(true, call(BUBBLE, "openOverlaySettings", null));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(true, call(BUBBLE, "openAppDetailsSettings", null));
        assertEquals("package:com.fenvatra.app", shadowOf(app).getNextStartedActivity().getDataString());
        // Battery optimisation is not ignored at first; once the power manager shadow says it is,
        // the query answers true.
        assertEquals(false, call(BUBBLE, "isIgnoringBatteryOptimizations", null));
        assertEquals(true, call(BUBBLE, "requestIgnoreBatteryOptimizations", null));
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app.getSystemService(android.os.PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertEquals(true, call(BUBBLE, "isIgnoringBatteryOptimizations", null));
    }

    @Test
    public void deviceQueriesAnswerFromTheDevice() throws Exception {
        // setAppLocale applies language and country to the application's configuration.
        assertEquals(true, call("com.chatsmi.app/app_locale", "setAppLocale", Map.of("languageCode", "fr", "countryCode", "CA")));
        assertEquals("fr_CA", app.getResources().getConfiguration().getLocales().get(0).toString());
        // getSdkVersions reports the device SDK level and the target SDK as ints, here 35 and 34.
        assertEquals(Map.of("sdkInt", 35, "targetSdkVersion", 34), call("com.chatsmi.app/notification_permission", "getSdkVersions", null));
        assertEquals(false, call("com.chatsmi.app/photo_library_access", "requiresLegacyRead", null));
        // getAndroidId reads ANDROID_ID from secure settings.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        assertEquals("a1b2", call("com.chatsmi.app/device_identity", "getAndroidId", null));
    }

    @Test
    public void notificationDeliveryClaimsOnceUntilReleased() throws Exception {
        String channel = "com.chatsmi.app/notification_delivery";
        // claim succeeds once per key until release frees it; an empty key, or any other method on
        // this channel, fails with invalid_notification_key.
        assertEquals(true, call(channel, "claim", Map.of("key", "u1|c1")));
        assertEquals(false, call(channel, "claim", Map.of("key", "u1|c1")));
        assertNull(call(channel, "release", Map.of("key", "u1|c1")));
        assertEquals(true, call(channel, "claim", Map.of("key", "u1|c1")));
        assertEquals("error invalid_notification_key", call(channel, "claim", Map.of("key", "")));
        assertEquals("error invalid_notification_key", call(channel, "other", Collections.emptyMap()));
    }

    @Test
    public void installationHistoryKeepsProofAndEvidence() throws Exception {
        String channel = "com.chatsmi.app/installation_history";
        // getInstallationProof answers the same value on repeated calls.
        Object proof = call(channel, "getInstallationProof", null);
        assertEquals(proof, call(channel, "getInstallationProof", null));
        assertEquals(Map.of(), call(channel, "getHistoryMigrationEvidence", null));
        // Captured evidence comes back as given until completeHistoryMigration clears it and
        // answers completed with the user ID.
        call(channel, "captureHistoryMigrationEvidence", Map.of("legacyUserID", "u1", "chats", List.of(1, 2)));
        assertEquals(Map.of("legacyUserID", "u1", "chats", List.of(1, 2)), call(channel, "getHistoryMigrationEvidence", null));
        assertEquals(Map.of("completed", true, "userID", "u1"), call(channel, "completeHistoryMigration", Map.of("userID", "u1")));
        assertEquals(Map.of(), call(channel, "getHistoryMigrationEvidence", null));
        // Arguments that are not a map, or a userID that is not a string, fail with
        // installation_storage.
        assertEquals("error installation_storage", call(channel, "captureHistoryMigrationEvidence", "not a map"));
        assertEquals("error installation_storage", call(channel, "completeHistoryMigration", Map.of("userID", 7)));
    }

    @Test
    public void volumeKeysFollowTheCallSession() throws Exception {
        String channel = "com.fenvatra.call_volume_keys";
        MainActivity activity = controller.get();
        // The stream before any session, against which each end is checked.
        int before = activity.getVolumeControlStream();
        // begin binds the volume keys to the voice call stream; while one session is bound,
        // beginning another fails, and so does ending a session that is not bound.
        assertNull(call(channel, "begin", Map.of("sessionId", "call-1")));
        assertEquals(AudioManager.STREAM_VOICE_CALL, activity.getVolumeControlStream());
        assertEquals("error volume_key_binding_failed", call(channel, "begin", Map.of("sessionId", "call-2")));
        assertEquals("error volume_key_binding_failed", call(channel, "end", Map.of("sessionId", "call-2")));
        assertNull(call(channel, "end", Map.of("sessionId", "call-1")));
        assertEquals(before, activity.getVolumeControlStream());
        // A blank session ID is refused, and an unknown method is not implemented.
        assertEquals("error invalid_session", call(channel, "begin", Map.of("sessionId", " ")));
        assertEquals("notImplemented", call(channel, "toggle", Map.of("sessionId", "x")));
        // Destroying the activity with a session still open restores the earlier stream.
        call(channel, "begin", Map.of("sessionId", "call-3"));
        controller.pause().stop().destroy();
        assertEquals(before, activity.getVolumeControlStream());
    }

    @Test
    public void aNewEngineTakesOverAndTheOldOneIsAnsweredFalse() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // Starts a bubble under the first engine so the test can check that it survives
        // recreation.
        call(BUBBLE, "startBubble", null);
        FlutterEngine old = engine();
        int generation = EngineGenerations.current();
        // recreate builds a new activity and engine, which moves the generation on.
        controller.recreate();
        services.settle();
        assertNotEquals(generation, EngineGenerations.current());
        // Calls through the old engine get false on the badge and bubble channels and
        // notImplemented on the volume key and update channels.
        assertEquals(false, call(old, BADGE, "setCount", Map.of("count", 1)));
        assertEquals(false, call(old, BUBBLE, "isBubbleRunning", null));
        assertEquals("notImplemented", call(old, "com.fenvatra.call_volume_keys", "begin", Map.of("sessionId", "a")));
        assertEquals("notImplemented", call(old, "chatsmi/app_update", "localInfo", null));
        // The running bubble went on under the new generation.
        assertEquals(true, call(BUBBLE, "updateUnreadCount", Map.of("count", 6)));
        assertEquals("6", ((TextView) overlays().get(0)).getText().toString());
        // Configuring another engine on the same activity moves the volume key channel to it, so
        // the activity's own engine answers notImplemented there, while the new engine sees the
        // running bubble.
        FlutterEngine configured = new FlutterEngine();
        controller.get().configureFlutterEngine(configured);
        assertEquals("notImplemented", call(engine(), "com.fenvatra.call_volume_keys", "begin", Map.of("sessionId", "a")));
        assertEquals(true, call(configured, BUBBLE, "isBubbleRunning", null));
        // After destroy, the configured engine's update and volume channels are not implemented,
        // and the bubble window controller is null.
        controller.pause().stop().destroy();
        assertEquals("notImplemented", call(configured, "chatsmi/app_update", "localInfo", null));
        assertEquals("notImplemented", call(configured, "com.fenvatra.call_volume_keys", "begin", Map.of("sessionId", "a")));
        assertNull(controller.get().bubbleWindowController);
    }
}
