/*
 * Exercises the call and recording foreground-service leases and the audio pieces behind group
 * recording, each test on a fresh Robolectric application with RECORD_AUDIO granted. The service
 * tests start leases through the static start, request and release entry points and let
 * ServiceHost settle pending starts. They log every callback into heard, so the whole order of
 * ready, stop and error strings is asserted at the end. The other tests drive GroupLocalCapture,
 * GroupPcmMixer, GroupCheckpointWriter, CaptureSampleClock, CaptureClockTrace and PcmJournal
 * directly with made-up PCM and timestamps.
 */
package com.valsaza.webrtc.recording;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import host.ServiceHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
  /**
   * As the recording test reads them, the second value is the notification title, the fourth the
   * stop action's title and the fifth the text while preparing.
   */
  private static final RecordingStrings STRINGS = new RecordingStrings("Rec", "Recording", "On", "Stop", "Preparing");
  private Application app;
  private ServiceHost services;
  /**
   * Shared by both callback kinds and by the capture error sink, so one list keeps the order of
   * every event in a test.
   */
  private final List<String> heard = new ArrayList<>();

  @Before
  public void device() {
    app = RuntimeEnvironment.getApplication();
    services = new ServiceHost(app);
    // One start in the lease test denies the permission to get microphone_permission_required.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
  }

  private CallForegroundService.Callback call() {
    return new CallForegroundService.Callback() {
      @Override public void ready() { heard.add("ready"); }
      @Override public void failed(String error) { heard.add(error); }
    };
  }

  private CallRecordingPocService.Callback recording() {
    return new CallRecordingPocService.Callback() {
      @Override public void ready() { heard.add("ready"); }
      @Override public void stopRequested() { heard.add("stopRequested"); }
      @Override public void failed(String error) { heard.add(error); }
    };
  }


  /** Runs a start whose lease ended before it arrived: started for the foreground, it must enter it before it stops. */
  private void assertEnteredForegroundAndStopped(Class<? extends Service> type, int notification) {
    // Takes the next start Robolectric recorded and runs its start command. The service must still
    // post the given foreground notification and then stop both its foreground state and itself,
    // because its lease was already released.
    Service late = Robolectric.buildService(type, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
    assertEquals(notification, shadowOf(late).getLastForegroundNotificationId());
    assertTrue(shadowOf(late).isForegroundStopped() && shadowOf(late).isStoppedBySelf());
  }

  private Notification shown() {
    return app.getSystemService(NotificationManager.class).getActiveNotifications()[0].getNotification();
  }

  @Test
  public void callLeaseRunsTheServiceUntilReleased() throws Exception {
    // Each refused start reports once: an empty first argument gives invalid_call_lease, a denied
    // microphone gives microphone_permission_required, and a cached process gives
    // foreground_start_required.
    CallForegroundService.start(app, "", "c1", call());
    shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
    CallForegroundService.start(app, "t", "c1", call());
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    services.setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
    CallForegroundService.start(app, "t", "c1", call());
    services.setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
    CallForegroundService.start(app, "t", "c1", call());
    // start only schedules the service; the lease reads active once services.settle() has run.
    assertFalse(CallForegroundService.isActive("c1"));
    services.settle();
    assertTrue(CallForegroundService.isActive("c1"));
    // A second call while c1 holds the service is refused with call_service_busy.
    CallForegroundService.start(app, "t", "c2", call());
    CallForegroundService.release("c1");
    services.settle();
    assertFalse(CallForegroundService.isActive("c1"));
    // Releasing c1 and settling leaves no notification, c2 having been refused.
    assertEquals(0, app.getSystemService(NotificationManager.class).getActiveNotifications().length);
    assertEquals(List.of("invalid_call_lease", "microphone_permission_required", "foreground_start_required",
        "ready", "call_service_busy"), heard);
  }

  @Test
  public void callLeaseFailsWhenTheServiceNeverStartsAndEndsWithItsWakeLock() throws Exception {
    CallForegroundService.start(app, "t", "c3", call());
    // Without settle the started service never runs, so five seconds of main-looper time trip the
    // start timeout.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
    assertEquals(List.of("call_service_start_timeout"), heard);
    services.settle();
    CallForegroundService.start(app, "t", "c4", call());
    services.settle();
    assertTrue(CallForegroundService.isActive("c4"));
    // The system clock, not the looper, moves on six hours and two minutes, and c4 then reads as
    // inactive.
    ShadowSystemClock.advanceBy(Duration.ofMinutes(6 * 60 + 2));
    assertFalse(CallForegroundService.isActive("c4"));
    CallForegroundService.start(app, "t", "c5", call());
    CallForegroundService.release("c5");
    // c5 is released before its start is delivered, so the late start must still enter the
    // foreground with this notification id and then stop.
    assertEnteredForegroundAndStopped(CallForegroundService.class, 0x43414C4C);
    services.stopAll();
  }

  @Test
  public void recordingLeaseShowsItsNotificationAndHandsOnTheStopAction() throws Exception {
    // With the fourth argument true the notification shows the preparing text and no actions. A
    // second request for r1 with false switches it to the recording title.
    CallRecordingPocService.request(app, "r1", STRINGS, true, recording());
    services.settle();
    assertEquals("Preparing", shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertNull(shown().actions);
    CallRecordingPocService.request(app, "r1", STRINGS, false, recording());
    assertEquals("Recording", shown().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    // The shown notification is rebuilt with the new strings, so the action title follows the
    // fourth field.
    CallRecordingPocService.refreshLocale("r1", new RecordingStrings("Enr", "Enregistrement", "Oui", "Arrêter", "Prép"));
    assertEquals("Arrêter", shown().actions[0].title.toString());
    // Firing the stop action's PendingIntent reaches the callback as stopRequested once settled.
    shown().actions[0].actionIntent.send();
    services.settle();
    // r2, asked for while r1 holds the service, is refused with recording_service_busy.
    CallRecordingPocService.request(app, "r2", STRINGS, recording());
    CallRecordingPocService.release("r1");
    services.settle();
    assertEquals(0, app.getSystemService(NotificationManager.class).getActiveNotifications().length);
    CallRecordingPocService.request(app, "r3", STRINGS, recording());
    CallRecordingPocService.release("r3");
    assertEnteredForegroundAndStopped(CallRecordingPocService.class, 0x524350);
    assertEquals(List.of("ready", "ready", "stopRequested", "recording_service_busy"), heard);
  }

  /** Packets of 480 stereo frames at 48 kHz, 10 ms each from 1 s, stamped by the hardware clock. */
  private static void offer(GroupLocalCapture capture, int packets) {
    for (int k = 0; k < packets; k++) {
      // Packet k's first sample is captured at 1 s plus k times 10 ms; for example, packet 2
      // starts at 1.02 s.
      long first = 1_000_000_000L + k * 10_000_000L;
      // The 1920 bytes hold 480 frames of 16-bit stereo. The fourth argument is 12 ms after the
      // first sample, which is 2 ms after the packet ends. The seventh and eighth are both the
      // running frame count k times 480, and the last is the first sample's time.
      capture.offer(new byte[1920], 48_000, 2, first + 12_000_000L, true, 1, k * 480L, k * 480L, first);
    }
  }

  @Test
  public void localCaptureAdmitsFromTheGateAndTrimsTheStraddlingPacket() {
    List<Integer> frames = new ArrayList<>();
    List<GroupLocalCapture.SampleBoundary> boundaries = new ArrayList<>();
    // Packets are offered before any host is bound, so they are held until bind.
    GroupLocalCapture capture = new GroupLocalCapture(0, true, heard::add);
    offer(capture, 5);
    capture.bind(new GroupLocalCapture.Host() {
      @Override public void admitted(long nanos) {}
      @Override public void enabled(boolean enabled, long nanos) {}
      @Override public boolean pcm(byte[] pcm, int rate, int channels, long end) { return false; }
      @Override public void callback(long nanos) {}
      @Override public void uncertain() { heard.add("uncertain"); }

      @Override public boolean pcmWithBoundary(byte[] pcm, int rate, int channels, long end,
          GroupLocalCapture.SampleBoundary boundary) {
        // Dividing by 4 turns 16-bit stereo bytes into frames.
        frames.add(pcm.length / 4);
        boundaries.add(boundary);
        return true;
      }
    }, 1_025_000_000L, true, 1_025_000_000L);
    // Packets 0 and 1 end before the 1.025 s gate and are dropped. Packet 2 spans 1.02 to 1.03 s,
    // so only its last 5 ms, 240 frames at 48 kHz, pass, followed by packets 3 and 4 whole.
    assertEquals(List.of(240, 480, 480), frames);
    // Only the trimmed first packet carries a boundary.
    assertNotNull(boundaries.get(0));
    assertNull(boundaries.get(1));
    assertTrue(heard.isEmpty());
    // Three bytes cannot hold a whole stereo frame; the capture reports unsupported_local_pcm to
    // the sink instead of throwing.
    capture.offer(new byte[3], 48_000, 2, 2_000_000_000L, false, 1, 0, -1, -1);
    assertEquals(List.of("unsupported_local_pcm"), heard);
  }

  @Test
  public void localCaptureOverflowsWithoutAHost() {
    GroupLocalCapture capture = new GroupLocalCapture(0, true, heard::add);
    // 33 packets, 330 ms, with no host bound overflow the buffer held before bind, and the
    // overflow is reported exactly once; five packets in the previous test did not overflow.
    offer(capture, 33);
    assertEquals(List.of("local_capture_prepare_overflow"), heard);
  }

  @Test
  public void mixerResamplesLimitsTheRemoteAndReportsLostFrames() throws IOException {
    List<byte[]> local = new ArrayList<>();
    List<byte[]> remote = new ArrayList<>();
    long[] lost = new long[1];
    GroupPcmMixer mixer = new GroupPcmMixer(new GroupPcmMixer.Output() {
      @Override public void lost(String key, long frames) { lost[0] += frames; }
      @Override public void block(long offset, byte[] localPcm, byte[] remotePcm) { local.add(localPcm); remote.add(remotePcm); }
      @Override public void released(long nanos) {}
    });
    byte[] stereo = new byte[480 * 4];
    // Left samples are 0x10 (16) and right samples 0x30 (48), little-endian 16-bit.
    for (int i = 0; i < stereo.length; i += 4) { stereo[i] = 0x10; stereo[i + 2] = 0x30; }
    byte[] loud = new byte[441 * 2];
    // Every remote sample is 0x7fff, full scale 32767.
    for (int i = 0; i < loud.length; i += 2) { loud[i] = (byte) 0xff; loud[i + 1] = 0x7f; }
    for (int k = 0; k < 20; k++) {
      mixer.add("local", true, stereo, 48_000, 2, k * 160L, 0);
      // Both inputs cover 10 ms per packet, 480 frames at 48 kHz and 441 at 44.1 kHz, and each
      // packet is placed 160 positions after the last.
      mixer.add("remote", false, loud, 44_100, 1, k * 160L, 0);
    }
    mixer.flush(1_600L + 1_600L, false);
    assertEquals(10, local.size());
    assertEquals(320, local.get(0).length);
    // The downmixed local sample is 0x0020, 32, the mean of 16 and 48.
    assertArrayEquals(new byte[] {0x20, 0}, java.util.Arrays.copyOfRange(local.get(5), 10, 12));
    int sample = (remote.get(5)[10] & 0xff) | (remote.get(5)[11] << 8);
    // The remote comes out at 32113 rather than at full scale.
    assertEquals(32113, sample);
    mixer.add("late", false, loud, 44_100, 1, 0, 0);
    // A source first heard at offset 0 after the flush to 3200 lies wholly behind; its 10 ms
    // packet counts as 160 lost frames.
    assertEquals(160, lost[0]);
  }

  @Test
  public void checkpointsPublishOnlyTheNewestAndAFailureSticks() throws Exception {
    List<Runnable> queued = new ArrayList<>();
    List<Integer> published = new ArrayList<>();
    GroupCheckpointWriter writer = new GroupCheckpointWriter(queued::add);
    for (int size = 1; size <= 3; size++) writer.submit(snapshot(size, published, false));
    // Three submits are made before anything runs, yet running just the first queued task
    // publishes only the newest snapshot, size 3.
    queued.get(0).run();
    assertEquals(List.of(3), published);
    try {
      // One byte over MAX_SNAPSHOT_BYTES is refused at submit with checkpoint_snapshot_limit.
      writer.submit(snapshot(GroupCheckpointWriter.MAX_SNAPSHOT_BYTES + 1, published, false));
    } catch (IOException refused) {
      heard.add(refused.getMessage());
    }
    writer.submit(snapshot(4, published, true));
    // Running this task makes publish throw. From then on each submit, and the close, throws
    // checkpoint_io_failed.
    queued.get(1).run();
    // Two submits show the failure repeats instead of being reported only once.
    for (int i = 0; i < 2; i++) {
      try {
        writer.submit(snapshot(5, published, false));
      } catch (IOException sticky) {
        heard.add(sticky.getMessage());
      }
    }
    try {
      writer.closeAndJoin();
    } catch (IOException failure) {
      heard.add("closed " + failure.getMessage());
    }
    assertEquals(List.of("checkpoint_snapshot_limit", "checkpoint_io_failed", "checkpoint_io_failed",
        "closed checkpoint_io_failed"), heard);
  }

  private static GroupCheckpointWriter.Snapshot snapshot(int bytes, List<Integer> published, boolean fail) {
    return new GroupCheckpointWriter.Snapshot() {
      @Override public int bytes() { return bytes; }

      @Override public void publish() throws IOException {
        if (fail) throw new IOException("disk full");
        published.add(bytes);
      }
    };
  }

  @Test
  public void sampleClockPlacesReadsFromTheirEpochsTimestamp() {
    CaptureSampleClock clock = new CaptureSampleClock();
    // No timestamp for epoch 1 yet.
    assertEquals(-1, clock.firstSample(1, 0, 480, 48_000, -1, -1, 1_012_000_000L));
    // Frame 480 at 1.01 s places frame 960 at 1.02 s.
    assertEquals(1_020_000_000L, clock.firstSample(1, 960, 480, 48_000, 480, 1_010_000_000L, 1_032_000_000L));
    // The earlier packet is placed later from the newer timestamp of its epoch, not from another's.
    assertEquals(1_000_000_000L, clock.bufferedFirstSample(1, 0, 480, 48_000, -1, -1, 1_012_000_000L));
    // Epoch 2 has no timestamp of its own, and epoch 1's is not borrowed.
    assertEquals(-1, clock.bufferedFirstSample(2, 0, 480, 48_000, -1, -1, 1_012_000_000L));
    // Received before its last sample was captured, or a second after.
    assertEquals(-1, clock.bufferedFirstSample(1, 0, 480, 48_000, -1, -1, 1_009_000_000L));
    // 2.011 s is 1.001 s after the packet ends, past the one-second bound.
    assertEquals(-1, clock.bufferedFirstSample(1, 0, 480, 48_000, -1, -1, 2_011_000_000L));
  }

  @Test
  public void traceKeepsTheNewestEntriesOnlyWithDiagnostics() throws Exception {
    CaptureClockTrace trace = new CaptureClockTrace(true);
    // LIMIT plus 5 gates, each stamped with its index, leave only the newest LIMIT. The oldest
    // kept entry is therefore nanos 5, and 5 count as dropped.
    for (int i = 0; i < CaptureClockTrace.LIMIT + 5; i++) trace.gate(false, true, i, i);
    trace.fallback(1, 0, 480, 48_000, -1, -1, 10, 20, 80, true, 1, 1920);
    JSONObject json = new JSONObject(trace.snapshotJson());
    assertEquals(CaptureClockTrace.LIMIT, json.getJSONArray("gates").length());
    assertEquals(5, json.getJSONArray("gates").getJSONObject(0).getLong("nanos"));
    assertEquals(5, json.getLong("dropped"));
    assertEquals(1, json.getJSONArray("fallbacks").length());
    CaptureClockTrace off = new CaptureClockTrace(false);
    off.sample(true, 1, 0, 480, 48_000, 0, 1, 2, 3, -1, -1, -1, 0);
    // With diagnostics off, a recorded sample leaves the samples array empty.
    assertEquals(0, new JSONObject(off.snapshotJson()).getJSONArray("samples").length());
  }

  @Test
  public void validPcmIsWholeFramesOfMonoOrStereoAtAHandledRate() {
    assertTrue(PcmJournal.validPcm(new byte[4], 48_000, 2));
    assertTrue(PcmJournal.validPcm(new byte[2], 8_000, 1));
    assertFalse(PcmJournal.validPcm(new byte[0], 48_000, 2));
    assertFalse(PcmJournal.validPcm(null, 48_000, 2));
    // Six bytes are one and a half 16-bit stereo frames.
    assertFalse(PcmJournal.validPcm(new byte[6], 48_000, 2));
    assertFalse(PcmJournal.validPcm(new byte[6], 48_000, 3));
    // 96 kHz and 4 kHz fall outside the handled rates, which include 8 kHz and 48 kHz.
    assertFalse(PcmJournal.validPcm(new byte[4], 96_000, 2));
    assertFalse(PcmJournal.validPcm(new byte[4], 4_000, 2));
  }
}
