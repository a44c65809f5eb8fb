/*
 * Runs a recording foreground service for one token at a time, backed by a static lease that holds
 * the token, localized strings, callback, a five-second timeout and a preparing flag. request
 * validates, installs the lease and starts the service. onStartCommand enters the foreground,
 * takes a partial wake lock and calls ready, and the notification's stop action comes back through
 * onStartCommand as stopRequested. refreshLocale reposts the notification when the strings or the
 * mode change. release, fail and onDestroy remove the lease and stop the matching running
 * instance, and fail removes the lease before its callback hears failed.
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
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;

public final class CallRecordingPocService extends Service {
  /**
   * ready can arrive more than once per lease, because each repeated request for a running lease
   * answers ready again. stopRequested only reports the stop tap.
   */
  public interface Callback {
    void ready();
    void stopRequested();
    void failed(String error);
  }

  /**
   * Per-request state; its handler posts to the main looper, so the timeout runs there.
   */
  public static final class Lease {
    final Handler handler = new Handler(Looper.getMainLooper());
    final String token;
    /**
     * The strings currently shown; request sets this to null so that refreshLocale will rebuild
     * the notification.
     */
    RecordingStrings strings;
    Callback callback;
    Runnable timeout;
    /**
     * While true, the notification shows preparing text and has no stop action.
     */
    boolean preparing;

    public Lease(String token, RecordingStrings strings, Callback callback) {
      this.token = token;
      this.strings = strings;
      this.callback = callback;
    }
  }

  private static final String CHANNEL = "call_recording_poc";
  private static final int NOTIFICATION = 0x524350;
  private static final String STOP = "com.valsaza.webrtc.recording.STOP";
  private static final String TOKEN = "recordingToken";
  private static CallRecordingPocService running;
  /**
   * The single lease; a non-null value means busy until release or fail removes it.
   */
  private static Lease lease;
  // The strings of the newest lease, so that a start that arrives after its lease ended can still
  // show a notification while it enters the foreground.
  private static RecordingStrings lastStrings;

  private String runningToken;
  private PowerManager.WakeLock wakeLock;

  /**
   * The callback is read before release clears the lease; a token that no longer matches the lease
   * is ignored.
   */
  private static void fail(String token, String error) {
    final Lease current = lease;
    if (current == null || !current.token.equals(token)) return;
    final Callback callback = current.callback;
    release(token);
    callback.failed(error);
  }

  private Notification notification(String token, RecordingStrings strings) {
    final NotificationManager notifications =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (notifications == null) throw new IllegalStateException("notification_manager_unavailable");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      notifications.createNotificationChannel(
          new NotificationChannel(
              CHANNEL,
              strings.notificationChannel,
              NotificationManager.IMPORTANCE_LOW
          )
      );
    }
    final Notification.Builder notification =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CHANNEL)
            : new Notification.Builder(this);
    final Intent stop = new Intent(this, CallRecordingPocService.class)
        .setAction(STOP)
        .putExtra(TOKEN, token);
    // Intents that differ only in extras count as the same PendingIntent, so the token in the data
    // URI gives each token its own stop intent. FLAG_UPDATE_CURRENT then updates the intent for a
    // repeated token in place.
    stop.setData(Uri.parse("call-recording-poc://stop/" + token));
    // The stop action is delivered back to this service through onStartCommand.
    final PendingIntent stopIntent = PendingIntent.getService(
        this,
        0,
        stop,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
    );
    // The mode comes from the current lease rather than a parameter, so a refresh after request
    // changes preparing shows the new mode.
    final Lease current = lease;
    final boolean preparing = current != null && current.preparing;
    notification
        .setSmallIcon(android.R.drawable.ic_btn_speak_now)
        .setContentTitle(
            preparing
                ? strings.notificationChannel
                : strings.notificationTitle
        )
        .setContentText(
            preparing
                ? strings.preparingBody()
                : strings.notificationBody
        )
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setCategory(Notification.CATEGORY_SERVICE);
    if (!preparing) {
      notification.addAction(
          android.R.drawable.ic_media_pause,
          strings.stopRecording,
          stopIntent
      );
    }
    return notification.build();
  }

  /**
   * While the matching instance is running, reposts the notification under the same ID. If there
   * is no notification manager or posting throws, the strings are left unchanged so a later call
   * retries. Before the instance runs, the strings are only stored for onStartCommand. The
   * comparison is by identity, so passing the same object again does nothing.
   */
  public static void refreshLocale(String token, RecordingStrings strings) {
    final Lease current = lease;
    if (current == null || !current.token.equals(token)) return;
    if (current.strings == strings) return;
    final CallRecordingPocService service = running;
    if (service != null && token.equals(service.runningToken)) {
      try {
        final NotificationManager notifications =
            (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notifications != null) {
          notifications.notify(NOTIFICATION, service.notification(token, strings));
        } else {
          return;
        }
      } catch (RuntimeException ignored) {
        return;
      }
    }
    current.strings = strings;
    lastStrings = strings;
  }

  /**
   * Removes the lease, cancels its timeout and stops a matching running instance. No callback is
   * invoked here; fail is the path that reports.
   */
  public static void release(String token) {
    final Lease current = lease;
    if (current == null || !current.token.equals(token)) return;
    lease = null;
    current.handler.removeCallbacks(current.timeout);
    final CallRecordingPocService service = running;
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

  private void releaseWakeLock() {
    final PowerManager.WakeLock current = wakeLock;
    if (current == null) return;
    try {
      if (current.isHeld()) current.release();
    } catch (RuntimeException ignored) {
    }
    wakeLock = null;
  }

  public static void request(
      Context context,
      String token,
      RecordingStrings strings,
      Callback callback
  ) {
    // Same as the five-argument request with preparing false.
    request(context, token, strings, false, callback);
  }

  /**
   * A repeat for the lease that is already running swaps in the new callback, applies any change
   * of mode or strings, and answers ready. Any other existing lease gets recording_service_busy,
   * even one still starting for the same token.
   */
  public static void request(
      Context context,
      String token,
      RecordingStrings strings,
      boolean preparing,
      Callback callback
  ) {
    final Lease current = lease;
    if (
      current != null &&
        current.token.equals(token) &&
        running != null &&
        token.equals(running.runningToken)
    ) {
      current.callback = callback;
      if (current.preparing != preparing) {
        current.preparing = preparing;
        // Forces refreshLocale to rebuild the notification for the new mode.
        current.strings = null;
      }
      refreshLocale(token, strings);
      callback.ready();
      return;
    }
    if (current != null) {
      callback.failed("recording_service_busy");
      return;
    }
    if (
      context.checkPermission(
          Manifest.permission.RECORD_AUDIO,
          Process.myPid(),
          Process.myUid()
      ) != PackageManager.PERMISSION_GRANTED
    ) {
      callback.failed("microphone_permission_required");
      return;
    }
    final ActivityManager.RunningAppProcessInfo process =
        new ActivityManager.RunningAppProcessInfo();
    ActivityManager.getMyMemoryState(process);
    if (process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
      callback.failed("foreground_start_required");
      return;
    }
    // From here the lease exists, and any later error goes through fail, which removes it.
    lease = new Lease(token, strings, callback);
    lease.preparing = preparing;
    lastStrings = strings;
    lease.timeout = () -> fail(
        token,
        "recording_service_start_timeout"
    );
    // Gives onStartCommand 5000 ms to reach the foreground.
    lease.handler.postDelayed(lease.timeout, 5000L);
    try {
      final Intent intent = new Intent(context, CallRecordingPocService.class)
          .putExtra(TOKEN, token);
      final ComponentName started = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
          ? context.startForegroundService(intent)
          : context.startService(intent);
      // A null ComponentName means the platform found no such service to start.
      if (started == null) fail(token, "recording_service_unavailable");
    } catch (RuntimeException failure) {
      fail(token, "recording_service_start_failed");
    }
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
    if (token != null) fail(token, "recording_service_destroyed");
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startID) {
    final String token = intent == null ? null : intent.getStringExtra(TOKEN);
    final Lease current = lease;
    // A stale token never stops a service that is serving the current lease; this start id is
    // stopped only when no lease exists. The service then enters the foreground first: a start made
    // with startForegroundService that stops without startForeground makes the platform end the app.
    if (current == null || !current.token.equals(token)) {
      // With no lease, lastStrings may be null. The exception from building the notification is
      // then caught, and the start id is still stopped.
      if (current == null) {
        try {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(
                NOTIFICATION,
                notification(token, lastStrings),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            );
          } else {
            startForeground(NOTIFICATION, notification(token, lastStrings));
          }
          stopForeground(true);
        } catch (RuntimeException ignored) {}
        stopSelf(startID);
      }
      return START_NOT_STICKY;
    }
    // The stop tap only reports; releasing is left to the owner of the callback.
    if (STOP.equals(intent.getAction())) {
      current.callback.stopRequested();
      return START_NOT_STICKY;
    }
    // A repeated delivery for the token already being served changes nothing.
    if (token.equals(runningToken)) return START_NOT_STICKY;
    try {
      final Notification notification = notification(token, current.strings);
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
          getPackageName() + ":CallRecordingPoc"
      );
      wakeLock.setReferenceCounted(false);
      // The lock is not reference-counted, and the six hours plus one minute come to 21,660,000
      // ms.
      wakeLock.acquire(6 * 60 * 60 * 1000L + 60 * 1000L);
      running = this;
      runningToken = token;
      // Only the timeout is removed; the lease stays so that stopRequested and later failures can
      // still reach its callback.
      current.handler.removeCallbacks(current.timeout);
      current.callback.ready();
    } catch (RuntimeException failure) {
      releaseWakeLock();
      stopForeground(true);
      stopSelf(startID);
      fail(token, "recording_service_start_failed");
    }
    return START_NOT_STICKY;
  }
}
