/*
 * Runs in-app updates for a Flutter client: it validates channel calls, queues one DownloadManager
 * download per build number, and reports each build's state as snapshot maps over an event stream.
 * Per-build state lives in SharedPreferences under "id.", "metered.", "size." and "internal." keys
 * suffixed with the build, and every query, poll, copy and removal reads or clears those keys.
 * While a listener is attached, a main-thread poll republishes changed snapshots until no download
 * is active. A single background executor hashes APKs and copies finished downloads into app
 * storage, then posts results back to the main thread. Install only proceeds for the build whose
 * verification last returned "ok" and whose file still has the recorded size and modification
 * time.
 */
package com.fenvatra.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Downloads a release APK with the system DownloadManager, reports progress
// over an EventChannel, and installs it through FileProvider and the install
// intent once it has been verified.
public final class AppUpdateHandler
    implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

  // Delay between status polls while a download is active.
  private static final long POLL_INTERVAL_MS = 500;

  public final Context appContext;
  public final DownloadManager downloadManager;
  public final SharedPreferences prefs;
  public final MethodChannel methodChannel;
  public final EventChannel eventChannel;
  /**
   * Executor results, verification replies and polls are posted here, so lastStatuses,
   * internalCopies and the verified* fields are updated from the main thread.
   */
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * One worker thread, so hashing and internal copies run one at a time in submission order and
   * never overlap.
   */
  public final ExecutorService executor = Executors.newSingleThreadExecutor();

  /**
   * Cleared by dispose; startActivitySafely then falls back to the application context with
   * FLAG_ACTIVITY_NEW_TASK.
   */
  public Activity activity;
  /**
   * Non-null only between onListen and onCancel or dispose; schedulePoll, refreshStatuses and
   * publishStatus do nothing while it is null.
   */
  public EventChannel.EventSink eventSink;
  /**
   * Once set, verification results that arrive after teardown are dropped without replying.
   */
  public boolean disposed;

  /**
   * True while pollTask is posted, so schedulePoll never queues a second pending poll.
   */
  public boolean checkScheduled;
  /**
   * Last fingerprint published or handed to the caller for each build; unforced events equal to it
   * are suppressed.
   */
  public final Map<Integer, String> lastStatuses = new HashMap<>();
  /**
   * Builds whose copy into app storage is in flight; used as a per-build lock by startInternalCopy
   * and released in reportCopy.
   */
  public final Set<Integer> internalCopies = new HashSet<>();
  /**
   * Chooses PackageManager flags for signature lookups. For example, on API 28+ with archiveInfo
   * false only GET_SIGNING_CERTIFICATES is requested, while archive parsing also asks for
   * GET_SIGNATURES so legacy signers are present in toSignatureInfo's fallback.
   */
  public static int packageFlags(boolean archiveInfo) {
    // Android 9+ exposes signing certificates; older releases only offer the
    // legacy signatures.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      return PackageManager.GET_SIGNATURES;
    }
    return archiveInfo
        ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES
        : PackageManager.GET_SIGNING_CERTIFICATES;
  }
  // Build, size and modification time of the last verified file; install
  // refuses anything else.
  public int verifiedBuild = -1;
  public long verifiedLength;
  public long verifiedModified;

  /**
   * Registers this object on both channels at once, so calls and listen requests can arrive as
   * soon as construction finishes.
   */
  public AppUpdateHandler(Activity activity, BinaryMessenger messenger) {
    this.activity = activity;
    this.appContext = activity.getApplicationContext();
    this.downloadManager =
        (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
    this.prefs =
        appContext.getSharedPreferences("chatsmi_app_update", Context.MODE_PRIVATE);
    this.methodChannel = new MethodChannel(messenger, "chatsmi/app_update");
    methodChannel.setMethodCallHandler(this);
    this.eventChannel = new EventChannel(messenger, "chatsmi/app_update/progress");
    eventChannel.setStreamHandler(this);
  }

  @Override
  public void onListen(Object arguments, EventChannel.EventSink events) {
    // Must be set before schedulePoll below, which returns early while the sink is null.
    eventSink = events;
    // Remember the current terminal states so they are only published on
    // change; active states are left out so the first poll publishes them.
    for (int build : listBuildIds()) {
      // Builds already tracked, such as ones just returned by queryDownload, keep their existing
      // baseline.
      if (lastStatuses.containsKey(build)) continue;
      // A failing query for one build is swallowed so the other builds still get a baseline.
      try {
        Map<String, Object> status = queryStatus(build);
        if (!isActiveStatus(status)) {
          lastStatuses.put(build, statusFingerprint(status));
        }
      } catch (RuntimeException ignored) {
      }
    }
    // A zero delay makes the first poll run on the next main-loop turn and publish every active
    // download.
    schedulePoll(0);
  }

  @Override
  public void onCancel(Object arguments) {
    eventSink = null;
    cancelPoll();
    // Dropping the fingerprints makes the next listener receive a fresh baseline instead of
    // comparing against states it never saw.
    lastStatuses.clear();
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // Catch order matters: IllegalArgumentException thrown by argument checks becomes
    // "invalid_arguments", and any other exception becomes "app_update_failed" carrying only the
    // exception's class name.
    try {
      switch (call.method) {
        case "localInfo":
          result.success(getLocalInfo());
          break;
        case "isMetered":
          result.success(isMeteredNetwork());
          break;
        case "queryDownload": {
          int build = requireIntArgument(call, "build");
          Map<String, Object> status = queryStatus(build);
          // The caller now knows this state, so later events only report
          // changes from it.
          lastStatuses.put(build, statusFingerprint(status));
          result.success(status);
          break;
        }
        case "startDownload":
          startDownload(call);
          result.success(null);
          break;
        case "cancelDownload":
          // removeBuild clears the DownloadManager record, both file locations and the stored
          // keys; with no record, only files and keys are touched.
          removeBuild(requireIntArgument(call, "build"));
          result.success(null);
          break;
        case "verifyDownload":
          // Replies on its own, possibly later from the background verification, so no result is
          // sent here.
          verifyDownload(call, result);
          break;
        case "canInstall":
          result.success(canInstallPackages());
          break;
        case "openInstallSettings":
          openInstallSettings();
          result.success(null);
          break;
        case "install":
          // Replies "needsPermission", "failed" or "launched".
          result.success(installUpdate(requireIntArgument(call, "build")));
          break;
        case "cleanup": {
          // An absent or null keepBuild removes every build; a present value must pass the range
          // check, so keepBuild 0 yields "invalid_arguments".
          Object keep = call.argument("keepBuild");
          cleanupOldFiles(keep == null ? null : requireIntArgument(call, "keepBuild"));
          result.success(null);
          break;
        }
        default:
          result.notImplemented();
      }
    } catch (IllegalArgumentException error) {
      // Invalid caller input is reported apart from device/IO failures.
      result.error("invalid_arguments", error.getMessage(), null);
    } catch (Exception error) {
      // Sanitized: no URLs/paths/tokens in the message.
      result.error("app_update_failed", error.getClass().getSimpleName(), null);
    }
  }

  /**
   * A null versionName becomes an empty string, and the build is sent as a long from
   * versionCodeOf.
   */
  public final Map<String, Object> getLocalInfo() throws PackageManager.NameNotFoundException {
    PackageInfo packageInfo =
        appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
    Map<String, Object> result = new HashMap<>();
    String version = packageInfo.versionName;
    result.put("version", version == null ? "" : version);
    long build = versionCodeOf(packageInfo);
    result.put("build", build);
    result.put("packageName", appContext.getPackageName());
    return result;
  }

  /**
   * On API 28+ this is the full long version code; older releases only have the int versionCode.
   */
  public static long versionCodeOf(PackageInfo info) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? info.getLongVersionCode()
        : info.versionCode;
  }

  /**
   * With no ConnectivityManager the answer is true; with no active network it is false; otherwise
   * the platform's metered flag is returned.
   */
  public final boolean isMeteredNetwork() {
    ConnectivityManager manager = getConnectivityManager();
    if (manager == null) {
      // Unknown connectivity is reported as metered.
      return true;
    }
    Network active = manager.getActiveNetwork();
    if (active == null) {
      return false;
    }
    return manager.isActiveNetworkMetered();
  }

  // Keeps the download out of the system Downloads UI.
  public static void hideFromDownloadsUi(DownloadManager.Request request) {
    request.setVisibleInDownloadsUi(false);
  }

  /**
   * Validates everything before touching state, so bad input throws IllegalArgumentException
   * without removing an existing download.
   */
  public final void startDownload(MethodCall call) {
    int build = requireIntArgument(call, "build");
    Object urlArgument = call.argument("url");
    Object sizeArgument = call.argument("size");
    Object meteredArgument = call.argument("allowMetered");
    Object titleArgument = call.argument("title");

    // Only an https URL with a non-empty host passes; a missing or non-string url fails the same
    // check.
    Uri uri = urlArgument instanceof String ? Uri.parse((String) urlArgument) : null;
    if (uri == null
        || !"https".equalsIgnoreCase(uri.getScheme())
        || uri.getHost() == null
        || uri.getHost().isEmpty()) {
      throw new IllegalArgumentException("url must be https");
    }
    if (!(meteredArgument instanceof Boolean)) {
      throw new IllegalArgumentException("allowMetered must be a bool");
    }
    boolean allowMetered = (Boolean) meteredArgument;
    // Only Integer or Long sizes count; negatives clamp to 0, and any other type means 0, which
    // queryStatus treats as unknown.
    long expectedSize =
        sizeArgument instanceof Integer || sizeArgument instanceof Long
            ? Math.max(0, ((Number) sizeArgument).longValue())
            : 0;
    String title =
        titleArgument instanceof String ? ((String) titleArgument).trim() : "";
    // A blank or missing title falls back to the application label.
    if (title.isEmpty()) {
      ApplicationInfo info = appContext.getApplicationInfo();
      title = String.valueOf(info.loadLabel(appContext.getPackageManager()));
    }

    // Handles an existing record for the same build. For example, a completed download or a
    // running one stored with allowMetered true and requested again with true is republished and
    // reused. The same download requested with false is removed and enqueued again, and failed or
    // idle records are always replaced. The stored metered flag defaults to true when absent.
    if (prefs.contains("id." + build)) {
      Map<String, Object> existing = queryStatus(build);
      boolean policyUnchanged =
          prefs.getBoolean("metered." + build, true) == allowMetered;
      // An existing active download is reused only when the transport
      // policy is unchanged; otherwise it is replaced below (remove +
      // recreate) at the cost of DownloadManager's own progress.
      if ("completed".equals(existing.get("status"))
          || (isActiveStatus(existing) && policyUnchanged)) {
        publishStatus(build, existing, true);
        schedulePoll(POLL_INTERVAL_MS);
        return;
      }
      removeBuild(build);
    }

    // Null when external storage is unavailable; no destination is then set, DownloadManager picks
    // its own location, and the build is marked internal so the finished file is later copied into
    // app storage.
    File updatesDir = appContext.getExternalFilesDir("updates");
    String fileName = apkFileName(build);
    DownloadManager.Request request =
        new DownloadManager.Request(uri)
            .setTitle(title)
            .setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE)
            .setAllowedOverMetered(allowMetered);
    hideFromDownloadsUi(request);
    // Remove same-build leftovers in both locations before enqueueing.
    deleteQuietly(new File(getUpdatesDir(), fileName));
    if (updatesDir != null) {
      deleteQuietly(new File(updatesDir, fileName));
      request.setDestinationInExternalFilesDir(appContext, "updates", fileName);
    }
    // Returns the download id that every later query, removal and copy for this build is keyed on.
    long id = downloadManager.enqueue(request);
    // commit writes synchronously, so the queryStatus call just below already sees the new id.
    prefs
        .edit()
        .putLong("id." + build, id)
        .putBoolean("metered." + build, allowMetered)
        .putLong("size." + build, expectedSize)
        // No external destination means the file is copied to app storage.
        .putBoolean("internal." + build, updatesDir == null)
        .commit();
    // Forced so the caller gets the new state even if its fingerprint equals an older one.
    publishStatus(build, queryStatus(build), true);
    schedulePoll(POLL_INTERVAL_MS);
  }

  // Maps the DownloadManager record of a build to a status snapshot.
  public final Map<String, Object> queryStatus(int build) {
    long id = prefs.getLong("id." + build, -1);
    long received = 0;
    long total = 0;
    if (id >= 0) {
      DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
      Cursor cursor = downloadManager.query(query);
      try {
        // A missing row also removes the prefs keys, so the build stops appearing in listBuildIds.
        if (cursor == null || !cursor.moveToFirst()) {
          // The record is gone; drop the stale entry.
          removeBuild(build);
          return buildStatus(build, "idle", 0, 0, "none");
        }
        int statusCode =
            cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
        int reason =
            cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
        received = cursor.getLong(
            cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
        total = cursor.getLong(
            cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        if (total <= 0) {
          total = prefs.getLong("size." + build, 0);
        }
        // Unknown status codes share the pending and paused branch.
        switch (statusCode) {
          case DownloadManager.STATUS_PENDING:
          case DownloadManager.STATUS_PAUSED:
          default: {
            // The metered flag defaults to true, so an absent key never forces waiting for Wi-Fi.
            boolean wantsUnmetered = !prefs.getBoolean("metered." + build, true);
            // Unmetered transport is required but not available.
            boolean waitingForWifi = wantsUnmetered && !hasUnmeteredNetwork();
            String state;
            if (statusCode == DownloadManager.STATUS_PAUSED) {
              // A paused download is "waitingForWifi" when the platform says it is queued for
              // Wi-Fi or when unmetered transport is required but missing; otherwise it is
              // "waitingForNetwork".
              state =
                  waitingForWifi || reason == DownloadManager.PAUSED_QUEUED_FOR_WIFI
                      ? "waitingForWifi"
                      : "waitingForNetwork";
            } else if (waitingForWifi) {
              state = "waitingForWifi";
            } else {
              // A pending download counts as "running" while any network is active.
              state = hasActiveNetwork() ? "running" : "waitingForNetwork";
            }
            return buildStatus(build, state, received, total, "none");
          }
          case DownloadManager.STATUS_RUNNING:
            return buildStatus(build, "running", received, total, "none");
          case DownloadManager.STATUS_SUCCESSFUL: {
            // The expected APK location; when present, its length is reported as both received and
            // total bytes.
            File apk = getApkFile(build);
            if (apk.isFile()) {
              return buildStatus(build, "completed", apk.length(), apk.length(), "none");
            }
            if (prefs.getBoolean("internal." + build, false)) {
              // No external destination: copy the downloaded file into app
              // storage and report it as running meanwhile.
              startInternalCopy(build, id);
              return buildStatus(build, "running", total, total, "none");
            }
            // Successful but neither the file is present nor a copy is expected: the record is
            // dropped and the build reads as idle.
            removeBuild(build);
            return buildStatus(build, "idle", 0, 0, "none");
          }
          case DownloadManager.STATUS_FAILED: {
            String failure = "unknown";
            // Only insufficient space gets its own failure code; every other reason reports
            // "unknown".
            if (reason == DownloadManager.ERROR_INSUFFICIENT_SPACE) {
              failure = "insufficientSpace";
            }
            // The record is kept; cleanup or a new download removes it.
            return buildStatus(build, "failed", received, total, failure);
          }
        }
      } finally {
        // The finally block closes the cursor on every return path, including the early idle and
        // completed returns.
        if (cursor != null) {
          cursor.close();
        }
      }
    }
    return buildStatus(build, "idle", 0, 0, "none");
  }

  /**
   * Negative byte counts clamp to 0. The keys set here are the ones read by isActiveStatus and
   * statusFingerprint.
   */
  public static Map<String, Object> buildStatus(
      int build, String status, long received, long total, String failure) {
    Map<String, Object> result = new HashMap<>();
    result.put("build", build);
    result.put("status", status);
    result.put("receivedBytes", Math.max(0, received));
    result.put("totalBytes", Math.max(0, total));
    result.put("failure", failure);
    return result;
  }

  /**
   * Completed, failed and idle snapshots are not active, so they end polling.
   */
  public static boolean isActiveStatus(Map<String, Object> status) {
    Object value = status.get("status");
    return "running".equals(value)
        || "waitingForNetwork".equals(value)
        || "waitingForWifi".equals(value);
  }

  public final boolean hasActiveNetwork() {
    ConnectivityManager manager = getConnectivityManager();
    return manager != null && manager.getActiveNetwork() != null;
  }

  public final boolean hasUnmeteredNetwork() {
    ConnectivityManager manager = getConnectivityManager();
    return manager != null
        && manager.getActiveNetwork() != null
        && !manager.isActiveNetworkMetered();
  }

  /**
   * Clears every trace of a build: the DownloadManager record, the APK in both locations, the
   * ".part" copy file, the stored keys, the published fingerprint and any verification of it.
   */
  public final void removeBuild(int build) {
    long id = prefs.getLong("id." + build, -1);
    File privateFile = getApkFile(build);
    File legacyFile = new File(getUpdatesDir(), apkFileName(build));
    if (id >= 0) {
      try {
        downloadManager.remove(id);
      } catch (RuntimeException ignored) {
        // Best effort: the preference removal still prevents reuse.
      }
    }
    deleteQuietly(privateFile);
    deleteQuietly(legacyFile);
    // copyDownloadedFile writes to this ".part" path before renaming it into app storage.
    deleteQuietly(new File(legacyFile.getPath() + ".part"));
    prefs
        .edit()
        .remove("id." + build)
        .remove("metered." + build)
        .remove("size." + build)
        .remove("internal." + build)
        .commit();
    lastStatuses.remove(build);
    if (verifiedBuild == build) {
      verifiedBuild = -1;
    }
  }

  /**
   * Removes every tracked build except keepBuild, then deletes plain files in both update
   * directories. Only a file named exactly like the kept build's APK survives, and subdirectories
   * are left alone.
   */
  public final void cleanupOldFiles(Integer keepBuild) {
    for (int build : listBuildIds()) {
      if (keepBuild == null || build != keepBuild) {
        removeBuild(build);
      }
    }
    String keepName = keepBuild == null ? null : apkFileName(keepBuild);
    File[] dirs = {
      appContext.getExternalFilesDir("updates"),
      getUpdatesDir(),
    };
    for (File dir : dirs) {
      File[] children = dir == null ? null : dir.listFiles();
      if (children == null) {
        continue;
      }
      for (File child : children) {
        if (child.isFile() && !child.getName().equals(keepName)) {
          deleteQuietly(child);
        }
      }
    }
  }

  /**
   * Below API 26 there is no per-app install permission, so this returns true.
   */
  public final boolean canInstallPackages() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
        || appContext.getPackageManager().canRequestPackageInstalls();
  }

  /**
   * On API 26+ this opens the per-app "install unknown apps" screen for this package; older
   * releases get the general security settings. A launch failure is ignored.
   */
  public final void openInstallSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      startActivitySafely(
          new Intent(
              Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
              Uri.parse("package:" + appContext.getPackageName())));
    } else {
      startActivitySafely(new Intent(Settings.ACTION_SECURITY_SETTINGS));
    }
  }

  /**
   * Checks permission first, then that this exact build was verified and that its file still
   * matches the recorded length and modification time. For example, if build 42 was verified at
   * 1000 bytes and the file is rewritten afterwards, the length or time differs and "failed" is
   * returned.
   */
  public final String installUpdate(int build) {
    if (!canInstallPackages()) {
      return "needsPermission";
    }
    File file = getApkFile(build);
    if (build != verifiedBuild
        || !file.isFile()
        || file.length() != verifiedLength
        || file.lastModified() != verifiedModified) {
      return "failed";
    }
    Uri uri = null;
    try {
      // getUriForFile throws IllegalArgumentException when the file lies outside the provider's
      // configured paths, which is reported as "failed".
      uri =
          FileProvider.getUriForFile(
              appContext,
              appContext.getPackageName() + ".appupdate.fileprovider",
              file);
    } catch (IllegalArgumentException ignored) {
      return "failed";
    }
    Intent intent =
        new Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    return startActivitySafely(intent) ? "launched" : "failed";
  }

  /**
   * Returns whether the launch was handed off; any RuntimeException becomes false.
   */
  public final boolean startActivitySafely(Intent intent) {
    try {
      if (activity != null) {
        activity.startActivity(intent);
      } else {
        appContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      }
      return true;
    } catch (RuntimeException ignored) {
      // ActivityNotFound, SecurityException, or BadTokenException must
      // not crash the update surface.
      return false;
    }
  }

  /**
   * Does nothing while a poll is already pending or no listener is attached.
   */
  public final void schedulePoll(long delayMillis) {
    if (checkScheduled || eventSink == null) {
      return;
    }
    checkScheduled = true;
    mainHandler.postDelayed(pollTask, delayMillis);
  }

  /**
   * Clears the flag even if nothing was posted, so a later schedulePoll can post again.
   */
  public final void cancelPoll() {
    mainHandler.removeCallbacks(pollTask);
    checkScheduled = false;
  }

  /**
   * Forced events still record their fingerprint, so the next identical unforced poll stays
   * silent.
   */
  public final void publishStatus(
      int build, Map<String, Object> status, boolean forceEvent) {
    if (eventSink == null) {
      return;
    }
    String fingerprint = statusFingerprint(status);
    if (!forceEvent && fingerprint.equals(lastStatuses.get(build))) {
      // Only changes are published unless forced.
      return;
    }
    lastStatuses.put(build, fingerprint);
    eventSink.success(status);
  }

  /**
   * Joins status, received bytes, total bytes and failure, e.g. "running|1024|4096|none"; any byte
   * change yields a new fingerprint and so a new event.
   */
  public static String statusFingerprint(Map<String, Object> status) {
    return status.get("status")
        + "|"
        + status.get("receivedBytes")
        + "|"
        + status.get("totalBytes")
        + "|"
        + status.get("failure");
  }

  public final Runnable pollTask =
      new Runnable() {
        @Override
        public void run() {
          // Cleared before refreshing so that refreshStatuses can schedule the next poll.
          checkScheduled = false;
          refreshStatuses();
        }
      };

  /**
   * Queries each tracked build, publishes changes and reschedules while any build is active.
   */
  public final void refreshStatuses() {
    if (eventSink == null) {
      return;
    }
    boolean active = false;
    for (int build : listBuildIds()) {
      Map<String, Object> status;
      try {
        status = queryStatus(build);
      } catch (RuntimeException ignored) {
        // A transient per-build failure must not stop the poll loop.
        active = true;
        continue;
      }
      // During polling, idle means the record vanished and queryStatus already removed the build,
      // so the listener is told it failed; the build is not listed on the next poll.
      if ("idle".equals(status.get("status"))) {
        status = buildStatus(build, "failed", 0, 0, "unknown");
      }
      publishStatus(build, status, false);
      active = active || isActiveStatus(status);
    }
    if (active) {
      // Keep polling while any download is still active.
      schedulePoll(POLL_INTERVAL_MS);
    }
  }

  /**
   * Builds are the numeric suffixes of "id." keys; keys whose suffix does not parse are skipped.
   */
  public final List<Integer> listBuildIds() {
    List<Integer> result = new ArrayList<>();
    for (String key : prefs.getAll().keySet()) {
      if (key.startsWith("id.")) {
        try {
          result.add(Integer.parseInt(key.substring(3)));
        } catch (NumberFormatException ignored) {
        }
      }
    }
    return result;
  }

  /**
   * Checks the arguments first, then requires a completed download. Otherwise it replies "missing"
   * and clears any earlier verification of this build, so install is refused.
   */
  public final void verifyDownload(MethodCall call, MethodChannel.Result result) {
    int build = requireIntArgument(call, "build");
    Object sizeArgument = call.argument("size");
    Object sha256Argument = call.argument("sha256");
    Object packageArgument = call.argument("packageName");
    Object certArgument = call.argument("signingCertSha256");
    if ((!(sizeArgument instanceof Integer) && !(sizeArgument instanceof Long))
        || !(sha256Argument instanceof String)
        || !(packageArgument instanceof String)
        || !(certArgument instanceof String)) {
      throw new IllegalArgumentException(
          "size, sha256, packageName, signingCertSha256 required");
    }
    ApkVerifier.ExpectedApk expected =
        new ApkVerifier.ExpectedApk(
            ((Number) sizeArgument).longValue(),
            (String) sha256Argument,
            (String) packageArgument,
            build,
            (String) certArgument);
    if (!"completed".equals(queryStatus(build).get("status"))) {
      if (verifiedBuild == build) {
        verifiedBuild = -1;
      }
      result.success("missing");
      return;
    }
    File file = getApkFile(build);
    // Hashing the APK is slow IO, so it runs off the main thread.
    executor.execute(
        () -> verifyInBackground(file, expected, build, result));
  }

  private void verifyInBackground(
      File file, ApkVerifier.ExpectedApk expected, int build, MethodChannel.Result result) {
    // Captured before hashing; installUpdate compares against these, so a file changed after this
    // point no longer matches.
    long fileLength = file.length();
    long fileModified = file.lastModified();
    String verdict;
    try {
      verdict = ApkVerifier.verify(file, expected, packageInfoSource);
    } catch (RuntimeException ignored) {
      // Never leave the caller without a reply.
      verdict = null;
    }
    final String outcome = verdict;
    // The verdict is applied on the main thread, where the verified* fields are read.
    mainHandler.post(() -> reportVerification(outcome, build, fileLength, fileModified, result));
  }

  /**
   * Only "ok" records the build as verified; any other verdict for the verified build revokes it.
   * A null verdict, from an exception, becomes an error reply.
   */
  private void reportVerification(
      String verdict, int build, long fileLength, long fileModified,
      MethodChannel.Result result) {
    if (disposed) {
      return;
    }
    if ("ok".equals(verdict)) {
      verifiedBuild = build;
      verifiedLength = fileLength;
      verifiedModified = fileModified;
    } else if (verifiedBuild == build) {
      verifiedBuild = -1;
    }
    if (verdict == null) {
      result.error("app_update_failed", "verify failed", null);
    } else {
      result.success(verdict);
    }
  }

  /**
   * Gives ApkVerifier the installed app's signature info and that of the downloaded archive; a
   * lookup that fails yields null.
   */
  public final ApkVerifier.PackageInfoProvider packageInfoSource =
      new ApkVerifier.PackageInfoProvider() {
        @Override
        public ApkVerifier.SignatureInfo currentPackageInfo() {
          try {
            PackageInfo info =
                appContext
                    .getPackageManager()
                    .getPackageInfo(appContext.getPackageName(), packageFlags(false));
            return toSignatureInfo(info);
          } catch (PackageManager.NameNotFoundException ignored) {
            return null;
          }
        }

        @Override
        public ApkVerifier.SignatureInfo archivePackageInfo(File file) {
          PackageInfo info =
              appContext
                  .getPackageManager()
                  .getPackageArchiveInfo(file.getAbsolutePath(), packageFlags(true));
          return info == null ? null : toSignatureInfo(info);
        }
      };

  public static ApkVerifier.SignatureInfo toSignatureInfo(PackageInfo info) {
    // Collects the signer certificate digests, preferring the APK contents
    // signers on Android 9+ and falling back to the legacy signatures.
    Signature[] signers = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null) {
      signers = info.signingInfo.getApkContentsSigners();
    }
    if (signers == null) {
      signers = info.signatures;
    }
    List<String> certificates = new ArrayList<>();
    if (signers != null) {
      for (Signature signature : signers) {
        certificates.add(ApkVerifier.digestOf(signature.toByteArray()));
      }
    }
    // Same API split as versionCodeOf.
    long code;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      code = info.getLongVersionCode();
    } else {
      code = info.versionCode;
    }
    return new ApkVerifier.SignatureInfo(info.packageName, code, certificates);
  }

  /**
   * Accepts Integer or Long values from 1 to Integer.MAX_VALUE. For example, 0 and 3000000000 fail
   * as out of range, and the string "5" fails as not an integer.
   */
  public static int requireIntArgument(MethodCall call, String name) {
    Object value = call.argument(name);
    if (!(value instanceof Integer || value instanceof Long)) {
      throw new IllegalArgumentException(name + " must be an integer");
    }
    long asLong = ((Number) value).longValue();
    if (asLong < 1 || asLong > Integer.MAX_VALUE) {
      throw new IllegalArgumentException(name + " is out of range");
    }
    return (int) asLong;
  }

  /**
   * Uses app storage when external storage is unavailable or the build is flagged internal. For
   * example, an internal build 7 maps to files/updates/update-7.apk.
   */
  public final File getApkFile(int build) {
    File externalDir = appContext.getExternalFilesDir("updates");
    boolean internal =
        externalDir == null || prefs.getBoolean("internal." + build, false);
    File dir = internal ? getUpdatesDir() : externalDir;
    return new File(dir, apkFileName(build));
  }

  // Deterministic file name per build.
  public static String apkFileName(int build) {
    return "update-" + build + ".apk";
  }

  public final ConnectivityManager getConnectivityManager() {
    return (ConnectivityManager)
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  // --- copy of finished downloads into app storage ---

  // Copies a finished download into app storage, with at most one copy
  // running per build.
  public final void startInternalCopy(int build, long downloadId) {
    // internalCopies is touched only on the main thread. add fails while a copy is in flight.
    if (!internalCopies.add(build)) {
      // A copy is already running.
      return;
    }
    // Resolved now on the main thread, from the same prefs flag that queryStatus uses to find the
    // file.
    File target = getApkFile(build);
    executor.execute(() -> copyInBackground(downloadId, target, build));
  }

  private void copyInBackground(long downloadId, File target, int build) {
    // Runs on the executor; the result is handled on the main thread.
    boolean ready = copyDownloadedFile(downloadId, target);
    // The outcome goes back to the main thread, where internalCopies and prefs checks happen.
    mainHandler.post(() -> reportCopy(build, downloadId, target, ready));
  }

  private void reportCopy(
      int build, long downloadId, File target, boolean ready) {
    // Released first, so a later poll can start a new copy if this one failed.
    internalCopies.remove(build);
    // A cancelled or replaced build no longer stores this id; for example, after removeBuild
    // getLong returns -1, so the copied file is deleted.
    if (prefs.getLong("id." + build, -1) != downloadId) {
      // Superseded (build replaced or cancelled while the copy ran): this
      // copy's output must not survive.
      deleteQuietly(target);
      return;
    }
    if (!ready) {
      removeBuild(build);
      publishStatus(build, buildStatus(build, "failed", 0, 0, "unknown"), true);
    }
    // On success the copied file stays; the next poll reports it as completed.
  }

  /**
   * Streams the download into a ".part" file and renames it onto the target, so the target name
   * only appears once the copy is complete. openDownloadedFile throws FileNotFoundException when
   * the file is unavailable, which lands in the catch and returns false.
   */
  public final boolean copyDownloadedFile(long downloadId, File target) {
    InputStream input = null;
    OutputStream output = null;
    try {
      File part = new File(target.getPath() + ".part");
      File parent = target.getParentFile();
      if (parent != null) {
        parent.mkdirs();
      }
      input =
          new ParcelFileDescriptor.AutoCloseInputStream(
              downloadManager.openDownloadedFile(downloadId));
      output = new FileOutputStream(part);
      byte[] buffer = new byte[65536];
      int length;
      while ((length = input.read(buffer)) != -1) {
        output.write(buffer, 0, length);
      }
      // Closed and nulled before the rename so the finally block does not close them again.
      output.close();
      output = null;
      input.close();
      input = null;
      if (part.renameTo(target)) {
        return true;
      }
      deleteQuietly(part);
      return false;
    } catch (IOException | RuntimeException ignored) {
      deleteQuietly(new File(target.getPath() + ".part"));
      return false;
    } finally {
      closeQuietly(input);
      closeQuietly(output);
    }
  }

  /**
   * Not created here; copyDownloadedFile creates it before writing.
   */
  public final File getUpdatesDir() {
    return new File(appContext.getFilesDir(), "updates");
  }

  // Best-effort delete; a SecurityException is ignored.
  public static void deleteQuietly(File file) {
    if (file != null) {
      try {
        file.delete();
      } catch (SecurityException ignored) {
      }
    }
  }

  private void closeQuietly(Closeable closeable) {
    if (closeable == null) {
      return;
    }
    try {
      closeable.close();
    } catch (IOException ignored) {
    }
  }

  /**
   * Sets disposed first so verification results still queued drop their reply. The channels are
   * then detached, polling stopped and the executor shut down, which lets queued tasks finish but
   * accepts no new ones.
   */
  public void dispose() {
    disposed = true;
    methodChannel.setMethodCallHandler(null);
    eventChannel.setStreamHandler(null);
    cancelPoll();
    eventSink = null;
    // Let queued work finish without blocking teardown.
    executor.shutdown();
    activity = null;
  }
}
