/*
 * Exercises the update method channel and its progress event channel through the handler that
 * MainActivity wires into its engine, under Robolectric with host shadows for DownloadManager and
 * the context. Each test launches the activity, signs the installed package with a fixed
 * certificate, starts on Wi-Fi and refuses install permission. Helpers send calls, drain the
 * handler's executor and the main looper, and play DownloadManager and PackageManager by finishing
 * requests and registering archive info at the handler's target file. The tests cover argument
 * checks, progress events, cancelling, copying into app storage, verification verdicts, install
 * and cleanup.
 */
package com.fenvatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSigningInfo;

/** The update flow through AppUpdateHandler as MainActivity creates it; the test plays the device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStart.HostDownloadManager.class, AppStart.HostContext.class})
public class AppUpdateHandlerTest {
    // Method channel name; progress events arrive on this name plus /progress.
    private static final String CHANNEL = "chatsmi/app_update";
    // Certificate of the installed package and of matching archives; expected() sends its digest
    // as the signing certificate.
    private static final byte[] RELEASE_CERT = {1, 2, 3};
    private Application app;
    private MainActivity activity;
    private FlutterEngine engine;
    private final List<Object> events = new ArrayList<>();
    // Bytes that every simulated download holds; their length and SHA-256 become the expected size
    // and hash.
    private byte[] apk = "an update".getBytes();

    @Before
    public void launch() {
        // Static flag on the host context shadow; one test turns it on, so it is reset before each
        // test.
        AppStart.HostContext.noExternalStorage = false;
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        engine = activity.getFlutterEngine();
        // Signs the installed package so verification has a release signer to compare with; the
        // signerChanged test re-signs it.
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        sign(installed, RELEASE_CERT);
        network(ConnectivityManager.TYPE_WIFI);
        // Install permission starts refused, so install answers needsPermission until a test
        // grants it.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
    }

    // Sets the certificate both through SigningInfo and through the older signatures field, so the
    // same signer is seen through either.
    private static void sign(PackageInfo info, byte[] certificate) {
        Signature[] signatures = {new Signature(certificate)};
        SigningInfo signingInfo = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(signingInfo)).setSignatures(signatures);
        info.signingInfo = signingInfo;
        info.signatures = signatures;
    }

    // Makes the active network a connected one of the given type; the tests treat TYPE_MOBILE as
    // metered and TYPE_WIFI as not.
    private void network(int type) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    // Records each progress event as "status failure", for example "failed insufficientSpace", so
    // a test can compare the whole sequence.
    private void listen() {
        engine.getDartExecutor().listen(CHANNEL + "/progress", null, new EventChannel.EventSink() {
            @Override public void success(Object event) { events.add(((Map<?, ?>) event).get("status") + " " + ((Map<?, ?>) event).get("failure")); }
            @Override public void error(String code, String message, Object details) {}
            @Override public void endOfStream() {}
        });
    }

    /** The reply once the handler's background work and posted replies have run. */
    private Object call(String method, Map<String, Object> arguments) throws Exception {
        // The holder may still read "no reply" here, because the handler answers after its
        // background work.
        Object[] reply = MainActivityTest.send(engine, CHANNEL, method, arguments);
        // Waiting on an empty task submitted behind the handler's work lets that work run first;
        // idling the main looper then delivers the replies it posted.
        activity.appUpdateHandler.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        return reply[0];
    }

    private static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        // Reads the arguments as key, value pairs; an odd count throws on the missing value.
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    // Starts a download for the build with an https URL naming it and the length of apk as the
    // size.
    private void start(int build, boolean allowMetered) throws Exception {
        call("startDownload", args("build", build, "url", "https://updates.example.com/" + build + ".apk",
                "allowMetered", allowMetered, "size", apk.length));
    }

    // The shadow request behind a DownloadManager id; the tests number requests 0, 1, 2 in the
    // order they were started.
    private ShadowDownloadManager.ShadowRequest request(long id) {
        return shadowOf(((ShadowDownloadManager) Shadow.extract(app.getSystemService(DownloadManager.class))).getRequest(id));
    }

    /** Finishes download id as DownloadManager would, and registers the archive as PackageManager reads it. */
    private File complete(long id, int build, String packageName, int versionCode, byte[] certificate) throws Exception {
        // Source file that the host DownloadManager shadow keeps for this id.
        File source = File.createTempFile("update", ".apk");
        Files.write(source.toPath(), apk);
        AppStart.HostDownloadManager.files.put(id, source);
        ShadowDownloadManager.ShadowRequest request = request(id);
        File target = activity.appUpdateHandler.getApkFile(build);
        // Only a request with a destination gets the bytes written straight to the handler's
        // target file; without one the handler copies from the source, as the app-storage test
        // shows.
        if (request.getDestination() != null) Files.write(target.toPath(), apk);
        // Success is marked only once the bytes are in place, so a poll finds a finished file.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        PackageInfo archive = new PackageInfo();
        archive.packageName = packageName;
        archive.setLongVersionCode(versionCode);
        sign(archive, certificate);
        // Registers archive info at the target path, so verification reads this package name,
        // version and signer from the downloaded file.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(target.getPath(), archive);
        return target;
    }

    private Map<String, Object> expected(int build, String packageName) throws Exception {
        // Arguments for verifyDownload: the length of apk, its SHA-256 in lower-case hex and the
        // digest of the release certificate.
        return args("build", build, "size", apk.length, "sha256", hex(MessageDigest.getInstance("SHA-256").digest(apk)),
                "packageName", packageName, "signingCertSha256", ApkVerifier.digestOf(RELEASE_CERT));
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        // Two lower-case hex digits per byte; %02x prints a negative byte as its unsigned value,
        // for example -1 as ff.
        for (byte value : bytes) text.append(String.format("%02x", value));
        return text.toString();
    }

    @Test
    public void localInfoAndMeteredNetwork() throws Exception {
        // localInfo reports the version name, the build as a Long and the package name.
        assertEquals(Map.of("version", "1.0.0", "build", 1L, "packageName", "com.fenvatra.app"), call("localInfo", null));
        assertEquals(false, call("isMetered", null));
        // Switching to a mobile network turns isMetered true.
        network(ConnectivityManager.TYPE_MOBILE);
        assertEquals(true, call("isMetered", null));
    }

    @Test
    public void startDownloadRejectsInvalidArguments() throws Exception {
        // The first call has an http URL and no size, the second has no allowMetered and no size,
        // and queryDownload refuses build 0.
        assertEquals("error invalid_arguments", call("startDownload", args("build", 2, "url", "http://a.example/x.apk", "allowMetered", true)));
        assertEquals("error invalid_arguments", call("startDownload", args("build", 2, "url", "https://a.example/x.apk")));
        assertEquals("error invalid_arguments", call("queryDownload", args("build", 0)));
    }

    @Test
    public void progressEventsFollowTheDownload() throws Exception {
        listen();
        // Starting on mobile with metered downloads disallowed makes the first event
        // waitingForWifi.
        network(ConnectivityManager.TYPE_MOBILE);
        start(2, false);
        network(ConnectivityManager.TYPE_WIFI);
        // Idling the main looper for half a second lets the handler's timed progress reporting
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        request(0).setStatus(DownloadManager.STATUS_RUNNING);
        request(0).setBytesSoFar(4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The same policy reuses the active download; the caller hears its state again.
        start(2, false);
        // Still one request, so the repeated start enqueued no second download.
        assertEquals(1, ((ShadowDownloadManager) Shadow.extract(app.getSystemService(DownloadManager.class))).getRequestCount());
        complete(0, 2, "com.fenvatra.app", 2, RELEASE_CERT);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Build 3 gets request id 1; its failure reason comes from the host shadow's reasons map.
        start(3, true);
        AppStart.HostDownloadManager.reasons.put(1L, DownloadManager.ERROR_INSUFFICIENT_SPACE);
        request(1).setStatus(DownloadManager.STATUS_FAILED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The fourth entry is the state replayed to the repeated start; completed follows
        // complete(0), and failed carries the mapped reason.
        assertEquals(List.of("waitingForWifi none", "running none", "running none", "running none",
                "completed none", "running none", "failed insufficientSpace"), events);
        // The finished build still queries as completed after later downloads.
        assertEquals("completed", ((Map<?, ?>) call("queryDownload", args("build", 2))).get("status"));
    }

    @Test
    public void cancelDownloadRemovesTheRecordAndFile() throws Exception {
        start(2, true);
        File file = complete(0, 2, "com.fenvatra.app", 2, RELEASE_CERT);
        // cancelDownload answers null, deletes the file and removes the DownloadManager request.
        assertEquals(null, call("cancelDownload", args("build", 2)));
        assertFalse(file.exists());
        assertEquals(0, ((ShadowDownloadManager) Shadow.extract(app.getSystemService(DownloadManager.class))).getRequestCount());
        assertEquals("idle", ((Map<?, ?>) call("queryDownload", args("build", 2))).get("status"));
    }

    @Test
    public void withoutSharedStorageTheDownloadIsCopiedIntoAppStorage() throws Exception {
        // Without external storage the request has no destination, so complete() only fills the
        // source file and the handler must copy it.
        AppStart.HostContext.noExternalStorage = true;
        start(2, true);
        complete(0, 2, "com.fenvatra.app", 2, RELEASE_CERT);
        // Right after completion the copy is still pending, so the status stays running until the
        // executor and looper drain again.
        assertEquals("running", ((Map<?, ?>) call("queryDownload", args("build", 2))).get("status"));
        activity.appUpdateHandler.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("completed", ((Map<?, ?>) call("queryDownload", args("build", 2))).get("status"));
        // The copy ends up under files/updates, named by build.
        assertTrue(new File(app.getFilesDir(), "updates/update-2.apk").isFile());
    }

    @Test
    public void verifyGivesItsVerdictAndInstallLaunchesOnlyTheVerifiedBuild() throws Exception {
        start(2, true);
        // Before any file exists, verification answers missing.
        assertEquals("missing", call("verifyDownload", expected(2, "com.fenvatra.app")));
        File file = complete(0, 2, "com.fenvatra.app", 2, RELEASE_CERT);
        Map<String, Object> wrongHash = expected(2, "com.fenvatra.app");
        // A hash that differs from the file's gives hashMismatch.
        wrongHash.put("sha256", hex(new byte[32]));
        assertEquals("hashMismatch", call("verifyDownload", wrongHash));
        assertEquals("packageMismatch", call("verifyDownload", expected(2, "com.example.other")));
        // install answers needsPermission while permission is refused, then failed while the last
        // verification of this build did not pass.
        assertEquals("needsPermission", call("install", args("build", 2)));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("failed", call("install", args("build", 2)));
        assertEquals("ok", call("verifyDownload", expected(2, "com.fenvatra.app")));
        // After verifyDownload answers ok, install launches a view intent on a FileProvider
        // content URI for the file.
        assertEquals("launched", call("install", args("build", 2)));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.fenvatra.app.appupdate.fileprovider/external_updates/update-2.apk", install.getDataString());
        // Moving the file's modification time five seconds forward makes install fail again, so
        // the verdict holds only for the file as it was verified.
        assertTrue(file.setLastModified(file.lastModified() + 5000));
        assertEquals("failed", call("install", args("build", 2)));
    }

    @Test
    public void anotherVersionOrSignerIsRefused() throws Exception {
        start(2, true);
        // An archive with version 3 for build 2 gives versionMismatch.
        complete(0, 2, "com.fenvatra.app", 3, RELEASE_CERT);
        assertEquals("versionMismatch", call("verifyDownload", expected(2, "com.fenvatra.app")));
        start(4, true);
        // An archive signed with another certificate than the expected one gives
        // signatureMismatch.
        complete(1, 4, "com.fenvatra.app", 4, new byte[] {9});
        assertEquals("signatureMismatch", call("verifyDownload", expected(4, "com.fenvatra.app")));
        // Re-signing the installed package while the archive keeps the release certificate gives
        // signerChanged, a verdict apart from signatureMismatch.
        sign(shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()), new byte[] {9});
        start(5, true);
        complete(2, 5, "com.fenvatra.app", 5, RELEASE_CERT);
        assertEquals("signerChanged", call("verifyDownload", expected(5, "com.fenvatra.app")));
    }

    @Test
    public void installSettingsAndCleanup() throws Exception {
        // canInstall reflects the permission refused in launch; openInstallSettings opens a
        // settings screen for this package.
        assertEquals(false, call("canInstall", null));
        call("openInstallSettings", null);
        assertEquals("package:com.fenvatra.app", shadowOf(app).getNextStartedActivity().getDataString());
        start(2, true);
        File kept = complete(0, 2, "com.fenvatra.app", 2, RELEASE_CERT);
        start(3, true);
        File dropped = complete(1, 3, "com.fenvatra.app", 3, RELEASE_CERT);
        // cleanup with keepBuild 2 deletes build 3's file and keeps build 2's; with no arguments
        // it deletes that one too and clears its record.
        call("cleanup", args("keepBuild", 2));
        assertTrue(kept.exists());
        assertFalse(dropped.exists());
        call("cleanup", null);
        assertFalse(kept.exists());
        assertEquals("idle", ((Map<?, ?>) call("queryDownload", args("build", 2))).get("status"));
    }
}
