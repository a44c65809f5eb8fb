/*
 * Exercises the recording library under Robolectric in three stages of one test: call foreground
 * leases, recording leases with their notification, and an audio pipeline. In the pipeline, audio
 * goes from GroupLocalCapture through GroupPcmMixer into GroupCheckpointWriter. ServiceHost
 * controls process importance and runs queued service work through settle. Each stage prints
 * callbacks, device changes and figures, so a run reads as a transcript.
 */
package com.valsaza.webrtc.recording;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import host.ServiceHost;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The recording library as its caller uses it, with Robolectric as the device: the call and
 * recording leases, then a generated tone through the local capture and the mixer into checkpoints.
 * Arguments: [localHz localRate remoteHz remoteRate gateMs], by default 440 48000 660 44100 25.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingExample {
  /**
   * The arguments travel in a system property because JUnitCore builds the test instance itself.
   * The exit status is 0 only on success.
   */
  public static void main(String[] args) {
    System.setProperty("recording.example.args", String.join(" ", args));
    org.junit.runner.Result result = new JUnitCore().run(RecordingExample.class);
    for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  /**
   * Capture clock origin in nanoseconds. Mixer offsets for the local stream are counted in 16 kHz
   * frames from this instant.
   */
  private static final long T0 = 1_000_000_000L;
  private Application app;
  private ServiceHost services;

  @Test
  public void run() throws Exception {
    // Custom values are used only when all five are given. With fewer, including none (which
    // splits into one empty string), every default applies.
    String[] args = System.getProperty("recording.example.args", "").trim().split("\\s+");
    double localHz = args.length > 4 ? Double.parseDouble(args[0]) : 440;
    int localRate = args.length > 4 ? Integer.parseInt(args[1]) : 48_000;
    double remoteHz = args.length > 4 ? Double.parseDouble(args[2]) : 660;
    int remoteRate = args.length > 4 ? Integer.parseInt(args[3]) : 44_100;
    long gateMs = args.length > 4 ? Long.parseLong(args[4]) : 25;
    app = RuntimeEnvironment.getApplication();
    services = new ServiceHost(app);
    callLease();
    recordingLease();
    pipeline(localHz, localRate, remoteHz, remoteRate, gateMs);
  }

  private CallForegroundService.Callback callCallback(String name) {
    return new CallForegroundService.Callback() {
      @Override public void ready() { System.out.println(name + ": ready"); }
      @Override public void failed(String error) { System.out.println(name + ": failed " + error); }
    };
  }

  /**
   * Starts call-1 four times: with an empty token, with a token but no microphone permission, with
   * permission while cached, and finally in the foreground. Each callback is printed. After
   * settle, call-1 is checked, call-2 is started while call-1 is held, and call-1 is released.
   * call-3 is started, but settle never runs its service. Five seconds of looper time then pass so
   * tasks posted for that time run. Clearing the started services keeps that pending start out of
   * the next stage.
   */
  private void callLease() throws Exception {
    System.out.println("== call lease");
    CallForegroundService.start(app, "", "call-1", callCallback("call-1"));
    CallForegroundService.start(app, "token", "call-1", callCallback("call-1"));
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    System.out.println("device: microphone permission granted");
    setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
    CallForegroundService.start(app, "token", "call-1", callCallback("call-1"));
    setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
    CallForegroundService.start(app, "token", "call-1", callCallback("call-1"));
    services.settle();
    System.out.println("isActive(call-1) = " + CallForegroundService.isActive("call-1"));
    show();
    CallForegroundService.start(app, "token", "call-2", callCallback("call-2"));
    CallForegroundService.release("call-1");
    services.settle();
    System.out.println("released; isActive(call-1) = " + CallForegroundService.isActive("call-1"));
    CallForegroundService.start(app, "token", "call-3", callCallback("call-3"));
    System.out.println("device: the service does not start; 5 s pass");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
    shadowOf(app).clearStartedServices();
  }

  /**
   * Requests rec-1 with English strings, once with true and once with false, then refreshes its
   * strings to French, printing notifications after each step. The stop action is fired by sending
   * the first action's PendingIntent of the notification with that id, and settle delivers it.
   * rec-2 is then requested through the four-argument overload while rec-1 is held, rec-1 is
   * released, and the count of remaining notifications is printed.
   */
  private void recordingLease() throws Exception {
    System.out.println("== recording lease");
    RecordingStrings english = new RecordingStrings(
        "Call recording", "Recording the call", "The call is being recorded", "Stop", "Preparing the recording");
    CallRecordingPocService.Callback callback = new CallRecordingPocService.Callback() {
      @Override public void ready() { System.out.println("rec-1: ready"); }
      @Override public void stopRequested() { System.out.println("rec-1: stopRequested"); }
      @Override public void failed(String error) { System.out.println("rec-1: failed " + error); }
    };
    CallRecordingPocService.request(app, "rec-1", english, true, callback);
    services.settle();
    show();
    CallRecordingPocService.request(app, "rec-1", english, false, callback);
    show();
    CallRecordingPocService.refreshLocale("rec-1", new RecordingStrings(
        "Enregistrement", "Appel enregistré", "L'appel est enregistré", "Arrêter", "Préparation"));
    show();
    System.out.println("user: taps the notification's stop action");
    Notification shown = notification(0x524350);
    shown.actions[0].actionIntent.send();
    services.settle();
    CallRecordingPocService.request(app, "rec-2", english, callback);
    CallRecordingPocService.release("rec-1");
    services.settle();
    System.out.println("released; notifications showing: " + app.getSystemService(NotificationManager.class)
        .getActiveNotifications().length);
  }

  /**
   * Packet k of the local stream starts at first = T0 + k·10 ms and carries localFrames stereo
   * frames at amplitude 12000. The host binds after packet 4 with its gate at T0 + gateMs. With
   * the default 25 ms, the gate falls inside the packet starting at 20 ms. Any admitted packet
   * shorter than 10 ms is counted in figures[5].
   */
  private void pipeline(double localHz, int localRate, double remoteHz, int remoteRate, long gateMs)
      throws Exception {
    System.out.println("== pipeline: local " + localHz + " Hz at " + localRate + " Hz stereo, remote "
        + remoteHz + " Hz at " + remoteRate + " Hz mono, gate at " + gateMs + " ms");
    ByteArrayOutputStream mixed = new ByteArrayOutputStream();
    long[] figures = new long[6]; // blocks, lost frames, local peak, remote peak, admitted, trimmed
    GroupPcmMixer mixer = new GroupPcmMixer(new GroupPcmMixer.Output() {
      @Override public void lost(String key, long frames) { figures[1] += frames; }

      @Override public void block(long offset, byte[] localPcm, byte[] remotePcm) {
        figures[0]++;
        figures[2] = Math.max(figures[2], peak(localPcm));
        figures[3] = Math.max(figures[3], peak(remotePcm));
        mixed.write(localPcm == null ? new byte[0] : localPcm, 0, localPcm == null ? 0 : localPcm.length);
        mixed.write(remotePcm == null ? new byte[0] : remotePcm, 0, remotePcm == null ? 0 : remotePcm.length);
      }

      @Override public void released(long nanos) {}
    });
    GroupLocalCapture capture = new GroupLocalCapture(T0, true, reason -> System.out.println("capture failed: " + reason), true);
    GroupLocalCapture.Host host = new GroupLocalCapture.Host() {
      @Override public void admitted(long nanos) {}
      @Override public void enabled(boolean enabled, long nanos) {}
      @Override public void callback(long nanos) {}
      @Override public void uncertain() {}

      @Override public boolean pcm(byte[] pcm, int rate, int channels, long endNanos) {
        return pcmWithBoundary(pcm, rate, channels, endNanos, null);
      }

      @Override public boolean pcmWithBoundary(byte[] pcm, int rate, int channels, long endNanos,
          GroupLocalCapture.SampleBoundary boundary) {
        // Counts frames of 16-bit samples as bytes / (channels × 2).
        long frames = pcm.length / (channels * 2);
        figures[4]++;
        if (frames < rate / 100) figures[5]++;
        if (boundary != null) System.out.println("packet trimmed at the gate to " + frames + " frames, with its SampleBoundary");
        // The admitted samples end where the packet ends; the mixer counts 16 kHz frames from T0.
        long start = endNanos - frames * 1_000_000_000L / rate;
        // For example, 480 stereo frames at 48 kHz that end 30 ms after T0 start at 20 ms. The
        // offset is then 20 000 000 × 16 000 / 10^9 = 320 frames.
        mixer.add("local", true, pcm, rate, channels, (start - T0) * 16_000L / 1_000_000_000L, 0);
        return true;
      }
    };
    // Ten milliseconds of audio, for example 480 frames at 48 kHz.
    int localFrames = localRate / 100;
    for (int k = 0; k < 100; k++) {
      long first = T0 + k * 10_000_000L;
      capture.offer(tone(localHz, localRate, 2, k * localFrames, localFrames, 12_000), localRate, 2,
          first + 12_000_000L, true, 1, (long) k * localFrames, (long) k * localFrames, first);
      // The host binds after five packets, with the gate inside one of them.
      if (k == 4) capture.bind(host, T0 + gateMs * 1_000_000L, true, T0 + gateMs * 1_000_000L);
    }
    int remoteFrames = remoteRate / 100;
    // The remote stream goes straight to the mixer at full scale, one 10 ms mono packet per step.
    // Each packet sits at k × 160, which is 10 ms of 16 kHz frames; at 44100 Hz a packet holds 441
    // frames.
    for (int k = 0; k < 100; k++) {
      mixer.add("remote", false, tone(remoteHz, remoteRate, 1, k * remoteFrames, remoteFrames, 32_767),
          remoteRate, 1, k * 160L, 0);
    }
    // 1 600 + 16 000 = 17 600 frames is 1.1 s at 16 kHz, past the end of both one-second streams.
    // The late packet at offset 160 therefore lands behind the mixer's cursor before the final
    // flush.
    mixer.flush(1_600L + 16_000L, false);
    // A remote packet from before the mixer's cursor arrives late.
    mixer.add("late", false, tone(remoteHz, remoteRate, 1, 0, remoteFrames, 1_000), remoteRate, 1, 160L, 0);
    mixer.flush(16_000L, true);
    System.out.println("packets admitted " + figures[4] + ", trimmed " + figures[5] + "; blocks " + figures[0]
        + ", frames lost " + figures[1] + "; peak local " + figures[2] + ", peak remote " + figures[3]
        + " (limited below 32767)");
    System.out.println("clock trace: " + capture.diagnosticsJson().length() + " characters of JSON");
    checkpoints(mixed.toByteArray());
    captureErrors(localRate);
  }

  /**
   * Submits snapshots whose sizes grow by 6400 bytes up to the whole mix, to a writer publishing
   * on one background thread. Each publish rewrites the temp file with that prefix of the mix. A
   * 20000-byte mix gives sizes 6400, 12800, 19200 and 20000, so four submissions.
   */
  private void checkpoints(byte[] mix) throws Exception {
    File file = File.createTempFile("group-mix", ".pcm");
    java.util.concurrent.ExecutorService publisher = java.util.concurrent.Executors.newSingleThreadExecutor();
    GroupCheckpointWriter writer = new GroupCheckpointWriter(publisher);
    int[] published = new int[1];
    int submitted = 0;
    for (int end = 6_400; end < mix.length + 6_400; end += 6_400) {
      int size = Math.min(end, mix.length);
      writer.submit(new GroupCheckpointWriter.Snapshot() {
        @Override public int bytes() { return size; }

        @Override public void publish() throws IOException {
          Files.write(file.toPath(), java.util.Arrays.copyOf(mix, size));
          published[0]++;
        }
      });
      submitted++;
    }
    // Snapshots submitted while one is being published replace each other: the newest is published.
    publisher.shutdown();
    // shutdown still runs tasks already queued; awaitTermination waits up to 10 s for them before
    // the writer is closed and joined.
    publisher.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS);
    writer.closeAndJoin();
    System.out.println("checkpoints submitted " + submitted + ", published " + published[0] + "; bytes published "
        + file.length() + " of " + mix.length);
    // Runnable::run publishes inline on the calling thread. The size limit and a failing publish
    // are tried first, then two later submits, whose exceptions, if any, are printed.
    GroupCheckpointWriter failing = new GroupCheckpointWriter(Runnable::run);
    try {
      failing.submit(snapshot(GroupCheckpointWriter.MAX_SNAPSHOT_BYTES + 1));
    } catch (IOException refused) {
      System.out.println("snapshot over the limit: " + refused.getMessage());
    }
    failing.submit(new GroupCheckpointWriter.Snapshot() {
      @Override public int bytes() { return 1; }
      @Override public void publish() throws IOException { throw new IOException("disk full"); }
    });
    for (int i = 0; i < 2; i++) {
      try {
        failing.submit(snapshot(1));
      } catch (IOException sticky) {
        System.out.println("after a failed publish, submit: " + sticky.getMessage());
      }
    }
    file.delete();
  }

  /**
   * A snapshot that only declares a size and publishes nothing, so only the writer's own checks
   * act on it.
   */
  private static GroupCheckpointWriter.Snapshot snapshot(int bytes) {
    return new GroupCheckpointWriter.Snapshot() {
      @Override public int bytes() { return bytes; }
      @Override public void publish() {}
    };
  }

  /**
   * Two captures that no host binds. One gets 3 bytes, which is not a whole number of 4-byte
   * stereo frames. The other gets 33 well-formed 10 ms packets, 10 ms apart. Any failure is
   * reported through the printing callback.
   */
  private void captureErrors(int rate) {
    GroupLocalCapture odd = new GroupLocalCapture(T0, true, reason -> System.out.println("capture failed: " + reason));
    odd.offer(new byte[3], rate, 2, T0, false, 1, 0, -1, -1);
    GroupLocalCapture unbound = new GroupLocalCapture(T0, true, reason -> System.out.println("capture failed: " + reason));
    for (int k = 0; k < 33; k++) unbound.offer(new byte[rate / 100 * 4], rate, 2, T0 + k * 10_000_000L, false, 1, 0, -1, -1);
  }

  /** Interleaved 16-bit PCM of a sine tone, frames [from, from + frames) at the given rate. */
  private static byte[] tone(double hz, int rate, int channels, long from, int frames, int amplitude) {
    // Sample i is amplitude × sin(2π × hz × (from + i) / rate). A call whose from continues where
    // the last one ended therefore keeps the same waveform without a phase jump. Each sample is
    // written little-endian into every channel of its frame.
    byte[] pcm = new byte[frames * channels * 2];
    for (int i = 0; i < frames; i++) {
      short sample = (short) Math.round(amplitude * Math.sin(2 * Math.PI * hz * (from + i) / rate));
      for (int c = 0; c < channels; c++) {
        pcm[(i * channels + c) * 2] = (byte) sample;
        pcm[(i * channels + c) * 2 + 1] = (byte) (sample >> 8);
      }
    }
    return pcm;
  }

  private static long peak(byte[] pcm) {
    // Joins little-endian pairs, masking the low byte so its sign does not spread. A null array or
    // a trailing odd byte adds nothing, and -32768 counts as 32768.
    long peak = 0;
    for (int i = 0; pcm != null && i + 1 < pcm.length; i += 2) {
      peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
    }
    return peak;
  }

  private void setImportance(int importance) {
    services.setImportance(importance);
    System.out.println("device: process importance " + importance);
  }

  private Notification notification(int id) {
    // Returns the first active notification with that id, or null when none matches.
    for (StatusBarNotification shown : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
      if (shown.getId() == id) return shown.getNotification();
    }
    return null;
  }

  private void show() {
    // Only the first action's title is printed; a notification without actions prints none.
    for (StatusBarNotification shown : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
      Notification notification = shown.getNotification();
      System.out.println("device: notification " + notification.getChannelId() + ": "
          + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
          + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
          + (notification.actions == null ? "" : " [" + notification.actions[0].title + "]"));
    }
  }
}
