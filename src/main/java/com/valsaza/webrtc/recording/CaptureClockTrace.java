/*
 * Each record method is synchronized and passes alternating names and values to keep, which builds
 * one JSON entry and appends it to that kind's own queue. A queue at LIMIT loses its oldest entry
 * first, and dropped counts every such loss across the three queues. snapshotJson writes the flag,
 * the three queues from oldest to newest and the drop count under the same lock, so no record
 * lands halfway through a snapshot. With diagnostics off, keep stores nothing, so a snapshot has
 * three empty arrays and a drop count of zero.
 */
package com.valsaza.webrtc.recording;

import java.util.ArrayDeque;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the capture's gate changes, clock samples and fallbacks for diagnostics: the newest
 * LIMIT of each, and nothing when diagnostics is off.
 */
final class CaptureClockTrace {
    /**
     * Per queue, so at most 192 entries are held in all.
     */
    static final int LIMIT = 64;

    private final boolean diagnostics;
    private final ArrayDeque<JSONObject> gates = new ArrayDeque<>();
    private final ArrayDeque<JSONObject> samples = new ArrayDeque<>();
    private final ArrayDeque<JSONObject> fallbacks = new ArrayDeque<>();
    /**
     * A single total for all three queues, not per queue.
     */
    private long dropped;

    CaptureClockTrace(boolean diagnostics) {
        this.diagnostics = diagnostics;
    }

    synchronized void gate(boolean wasEnabled, boolean enabled, long gateHardwareNanos, long nanos) {
        keep(gates, "wasEnabled", wasEnabled, "enabled", enabled, "gateHardwareNanos",
                gateHardwareNanos, "nanos", nanos);
    }

    synchronized void sample(boolean enabled, long epoch, long readStartFrame, long frames,
            long sampleRate, long framePosition, long framePositionNanos, long receiptNanos,
            long firstSampleNanos, long sharedCandidatePosition, long sharedCandidateHardwareNanos,
            long sharedCandidateCalls, long sharedCandidateBytes) {
        keep(samples, "enabled", enabled, "epoch", epoch, "readStartFrame", readStartFrame,
                "frames", frames, "sampleRate", sampleRate, "framePosition", framePosition,
                "framePositionNanos", framePositionNanos, "receiptNanos", receiptNanos,
                "firstSampleNanos", firstSampleNanos, "sharedCandidatePosition", sharedCandidatePosition,
                "sharedCandidateHardwareNanos", sharedCandidateHardwareNanos,
                "sharedCandidateCalls", sharedCandidateCalls, "sharedCandidateBytes", sharedCandidateBytes);
    }

    synchronized void fallback(long epoch, long firstReadFrame, long frames, long rate,
            long hardwarePosition, long hardwareNanos, long receiptNanos, long newestNanos,
            long waitNanos, boolean waitExpired, long pendingPackets, long pendingBytes) {
        keep(fallbacks, "epoch", epoch, "firstReadFrame", firstReadFrame, "frames", frames,
                "rate", rate, "hardwarePosition", hardwarePosition, "hardwareNanos", hardwareNanos,
                "receiptNanos", receiptNanos, "newestNanos", newestNanos, "waitNanos", waitNanos,
                "waitExpired", waitExpired, "pendingPackets", pendingPackets,
                "pendingBytes", pendingBytes);
    }

    /**
     * new JSONArray copies the queues' entries, so records made after this call do not change the
     * returned text.
     */
    synchronized String snapshotJson() {
        try {
            return new JSONObject()
                    .put("diagnostics", diagnostics)
                    .put("gates", new JSONArray(gates))
                    .put("samples", new JSONArray(samples))
                    .put("fallbacks", new JSONArray(fallbacks))
                    .put("dropped", dropped)
                    .toString();
        } catch (JSONException error) {
            // Turned into an unchecked exception, so callers need not declare JSONException.
            throw new IllegalStateException(error);
        }
    }

    /** Keeps the name and value pairs as one entry; the oldest entry goes past LIMIT. */
    private void keep(ArrayDeque<JSONObject> entries, Object... pairs) {
        // Returns before counting, so dropped stays zero while diagnostics is off.
        if (!diagnostics) return;
        JSONObject entry = new JSONObject();
        try {
            // Even positions must hold String names and odd positions their values; primitive
            // arguments arrive boxed as Long or Boolean.
            for (int i = 0; i < pairs.length; i += 2) entry.put((String) pairs[i], pairs[i + 1]);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
        // For example, when 64 entries are held, the 65th removes the oldest and adds one to
        // dropped, so the size stays 64.
        if (entries.size() == LIMIT) {
            entries.removeFirst();
            dropped++;
        }
        // The newest goes last, so each snapshot array runs from oldest to newest.
        entries.addLast(entry);
    }
}
