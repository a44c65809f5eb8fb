/*
 * Runs the app under Robolectric as a scripted session: main starts the single JUnit test, which
 * launches MainActivity and then reads commands from standard input, passing each one to run. A
 * command either invokes a platform channel on the current or the previous FlutterEngine, or
 * changes the simulated device through Robolectric shadows. The two nested shadows keep static
 * state: download and set write it, and the app reads it back when it queries DownloadManager or
 * asks for external storage. After each successful command, settle runs services, the app-update
 * executor and the main looper twice, registers new APKs, and prints new downloads and started
 * activities.
 */
package com.fenvatra.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessagingService;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.CodeSigner;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import host.ServiceHost;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The app's start. Robolectric plays Android and launches MainActivity; this class plays the Dart
 * UI, the user and the device from standard input, one line at a time (see the README), and
 * prints the replies, events and what the device shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStart.HostDownloadManager.class, AppStart.HostContext.class})
public class AppStart {
    // Lets the test class run as a program. The exit status is 0 only when JUnit reports success,
    // and each failure's trace goes to standard error.
    public static void main(String[] args) {
        org.junit.runner.Result result = new JUnitCore().run(AppStart.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** DownloadManager as the host drives it: the reason of a record, and its file once finished. */
    @Implements(DownloadManager.class)
    public static class HostDownloadManager extends ShadowDownloadManager {
        /**
         * Reason codes keyed by download id, written by the fail step. Any id missing here reads
         * as reason 0. The map is static so the session can write it without holding the shadow
         * instance.
         */
        static final Map<Long, Integer> reasons = new HashMap<>();
        /**
         * Host file for each download id, written by the complete step. This is the source file,
         * not the copy at the request's destination, so tamper never changes what
         * openDownloadedFile returns.
         */
        static final Map<Long, File> files = new HashMap<>();

        /**
         * Column indexes are resolved once, and getColumnIndexOrThrow throws if either column is
         * missing. Only getInt on the reason column is answered from reasons, keyed by the row's
         * id; every other read passes through. For example, after "download 3 fail
         * insufficientSpace", the reason of row 3 reads ERROR_INSUFFICIENT_SPACE and the reason of
         * row 4 reads 0.
         */
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            Cursor cursor = super.query(query);
            int reason = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON);
            int id = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID);
            return new CursorWrapper(cursor) {
                @Override
                public int getInt(int column) {
                    return column == reason ? reasons.getOrDefault(getLong(id), 0) : super.getInt(column);
                }
            };
        }

        /**
         * Opens the recorded file read-only. An id that was never completed throws
         * FileNotFoundException, naming the download.
         */
        @Implementation
        protected ParcelFileDescriptor openDownloadedFile(long id) throws FileNotFoundException {
            File file = files.get(id);
            if (file == null) throw new FileNotFoundException("download " + id);
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    /** A device whose shared storage can be taken away. */
    @Implements(className = "android.app.ContextImpl")
    public static class HostContext extends ShadowContextImpl {
        /**
         * While true, getExternalFilesDir returns null for every type. "set externalStorage false"
         * turns it on, and registerArchives then skips the external updates directory.
         */
        static boolean noExternalStorage;

        @Implementation
        @Override
        protected File getExternalFilesDir(String type) {
            return noExternalStorage ? null : super.getExternalFilesDir(type);
        }
    }

    private Application app;
    private ServiceHost services;
    private ActivityController<MainActivity> controller;
    private FlutterEngine engine;
    // The engine that was current before the last recreate or configure, so "old" commands can
    // still reach it. It is null until one of those commands has run.
    private FlutterEngine oldEngine;
    // APK paths already given to the package manager, each mapped to its modification time at
    // registration. Only the key is checked.
    private final Map<String, Long> archives = new HashMap<>();
    // Download ids already announced, so settle prints each enqueued download once.
    private final java.util.Set<Long> downloads = new java.util.HashSet<>();

    // Device state is prepared before the activity exists: cached importance and a fixed
    // ANDROID_ID. setup then takes MainActivity through its start so its engine is ready. Input
    // lines are trimmed, and blank lines and lines starting with # are skipped. When a command
    // throws, its exception is printed as "host: ..." and settle is skipped for that line, so its
    // pending work runs after the next successful command.
    @Test
    public void session() throws Exception {
        app = org.robolectric.RuntimeEnvironment.getApplication();
        services = new ServiceHost(app);
        // Starts cached, so any foreground check in the app sees the background until "set
        // foreground true".
        setForeground(false);
        android.provider.Settings.Secure.putString(app.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "5f3c9a1e7b2d4c60");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        engine = controller.get().getFlutterEngine();
        System.out.println("started " + app.getPackageName() + ": MainActivity with engine generation "
                + EngineGenerations.current());
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                run(line);
                settle();
            } catch (Exception error) {
                System.out.println("host: " + error);
            }
        }
    }

    // rest is everything after the first word, trimmed, so push receives its whole JSON even when
    // it contains spaces. The split keeps at most three parts, so for set and download the third
    // word holds the remainder of the line. Any first word not matched below is taken as a channel
    // name, and the whole line is sent to the current engine.
    private void run(String line) throws Exception {
        String[] words = line.split("\\s+", 3);
        String rest = words.length > 1 ? line.substring(words[0].length()).trim() : "";
        switch (words[0]) {
            // Sends "CHANNEL METHOD [ARGS]" to the previous engine, which is null until recreate
            // or configure has run.
            case "old": send(oldEngine, rest); return;
            case "listen": listen(words[1]); return;
            case "cancel": engine.getDartExecutor().cancel(words[1], null); return;
            // Advances the main looper's clock by the given milliseconds, running every task that
            // comes due.
            case "wait": shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(words[1]))); return;
            case "recreate":
                // Keeps the outgoing engine so messages to the previous engine generation can
                // still be sent after recreation.
                oldEngine = engine;
                controller.recreate();
                engine = controller.get().getFlutterEngine();
                System.out.println("activity recreated, engine generation " + EngineGenerations.current());
                return;
            case "configure":
                oldEngine = engine;
                // The activity stays as it is; only a new engine goes through
                // configureFlutterEngine, and later commands target that engine.
                engine = new FlutterEngine();
                controller.get().configureFlutterEngine(engine);
                System.out.println("engine configured again, generation " + EngineGenerations.current());
                return;
            case "destroy": controller.pause().stop().destroy(); System.out.println("activity destroyed"); return;
            case "show": show(); return;
            case "tap-bubble":
                // Clicks every application-overlay window attached at this moment.
                for (View view : overlays()) view.performClick();
                return;
            case "set": set(words[1], words[2]); return;
            case "signer": installedSigner(new File(words[1])); return;
            case "download": download(words[1], words[2].split("\\s+")); return;
            case "push": push(new JSONObject(rest)); return;
            default: send(engine, line);
        }
    }

    /** CHANNEL METHOD [JSON arguments], answered through a Result that prints the reply. */
    private void send(FlutterEngine target, String text) throws Exception {
        // Splits into channel, method and, optionally, a single JSON value, which
        // InstallationStore.toValue converts before the MethodCall is built. Without it the call
        // carries null. For example, "ch m [1,2]" calls method m on channel ch with the array. The
        // Result prints whenever the handler calls it, so a reply posted to the looper appears
        // during settle.
        String[] words = text.split("\\s+", 3);
        Object arguments = words.length > 2 ? InstallationStore.toValue(new JSONTokener(words[2]).nextValue()) : null;
        String label = words[0] + " " + words[1];
        target.getDartExecutor().invokeMethod(words[0], new MethodCall(words[1], arguments), new MethodChannel.Result() {
            @Override public void success(Object result) {
                System.out.println(label + " -> " + JSONObject.wrap(result));
            }

            @Override public void error(String code, String message, Object details) {
                System.out.println(label + " -> error " + code + ": " + message);
            }

            @Override public void notImplemented() {
                System.out.println(label + " -> not implemented");
            }
        });
    }

    private void listen(String channel) {
        // Subscribes on the current engine, printing each event, error and end of stream. A false
        // result from listen is reported as no stream handler on that channel.
        DartExecutor executor = engine.getDartExecutor();
        boolean listening = executor.listen(channel, null, new EventChannel.EventSink() {
            @Override public void success(Object event) {
                System.out.println("event " + channel + ": " + JSONObject.wrap(event));
            }

            @Override public void error(String code, String message, Object details) {
                System.out.println("event " + channel + ": error " + code + ": " + message);
            }

            @Override public void endOfStream() {
                System.out.println("event " + channel + ": end");
            }
        });
        if (!listening) System.out.println("no stream handler on " + channel);
    }

    /** What a user or the device decides. */
    private void set(String what, String value) {
        // Boolean.parseBoolean treats anything but "true" (in any case) as off. network ignores
        // that and reads value as a word instead. An unknown setting throws before the device line
        // is printed, so the printed line only confirms applied settings.
        boolean on = Boolean.parseBoolean(value);
        switch (what) {
            case "overlay": ShadowSettings.setCanDrawOverlays(on); break;
            case "batteryOptimizationIgnored":
                shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), on);
                break;
            case "notifications": shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(on); break;
            case "foreground": setForeground(on); break;
            case "keyguardLocked": shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(on); break;
            case "installPermission": shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(on); break;
            // The flag means storage is missing, so it is the inverse of the setting.
            case "externalStorage": HostContext.noExternalStorage = !on; break;
            case "network": {
                ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
                // "unmetered" gives a connected Wi-Fi network, "none" removes the active network,
                // and any other value gives a connected mobile network.
                int type = "unmetered".equals(value) ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
                shadowOf(manager).setActiveNetworkInfo("none".equals(value) ? null : ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
                break;
            }
            default: throw new IllegalArgumentException("unknown setting " + what);
        }
        System.out.println("device: " + what + " = " + value);
    }

    private void setForeground(boolean foreground) {
        services.setImportance(foreground
                ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
    }

    /** download ID running RECEIVED TOTAL | complete FILE | tamper | fail insufficientSpace|REASON */
    private void download(String idText, String[] words) throws IOException {
        // Drives a request that the app already enqueued, found by its id. "download 1 running 512
        // 2048" sets the status and the byte counts. complete copies the source to the request's
        // destination, if it has one, and reports the source length as both received and total.
        // tamper appends one zero byte to the destination copy only. fail takes
        // "insufficientSpace" or a numeric reason, which the wrapped query then returns.
        long id = Long.parseLong(idText);
        DownloadManager manager = app.getSystemService(DownloadManager.class);
        ShadowDownloadManager.ShadowRequest request =
                shadowOf(((ShadowDownloadManager) Shadow.extract(manager)).getRequest(id));
        switch (words[0]) {
            case "running":
                request.setStatus(DownloadManager.STATUS_RUNNING);
                request.setBytesSoFar(Long.parseLong(words[1]));
                request.setTotalSize(Long.parseLong(words[2]));
                break;
            case "complete": {
                File source = new File(words[1]);
                if (request.getDestination() != null) {
                    File target = new File(request.getDestination().getPath());
                    // Creates the destination's directories so Files.copy does not fail on a
                    // missing parent.
                    target.getParentFile().mkdirs();
                    Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                HostDownloadManager.files.put(id, source);
                request.setBytesSoFar(source.length());
                request.setTotalSize(source.length());
                request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
                break;
            }
            case "tamper": {
                File file = new File(request.getDestination().getPath());
                Files.write(file.toPath(), new byte[] {0}, java.nio.file.StandardOpenOption.APPEND);
                break;
            }
            case "fail":
                HostDownloadManager.reasons.put(id, "insufficientSpace".equals(words[1])
                        ? DownloadManager.ERROR_INSUFFICIENT_SPACE : Integer.parseInt(words[1]));
                request.setStatus(DownloadManager.STATUS_FAILED);
                break;
            default: throw new IllegalArgumentException("unknown download step " + words[0]);
        }
        System.out.println("device: download " + id + " " + String.join(" ", words));
    }

    /** The installed app's signing certificate, read from a signed APK. */
    private void installedSigner(File apk) throws IOException {
        // Replaces the installed package's signing data with the certificates of the given APK. It
        // then prints the first certificate's digest as ApkVerifier computes it.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        sign(info, apk);
        System.out.println("device: installed app signed by " + ApkVerifier.digestOf(info.signatures[0].toByteArray()));
    }

    /** Sets the signers the device would read from the APK's jar signature. */
    private static void sign(PackageInfo info, File apk) throws IOException {
        // A JarFile opened with verification on checks an entry only after all of its bytes have
        // been read. That is why the manifest is read to the end first; without that read
        // getCodeSigners returns null. Each signer contributes the first certificate of its path,
        // and an unsigned APK yields an empty array. The same array goes into signingInfo and into
        // the older signatures field.
        List<Signature> signatures = new ArrayList<>();
        try (JarFile jar = new JarFile(apk, true)) {
            // Only the manifest entry's signers are taken as the APK's signers.
            JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
            try (InputStream in = jar.getInputStream(manifest)) {
                in.readAllBytes();
            }
            CodeSigner[] signers = manifest.getCodeSigners();
            for (int i = 0; signers != null && i < signers.length; i++) {
                try {
                    signatures.add(new Signature(signers[i].getSignerCertPath().getCertificates().get(0).getEncoded()));
                } catch (java.security.cert.CertificateEncodingException error) {
                    throw new IOException(error);
                }
            }
        }
        Signature[] array = signatures.toArray(new Signature[0]);
        SigningInfo signingInfo = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(signingInfo)).setSignatures(array);
        info.signingInfo = signingInfo;
        info.signatures = array;
    }

    /** The device reads each downloaded APK as it appears, as PackageManager would. */
    private void registerArchives() throws IOException {
        // Scans the internal updates directory and, when shared storage is present, the external
        // one for .apk files. A path already in archives is skipped. A file that
        // getPackageArchiveInfo cannot parse is not recorded, so it is tried again on every later
        // settle. Each registered archive carries the signers of its own jar signature, so a
        // verifier reading it sees its real certificates.
        List<File> dirs = new ArrayList<>();
        dirs.add(new File(app.getFilesDir(), "updates"));
        // Null while HostContext hides shared storage, so that directory is left out.
        if (app.getExternalFilesDir("updates") != null) dirs.add(app.getExternalFilesDir("updates"));
        for (File dir : dirs) {
            File[] apks = dir.listFiles((parent, name) -> name.endsWith(".apk"));
            for (int i = 0; apks != null && i < apks.length; i++) {
                File apk = apks[i];
                if (archives.containsKey(apk.getPath())) continue;
                PackageInfo info = app.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
                if (info == null) continue;
                sign(info, apk);
                shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), info);
                archives.put(apk.getPath(), apk.lastModified());
            }
        }
    }

    /** push {extras}: a RECEIVE intent as FCM hands it to the service the manifest declares. */
    private void push(JSONObject extras) throws Exception {
        // Pushes arrive over time; FCM tags its notifications by the uptime clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Each top-level key of the JSON becomes a string extra on the intent.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            intent.putExtra(key, extras.getString(key));
        }
        // Finds the service by resolving the MESSAGING_EVENT action inside the app's own package.
        // Robolectric then creates it and hands it the intent through handleIntent. The service is
        // destroyed afterwards, so each push goes to a new instance.
        String service = app.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0).serviceInfo.name;
        @SuppressWarnings("unchecked")
        Class<? extends FirebaseMessagingService> type = (Class<? extends FirebaseMessagingService>) Class.forName(service);
        org.robolectric.android.controller.ServiceController<? extends FirebaseMessagingService> running =
                Robolectric.buildService(type, intent).create();
        running.get().handleIntent(intent);
        running.destroy();
        System.out.println("device: push delivered to " + type.getSimpleName());
    }

    // Keeps only windows of type TYPE_APPLICATION_OVERLAY; windows of any other type are skipped.
    private List<View> overlays() {
        List<View> views = new ArrayList<>();
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf(app.getSystemService(WindowManager.class));
        for (View view : windows.getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) views.add(view);
        }
        return views;
    }

    private void show() {
        // For each active notification, prints its id, channel, title and text, the count when
        // number is above zero, and each action title in brackets. Each overlay view is then
        // printed as a TextView.
        for (StatusBarNotification shown : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification notification = shown.getNotification();
            StringBuilder actions = new StringBuilder();
            for (int i = 0; notification.actions != null && i < notification.actions.length; i++) {
                actions.append(" [").append(notification.actions[i].title).append("]");
            }
            System.out.println("device: notification " + shown.getId() + " on " + notification.getChannelId()
                    + ": " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + (notification.number > 0 ? " (number " + notification.number + ")" : "") + actions);
        }
        for (View view : overlays()) {
            System.out.println("device: overlay window showing \"" + ((TextView) view).getText() + "\"");
        }
    }

    /** Lets the app's work run as the device would: services, background tasks, posted replies. */
    private void settle() throws Exception {
        // Runs two rounds so that work queued by one step, such as a looper reply that starts a
        // service, is run by the next round. The empty task's get returns only once that task has
        // run on the update executor. Rejection from a shut-down executor and execution failures
        // are ignored.
        for (int round = 0; round < 2; round++) {
            services.settle();
            MainActivity activity = controller.get();
            if (activity.appUpdateHandler != null) {
                try {
                    activity.appUpdateHandler.executor.submit(() -> { }).get();
                } catch (java.util.concurrent.RejectedExecutionException | ExecutionException ignored) {
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Runs after the looper so APKs written during this round are registered before the
            // next round.
            registerArchives();
        }
        // Every record is visited, but downloads.add is true only for an unseen id, so each
        // download is announced once, with its URI.
        try (Cursor records = app.getSystemService(DownloadManager.class).query(new DownloadManager.Query())) {
            while (records.moveToNext()) {
                long id = records.getLong(records.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
                if (downloads.add(id)) {
                    System.out.println("device: download " + id + " enqueued for "
                            + records.getString(records.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)));
                }
            }
        }
        // getNextStartedActivity removes each intent as it returns it, so each started activity is
        // printed once.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("device: activity started " + started.getAction() + " " + started.getDataString()
                    + (started.getComponent() == null ? "" : " " + started.getComponent().getShortClassName()));
        }
    }
}
