/*
 * Hosts the Flutter UI and connects it to native Android features through method channels
 * registered in configureFlutterEngine: launcher badge, message bubble service, app locale, SDK
 * versions, photo access check, Android ID, notification delivery claims, installation history and
 * call volume keys. Badge and bubble handlers check EngineGenerations.isCurrent, so a stale engine
 * only gets false. Commands to MsgBubbleService travel as intents tagged with the current engine
 * generation. The per-engine objects in the three fields are released before each configuration,
 * on engine clean-up and on destroy, and each release method may run more than once.
 */
package com.fenvatra.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.util.Log;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends FlutterFragmentActivity {
    /**
     * Kept so releaseVolumeKeys can detach its handler; set to null on release.
     */
    public MethodChannel volumeKeysChannel;
    public BubbleWindowController bubbleWindowController;
    public AppUpdateHandler appUpdateHandler;
    /**
     * Created once per activity and shared across engines; it reads and sets the activity's volume
     * control stream only through this callback. releaseVolumeKeys calls release() on it but keeps
     * the instance.
     */
    public final VolumeKeyController volumeKeyController =
            new VolumeKeyController(new VolumeKeyController.VolumeControlCallback() {
                @Override public void setStream(int stream) { MainActivity.this.setVolumeControlStream(stream); }
                @Override public int getStream() { return MainActivity.this.getVolumeControlStream(); }
            }, AudioManager.STREAM_VOICE_CALL);

    /**
     * The callback registered with EngineGenerations calls this with the application context, so
     * that callback holds no reference to the activity.
     */
    public static void startBubbleService(Context context) { MsgBubbleService.start(context); }

    /**
     * A stale engine or an unavailable manager gets false before the method name is read. A
     * missing count becomes 0, and force is true only for Boolean.TRUE, so null or a non-boolean
     * gives false. Unknown methods reply notImplemented and skip the success reply; any
     * RuntimeException from the manager becomes the error code launcher_badge.
     */
    public static void handleLauncherBadge(FlutterEngine engine, LauncherBadgeManager badgeManager, MethodCall call, MethodChannel.Result result) {
        if (!EngineGenerations.isCurrent(engine) || !badgeManager.isAvailable()) {
            result.success(false);
            return;
        }
        try {
            switch (call.method) {
                case "setCount":
                    Number count = call.argument("count");
                    badgeManager.setCount(count == null ? 0 : count.intValue(), Boolean.TRUE.equals(call.argument("force")));
                    break;
                case "clearAlerts":
                    badgeManager.clearAlerts();
                    break;
                case "reconcile":
                    badgeManager.reconcile();
                    break;
                default:
                    result.notImplemented();
                    return;
            }
            result.success(true);
        } catch (RuntimeException error) {
            result.error("launcher_badge", "Cannot synchronize notification badge", null);
        }
    }

    /**
     * Bubble calls from an engine that is no longer current are answered false without touching
     * the service.
     */
    private void handleMessageBubble(FlutterEngine engine, MethodCall call, MethodChannel.Result result) {
        if (!EngineGenerations.isCurrent(engine)) { result.success(false); return; }
        handleBubbleCall(call, result);
    }

    private void handleNotificationPermission(MethodCall call, MethodChannel.Result result) {
        if (!"getSdkVersions".equals(call.method)) {
            result.notImplemented();
            return;
        }
        // Lets the Dart side compare the device API level with the app's target level, e.g. sdkInt
        // 34 with targetSdkVersion 33.
        Map<String, Integer> versions = new HashMap<>();
        versions.put("sdkInt", Build.VERSION.SDK_INT);
        versions.put("targetSdkVersion", getApplicationInfo().targetSdkVersion);
        result.success(versions);
    }

    private void handlePhotoLibraryAccess(MethodCall call, MethodChannel.Result result) {
        if (!"requiresLegacyRead".equals(call.method)) {
            result.notImplemented();
            return;
        }
        // True only on an API 33 or newer device when the app targets below 33: device 34 with
        // target 32 gives true; target 33, or a device at 31, gives false.
        result.success(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.TIRAMISU);
    }

    private void handleDeviceIdentity(MethodCall call, MethodChannel.Result result) {
        if (!"getAndroidId".equals(call.method)) {
            result.notImplemented();
            return;
        }
        result.success(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    /**
     * The key is checked before the method name, so an unknown method with a bad key gets
     * invalid_notification_key rather than notImplemented. Valid keys have 1 to 4096 characters.
     */
    private void handleNotificationDelivery(MethodCall call, MethodChannel.Result result) {
        String key = call.argument("key");
        if (key == null || key.isEmpty() || key.length() > 4096) {
            result.error("invalid_notification_key", "Invalid delivery key", null);
            return;
        }
        if ("claim".equals(call.method)) {
            // Replies with the Boolean from NotificationDeliveryStore.claim, the same call the
            // messaging service makes before showing a notification.
            result.success(NotificationDeliveryStore.claim(getApplicationContext(), key));
        } else if ("release".equals(call.method)) {
            NotificationDeliveryStore.release(getApplicationContext(), key);
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    /**
     * Any exception, including a ClassCastException when the capture arguments are not a map, is
     * reported as installation_storage with no detail, so the Dart side cannot tell failures
     * apart.
     */
    private void handleInstallationHistory(MethodCall call, MethodChannel.Result result) {
        try {
            Map<String, Object> outcome;
            if ("getHistoryMigrationEvidence".equals(call.method)) {
                outcome = InstallationStore.getHistoryMigrationEvidence(getApplicationContext());
            } else if ("captureHistoryMigrationEvidence".equals(call.method)) {
                outcome = InstallationStore.captureHistoryMigrationEvidence(
                    getApplicationContext(),
                    (Map<String, Object>) call.arguments
                );
            } else if ("completeHistoryMigration".equals(call.method)) {
                outcome = InstallationStore.completeHistoryMigration(
                    getApplicationContext(),
                    call.argument("userID")
                );
            } else if ("getInstallationProof".equals(call.method)) {
                outcome = InstallationStore.getInstallationProof(getApplicationContext());
            } else {
                result.notImplemented();
                return;
            }
            result.success(outcome);
        } catch (Exception error) {
            result.error("installation_storage", "Cannot read installation credentials or upgrade evidence", null);
        }
    }

    /**
     * Fallback run by the startBubble timeout; if the service already replied, replyOnce ignores
     * it.
     */
    private void replyBubbleRunning(MethodChannel.Result result, AtomicBoolean replied) {
        replyOnce(result, replied, MsgBubbleService.isRunning());
    }

    public final void handleBubbleCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "startBubble":
                startBubble(result);
                return;
            case "isBubbleRunning":
                result.success(MsgBubbleService.isRunning()); return;
            case "stopBubble":
                // Replies true whether or not the service was running.
                stopService(new Intent(this, MsgBubbleService.class)); result.success(true); return;
            case "updateUnreadCount":
                Number count = call.argument("count");
                // A missing count becomes 0; updateUnreadCount then clamps negatives.
                result.success(updateUnreadCount(count == null ? 0 : count.intValue())); return;
            case "showMessageAlert": result.success(showMessageAlert()); return;
            case "moveTaskToBackground": {
                // Short-circuits: the task moves back only with overlay permission and a running
                // bubble service, and moveTaskToBack reports whether it moved.
                boolean moved = canDrawOverlays()
                    && MsgBubbleService.isRunning()
                    && moveTaskToBack(true);
                Log.d("MsgBubbleService", "root back movedToBackground=" + moved);
                result.success(moved);
                return;
            }
            case "isOverlayPermissionGranted": result.success(canDrawOverlays()); return;
            case "openOverlaySettings": result.success(openOverlaySettings()); return;
            case "openAppDetailsSettings": result.success(openAppDetailsSettings()); return;
            case "isIgnoringBatteryOptimizations":
                result.success(isBatteryOptimizationIgnored());
                return;
            case "requestIgnoreBatteryOptimizations":
                result.success(requestIgnoreBatteryOptimizations());
                return;
            default: result.notImplemented(); return;
        }
    }

    /**
     * False when PowerManager is unavailable.
     */
    public final boolean isBatteryOptimizationIgnored() {
        PowerManager powerManager = getSystemService(PowerManager.class);
        return powerManager != null
            && powerManager.isIgnoringBatteryOptimizations(getPackageName());
    }

    /**
     * The package: URI points the settings screen at this app; startActivitySafely turns a start
     * failure into false.
     */
    public final boolean openAppDetailsSettings() {
        return startActivitySafely(new Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + getPackageName())
        ));
    }

    public final boolean openOverlaySettings() {
        return startActivitySafely(new Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:" + getPackageName())
        ));
    }

    /**
     * True means only that the system screen was started, not that the user granted the exemption.
     */
    public final boolean requestIgnoreBatteryOptimizations() {
        return startActivitySafely(new Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:" + getPackageName())
        ));
    }

    /**
     * Returns false without sending when the bubble service is not running. True means
     * startService accepted the intent, not that an alert was shown.
     */
    public final boolean showMessageAlert() {
        if (!MsgBubbleService.isRunning()) return false;
        Intent intent = new Intent(this, MsgBubbleService.class)
                .setAction("com.chatsmi.app.message_bubble.SHOW_MESSAGE_ALERT");
        intent.putExtra("engine_generation", EngineGenerations.current());
        try {
            startService(intent); return true;
        } catch (RuntimeException error) {
            return false;
        }
    }

    /**
     * Replies exactly once. The service answers through the ResultReceiver, with code 1 for
     * success and any other code for failure; otherwise, after 3000 ms, the reply is
     * MsgBubbleService.isRunning(). Both paths run on the main looper and go through replyOnce, so
     * whichever comes first wins.
     */
    public final void startBubble(MethodChannel.Result result) {
        // Without overlay permission the service is never started.
        if (!canDrawOverlays()) { result.success(false); return; }
        Handler handler = new Handler(Looper.getMainLooper());
        AtomicBoolean replied = new AtomicBoolean(false);
        ResultReceiver receiver = new ResultReceiver(handler) {
            @Override public void onReceiveResult(int code, Bundle data) {
                replyOnce(result, replied, code == 1);
            }
        };
        try {
            Intent intent = new Intent(this, MsgBubbleService.class)
                    .setAction("com.chatsmi.app.message_bubble.START")
                    .putExtra("start_result_receiver", receiver);
            intent.putExtra("engine_generation", EngineGenerations.current());
            // From API 26 the service is started as a foreground service; older versions use
            // startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent); else startService(intent);
            // If the service has not answered in time, reply with its current running state.
            handler.postDelayed(() -> replyBubbleRunning(result, replied), 3000L);
        } catch (RuntimeException error) {
            // If starting the service throws, no timeout is posted and the reply is false.
            replyOnce(result, replied, false);
        }
    }

    /**
     * RuntimeExceptions, such as ActivityNotFoundException when no app handles the intent, become
     * false.
     */
    public final boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
            return true;
        } catch (RuntimeException error) {
            return false;
        }
    }

    /**
     * compareAndSet lets only the first caller reply, since answering a Flutter Result twice is an
     * error.
     */
    public final void replyOnce(MethodChannel.Result result, AtomicBoolean replied, boolean value) {
        if (replied.compareAndSet(false, true)) result.success(value);
    }

    /**
     * Ignores null or empty language codes. A null or empty country gives a language-only locale:
     * ("pt", "BR") gives pt_BR, and ("en", "") gives en. The locale is set as the JVM default,
     * then on the activity's resources, then on the application's resources, so strings loaded
     * through either context follow it.
     */
    public final void applyAppLocale(String languageCode, String countryCode) {
        if (languageCode == null || languageCode.isEmpty()) return;
        try {
            Locale locale = countryCode == null || countryCode.isEmpty()
                ? new Locale(languageCode)
                : new Locale(languageCode, countryCode);
            Locale.setDefault(locale);

            Resources activityResources = getResources();
            Configuration configuration = activityResources.getConfiguration();
            configuration.setLocale(locale);
            activityResources.updateConfiguration(
                configuration,
                activityResources.getDisplayMetrics()
            );

            Context applicationContext = getApplicationContext();
            Resources applicationResources = applicationContext.getResources();
            Configuration applicationConfiguration =
                applicationResources.getConfiguration();
            applicationConfiguration.setLocale(locale);
            applicationResources.updateConfiguration(
                applicationConfiguration,
                applicationResources.getDisplayMetrics()
            );
        } catch (Exception ignored) {
            // Locale changes are best effort.
        }
    }

    /**
     * Returns false without sending when the service is not running; negative counts are clamped,
     * so -3 is sent as 0.
     */
    public final boolean updateUnreadCount(int count) {
        if (!MsgBubbleService.isRunning()) return false;
        Intent intent = new Intent(this, MsgBubbleService.class)
                .setAction("com.chatsmi.app.message_bubble.UPDATE_UNREAD")
                .putExtra("unread_count", Math.max(0, count));
        intent.putExtra("engine_generation", EngineGenerations.current());
        try {
            startService(intent); return true;
        } catch (RuntimeException error) {
            return false;
        }
    }

    /**
     * Native helpers bound to this engine's messenger are dropped before the parent cleans the
     * engine up.
     */
    @Override
    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
        releaseVolumeKeys();
        releaseBubbleWindow();
        releaseAppUpdateHandler();
        super.cleanUpFlutterEngine(flutterEngine);
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // Releasing first means a repeat configuration for a new engine does not leave the
        // previous engine's handler and controllers alive.
        releaseVolumeKeys();
        releaseBubbleWindow();
        releaseAppUpdateHandler();
        super.configureFlutterEngine(flutterEngine);
        // The parent's configuration runs first; these controllers are then bound to this engine's
        // binary messenger.
        bubbleWindowController = new BubbleWindowController(getWindow().getDecorView(),
            getWindowManager(), flutterEngine.getDartExecutor().getBinaryMessenger());
        appUpdateHandler = new AppUpdateHandler(this,
            flutterEngine.getDartExecutor().getBinaryMessenger());
        // Register the engine with its generation and the bubble service callback.
        Context appContext = getApplicationContext();
        EngineGenerations.register(flutterEngine, () -> MainActivity.startBubbleService(appContext));
        // Created per engine and captured only by the badge channel's handler.
        LauncherBadgeManager launcherBadgeManager = new LauncherBadgeManager(
            appContext
        );
        // The badge and bubble handlers capture flutterEngine so each call can be checked against
        // the current generation; the other channels do not check it.
        new MethodChannel(
            flutterEngine.getDartExecutor().getBinaryMessenger(),
            "com.chatsmi.app/launcher_badge"
        ).setMethodCallHandler((call, result) ->
            handleLauncherBadge(flutterEngine, launcherBadgeManager, call, result)
        );
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),
                "com.chatsmi.app/message_bubble")
                .setMethodCallHandler((call, result) -> handleMessageBubble(flutterEngine, call, result));
        new MethodChannel(
            flutterEngine.getDartExecutor().getBinaryMessenger(),
            "com.chatsmi.app/app_locale"
        ).setMethodCallHandler(this::handleAppLocale);
        new MethodChannel(
            flutterEngine.getDartExecutor().getBinaryMessenger(),
            "com.chatsmi.app/notification_permission"
        ).setMethodCallHandler(this::handleNotificationPermission);
        new MethodChannel(
            flutterEngine.getDartExecutor().getBinaryMessenger(),
            "com.chatsmi.app/photo_library_access"
        ).setMethodCallHandler(this::handlePhotoLibraryAccess);
        new MethodChannel(
            flutterEngine.getDartExecutor().getBinaryMessenger(),
            "com.chatsmi.app/device_identity"
        ).setMethodCallHandler(this::handleDeviceIdentity);
        new MethodChannel(
            flutterEngine.getDartExecutor().getBinaryMessenger(),
            "com.chatsmi.app/notification_delivery"
        ).setMethodCallHandler(this::handleNotificationDelivery);
        new MethodChannel(
            flutterEngine.getDartExecutor().getBinaryMessenger(),
            "com.chatsmi.app/installation_history"
        ).setMethodCallHandler(this::handleInstallationHistory);
        // Only this channel is kept in a field, so releaseVolumeKeys can detach its handler.
        volumeKeysChannel =
            new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),
                "com.fenvatra.call_volume_keys");
        volumeKeysChannel.setMethodCallHandler(this::handleVolumeKeys);
    }

    @Override
    public void onDestroy() {
        // Same release sequence as engine clean-up; each release method tolerates a second call
        // once its field is null.
        releaseVolumeKeys();
        releaseBubbleWindow();
        releaseAppUpdateHandler();
        super.onDestroy();
    }

    public final boolean canDrawOverlays() { return Settings.canDrawOverlays(this); }

    /**
     * Nulling after dispose makes repeated calls from the three release paths harmless.
     */
    public final void releaseAppUpdateHandler() {
        if (appUpdateHandler != null) {
            appUpdateHandler.dispose();
            appUpdateHandler = null;
        }
    }

    public final void releaseVolumeKeys() {
        if (volumeKeysChannel != null) {
            volumeKeysChannel.setMethodCallHandler(null);
            volumeKeysChannel = null;
        }
        // Runs even when the channel is already null, so the controller is released on every path.
        volumeKeyController.release();
    }

    public final void releaseBubbleWindow() {
        if (bubbleWindowController != null) {
            bubbleWindowController.close();
            bubbleWindowController = null;
        }
    }

    /**
     * Replies true even when applyAppLocale ignored the call or swallowed an error.
     */
    public final void handleAppLocale(MethodCall call, MethodChannel.Result result) {
        if ("setAppLocale".equals(call.method)) {
            applyAppLocale(call.argument("languageCode"), call.argument("countryCode"));
            result.success(true);
        } else {
            result.notImplemented();
        }
    }

    /**
     * The method name is checked first, then sessionId must be a String with non-whitespace
     * content. It is passed on untrimmed, so " a " stays " a ". Failures from the controller
     * become volume_key_binding_failed with the exception's message.
     */
    public final void handleVolumeKeys(MethodCall call, MethodChannel.Result result) {
        if (!"begin".equals(call.method) && !"end".equals(call.method)) {
            result.notImplemented();
            return;
        }
        Object identifier = call.argument("sessionId");
        if (!(identifier instanceof String) || ((String)identifier).trim().isEmpty()) {
            result.error("invalid_session", "A nonempty sessionId is required", null);
            return;
        }
        try {
            if ("begin".equals(call.method)) {
                volumeKeyController.begin((String)identifier);
            } else {
                volumeKeyController.end((String)identifier);
            }
            result.success(null);
        } catch (RuntimeException error) {
            result.error("volume_key_binding_failed", error.getMessage(), null);
        }
    }
}
