/*
 * Keeps the process in the foreground for one call at a time, using a microphone-type notification
 * and a partial wake lock, with each call identified by a caller-chosen token. start validates the
 * request and stores the token, callback and a five-second timeout in static fields, then asks the
 * platform to start the service. onStartCommand then enters the foreground, takes the wake lock
 * and reports ready. release, fail and onDestroy each clear that shared static state, and each
 * path nulls pending before calling it, so the pending callback is told at most once. The static
 * fields have no locking, and the timeout runs on the main looper.
 */
package com.valsaza.webrtc.recording;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;

public final class CallForegroundService extends Service {
  /**
   * Each start reports through one of these: directly for an early rejection, or later through the
   * pending callback.
   */
  public interface Callback {
    void ready();
    void failed(String error);
  }

  private static final String CHANNEL = "ongoing_call";
  private static final int NOTIFICATION = 0x43414C4C;
  private static final String TOKEN = "leaseID";
  private static final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Instance that reached the foreground for the current token; it stays null until onStartCommand
   * succeeds and is cleared again by release or onDestroy.
   */
  private static CallForegroundService running;
  /**
   * Token of the request that is starting or active; while it is non-null, start refuses any other
   * request with call_service_busy.
   */
  private static String requestedToken;
  /**
   * Callback waiting for ready or failed; every path clears it before invoking it.
   */
  private static Callback pending;
  /**
   * Posted by start so that a service that never reaches onStartCommand fails after 5000 ms;
   * removed as soon as the request settles.
   */
  private static Runnable timeout;

  /**
   * Set only after startForeground and the wake lock both succeed; compared with requestedToken so
   * that an instance left over from an older token is ignored.
   */
  private String runningToken;
  private PowerManager.WakeLock wakeLock;

  private static void clearTimeout() {
    if (timeout == null) return;
    main.removeCallbacks(timeout);
    timeout = null;
  }

  /**
   * A token that no longer matches the current request is dropped. This lets a late timeout or
   * destroy for a finished request do nothing.
   */
  private static void fail(String token, String error) {
    if (!token.equals(requestedToken)) return;
    final Callback callback = pending;
    pending = null;
    requestedToken = null;
    clearTimeout();
    if (callback != null) callback.failed(error);
  }

  /**
   * Returns true only when the requested token, the running instance's token and a held wake lock
   * all agree. A wake lock that has lapsed, for example past its six hours and one minute,
   * releases the call as a side effect before false is returned.
   */
  public static boolean isActive(String token) {
    if (token == null || !token.equals(requestedToken)) return false;
    final CallForegroundService service = running;
    if (service == null || !token.equals(service.runningToken)) return false;
    if (service.wakeLock == null || !service.wakeLock.isHeld()) {
      release(token);
      return false;
    }
    return true;
  }

  /**
   * The channel is created on every build before the channel-based builder uses it. A missing
   * notification manager throws, and onStartCommand's catch turns that into a start failure.
   * Tapping reopens the launcher activity only if the package has one.
   */
  private Notification notification() {
    final NotificationManager notifications =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (notifications == null) throw new IllegalStateException("notification_manager_unavailable");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      notifications.createNotificationChannel(
          new NotificationChannel(
              CHANNEL,
              "Ongoing calls",
              NotificationManager.IMPORTANCE_LOW
          )
      );
    }
    final Notification.Builder notification =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CHANNEL)
            : new Notification.Builder(this);
    final Intent activity = getPackageManager().getLaunchIntentForPackage(getPackageName());
    if (activity != null) notification.setContentIntent(PendingIntent.getActivity(
        this,
        0,
        activity,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
    ));
    return notification
        .setSmallIcon(android.R.drawable.sym_call_incoming)
        .setContentTitle("Call in progress")
        .setContentText("Tap to return to the call")
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setCategory(Notification.CATEGORY_CALL)
        .build();
  }

  /**
   * Ends the request for the token whether it is still starting or already running. A
   * still-pending callback first gets failed("call_ended"); a matching running instance then drops
   * its wake lock and leaves the foreground. The static fields are cleared before teardown, so a
   * throwing stopForeground or stopSelf cannot leave the call marked busy.
   */
  public static void release(String token) {
    if (token == null || !token.equals(requestedToken)) return;
    requestedToken = null;
    clearTimeout();
    final Callback callback = pending;
    pending = null;
    if (callback != null) callback.failed("call_ended");
    final CallForegroundService service = running;
    if (service == null || !token.equals(service.runningToken)) return;
    running = null;
    service.runningToken = null;
    service.releaseWakeLock();
    try {
      service.stopForeground(true);
    } catch (RuntimeException ignored) {}
    try {
      service.stopSelf();
    } catch (RuntimeException ignored) {}
  }

  /**
   * A second call finds the field null and returns; release errors are ignored so the field is
   * still cleared.
   */
  private void releaseWakeLock() {
    final PowerManager.WakeLock current = wakeLock;
    if (current == null) return;
    try {
      if (current.isHeld()) current.release();
    } catch (RuntimeException ignored) {
    }
    wakeLock = null;
  }

  /**
   * Checks run in order and the first match wins: empty tokens, an already active request, another
   * request in progress, missing RECORD_AUDIO, then a process that is not in the foreground. A
   * foreground-service start from the background can be refused by the platform.
   */
  public static void start(
      Context context,
      String token,
      String requested,
      Callback callback
  ) {
    final String error;
    if (token == null || token.isEmpty() || requested == null || requested.isEmpty()) {
      error = "invalid_call_lease";
    } else if (isActive(requested)) {
      // Repeating start for the active token answers ready at once without touching the service.
      callback.ready();
      return;
    } else if (requestedToken != null) {
      error = "call_service_busy";
    } else if (
      context.checkPermission(
          Manifest.permission.RECORD_AUDIO,
          Process.myPid(),
          Process.myUid()
      ) != PackageManager.PERMISSION_GRANTED
    ) {
      error = "microphone_permission_required";
    } else {
      final ActivityManager.RunningAppProcessInfo process =
          new ActivityManager.RunningAppProcessInfo();
      ActivityManager.getMyMemoryState(process);
      if (process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
        error = "foreground_start_required";
      } else {
        // From here the static fields own the request, and every later error goes through fail so
        // that the timeout and the callback are cleared together.
        requestedToken = requested;
        pending = callback;
        timeout = () -> fail(requested, "call_service_start_timeout");
        main.postDelayed(timeout, 5000L);
        try {
          final Intent intent = new Intent(context, CallForegroundService.class)
              .putExtra(TOKEN, requested);
          final ComponentName started = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
              ? context.startForegroundService(intent)
              : context.startService(intent);
          // A null ComponentName means the platform found no such service to start.
          if (started == null) fail(requested, "call_service_unavailable");
        } catch (RuntimeException failure) {
          fail(requested, "call_service_start_failed");
        }
        return;
      }
    }
    // Early rejections report directly because the static state was never changed.
    callback.failed(error);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    final String token = runningToken;
    if (running == this) running = null;
    runningToken = null;
    releaseWakeLock();
    if (token != null) fail(token, "call_service_destroyed");
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startID) {
    final String token = intent == null ? null : intent.getStringExtra(TOKEN);
    // A null intent or an intent for another token only stops its own start id. Unless the service
    // is already in the foreground, it enters it first: a start made with startForegroundService
    // that stops without startForeground makes the platform end the app.
    if (token == null || !token.equals(requestedToken)) {
      if (runningToken == null) {
        try {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(
                NOTIFICATION,
                notification(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            );
          } else {
            startForeground(NOTIFICATION, notification());
          }
          stopForeground(true);
        } catch (RuntimeException ignored) {}
      }
      stopSelf(startID);
      return START_NOT_STICKY;
    }
    // A repeated delivery for the token already being served changes nothing.
    if (token.equals(runningToken)) return START_NOT_STICKY;
    // running and runningToken are set only after the foreground and the wake lock both succeed,
    // so a failure leaves no instance registered.
    try {
      final Notification notification = notification();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        startForeground(
            NOTIFICATION,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        );
      } else {
        startForeground(NOTIFICATION, notification);
      }
      final PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
      if (power == null) throw new IllegalStateException("power_manager_unavailable");
      wakeLock = power.newWakeLock(
          PowerManager.PARTIAL_WAKE_LOCK,
          getPackageName() + ":Call"
      );
      wakeLock.setReferenceCounted(false);
      // The lock is not reference-counted, so one release frees it. 6*60*60*1000 + 60*1000 =
      // 21,660,000 ms caps it at six hours and one minute.
      wakeLock.acquire(6 * 60 * 60 * 1000L + 60 * 1000L);
      running = this;
      runningToken = token;
      final Callback callback = pending;
      pending = null;
      clearTimeout();
      if (callback != null) callback.ready();
    } catch (RuntimeException failure) {
      releaseWakeLock();
      try {
        stopForeground(true);
      } catch (RuntimeException ignored) {}
      stopSelf(startID);
      fail(token, "call_service_start_failed");
    }
    return START_NOT_STICKY;
  }
}
