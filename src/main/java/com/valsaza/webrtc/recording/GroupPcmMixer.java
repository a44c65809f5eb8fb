/*
 * Resamples 16-bit PCM from each source to 16 kHz mono and mixes it into blocks along one shared
 * frame timeline, with local and remote sources summed separately. add turns a packet into a
 * Segment placed at its receipt frame, continuing a per-key Phase while arrivals stay contiguous.
 * flush emits blocks of up to 160 frames from the cursor up to a target held back by the reorder
 * window, limits the remote sum, and removes segments it has passed. Each segment is acknowledged
 * to the Output once: when passed, discarded or cut off by a forced flush, or at once if it lies
 * wholly behind the cursor.
 */
package com.valsaza.webrtc.recording;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class GroupPcmMixer {
    public interface Output {
        void lost(String key, long frames);

        default void cutoffLost(String key, long frames) {
            lost(key, frames);
        }

        void block(long offset, byte[] localPcm, byte[] remotePcm) throws IOException;

        default void advanced(long cursorFrames) {}

        void released(long nanos);

        default void acknowledged(long handle, long nanos) {
            released(nanos);
        }
    }

    /**
     * 160 frames, which is 10 ms at 16 kHz.
     */
    static final int BLOCK = 160;
    /**
     * The largest gap, in frames, between a receipt and the phase's expected end that still
     * continues the phase.
     */
    static final int ARRIVAL_PHASE_TOLERANCE = 80;
    /**
     * Reorder windows in 16 kHz frames: 1600 is 100 ms and 3360 is 210 ms.
     */
    static final int REORDER = 1600;
    static final int HARDWARE_CAPTURE_REORDER = 3360;
    private final Output output;
    private final int reorderFrames;
    private final Map<String, Phase> phases = new HashMap<>();
    private final List<Segment> segments = new ArrayList<>();
    /**
     * The next timeline frame to mix; frames before it are already emitted and can no longer
     * change.
     */
    private long cursor;
    /**
     * The limiter gain persists across blocks and flush calls.
     */
    private double gain = 1;

    public GroupPcmMixer(Output output) {
        this(output, REORDER);
    }

    public GroupPcmMixer(Output output, int reorderFrames) {
        if (reorderFrames != REORDER && reorderFrames != HARDWARE_CAPTURE_REORDER) {
            throw new IllegalArgumentException("unsupported_reorder_profile");
        }
        this.output = output;
        this.reorderFrames = reorderFrames;
    }

    /**
     * first is the receipt frame where the phase began, and inputs and outputs are cumulative
     * counts. end is the receipt expected next, and previous is the last mono input sample, used
     * to interpolate across packets.
     */
    public static final class Phase {
        final int rate;
        final long first;
        long inputs;
        long outputs;
        long end;
        double previous;

        public Phase(int rate, long first) {
            this.rate = rate;
            this.first = first;
            end = first;
        }
    }

    /**
     * values begin at timeline frame first, and offset skips the frames already behind the cursor
     * when the segment was added. reservation and budget go back through acknowledged, and arrival
     * selects arrivalReceipt as the cutoff frontier.
     */
    public static final class Segment {
        final long reservation;
        final String key;
        final boolean local;
        final long first;
        final float[] values;
        final int offset;
        final long budget;
        final boolean arrival;

        public Segment(String key, boolean local, long first, float[] values, int offset, long budget,
                long reservation, boolean arrival) {
            this.arrival = arrival;
            this.reservation = reservation;
            this.key = key;
            this.local = local;
            this.first = first;
            this.values = values;
            this.offset = offset;
            this.budget = budget;
        }
    }

    public void add(String key, boolean local, byte[] pcm, int rate, int channels, long receipt, long budget) {
        add(key, local, pcm, rate, channels, receipt, budget, 0);
    }

    public void add(
            String key, boolean local, byte[] pcm, int rate, int channels, long receipt, long budget,
            long reservation) {
        add(key, local, pcm, rate, channels, receipt, budget, reservation, false);
    }

    public void add(
            String key, boolean local, byte[] pcm, int rate, int channels, long receipt, long budget,
            long reservation, boolean arrival) {
        Phase phase = phases.get(key);
        int inputCount = pcm.length / (channels * 2);
        // A rate change or a gap beyond the tolerance restarts the phase: if end is 1000 and
        // receipt is 1100, the gap of 100 exceeds 80. The new phase is seeded with this packet's
        // first sample so interpolation does not reach back into stale audio.
        if (phase == null || phase.rate != rate || Math.abs(receipt - phase.end) > ARRIVAL_PHASE_TOLERANCE) {
            phase = new Phase(rate, receipt);
            phase.previous = mono(pcm, 0, channels);
            phases.put(key, phase);
        }
        long inputBase = phase.inputs;
        phase.inputs += inputCount;
        // The floor is taken on cumulative counts so remainders carry over: 500 frames at 48000 Hz
        // give 166 outputs, and the next 500 give 333 in total, so 167.
        long totalOutputs = phase.inputs * 16_000L / rate;
        int outputCount = (int) (totalOutputs - phase.outputs);
        long outputFirst = phase.first + phase.outputs;
        float[] values = new float[outputCount];
        for (int i = 0; i < outputCount; i++) {
            long output = phase.outputs + i + 1L;
            // Output n maps to source index n*rate/16000 - 1 within the phase, shifted by
            // inputBase into this packet; at 48000 Hz output 1 reads sample 2. A negative lower
            // interpolates from the previous packet's last sample.
            double sourcePosition = output * (double) rate / 16_000d - 1 - inputBase;
            int lower = (int) Math.floor(sourcePosition);
            double fraction = sourcePosition - lower;
            double first = lower < 0 ? phase.previous
                    : mono(pcm, Math.min(inputCount - 1, lower), channels);
            double second = mono(pcm, Math.max(0, Math.min(inputCount - 1, lower + 1)), channels);
            values[i] = (float) (first + (second - first) * fraction);
        }
        phase.outputs = totalOutputs;
        phase.previous = mono(pcm, inputCount - 1, channels);
        phase.end = phase.first + phase.outputs;
        // Frames already behind the cursor are lost: with cursor 3360, outputFirst 3300 and 160
        // outputs, 60 are lost and the segment starts at offset 60.
        long lost = Math.min(outputCount, Math.max(0, cursor - outputFirst));
        if (lost > 0) output.lost(key, lost);
        if (lost == outputCount) {
            output.acknowledged(reservation, budget);
            return;
        }
        segments.add(new Segment(
                key, local, outputFirst, values, (int) lost, budget, reservation, arrival));
    }

    /**
     * Reports each segment's unmixed frames as lost, acknowledges every segment, and leaves none
     * held.
     */
    public void discardRemaining() {
        for (Segment segment : segments) {
            long end = segment.first + segment.values.length;
            long lost = Math.max(0L, end - Math.max(cursor, segment.first + segment.offset));
            if (lost > 0) output.lost(segment.key, lost);
            output.acknowledged(segment.reservation, segment.budget);
        }
        segments.clear();
    }

    public void flush(long receipt, long arrivalReceipt, boolean force) throws IOException {
        // When not forced, the target is rounded down to a whole block: receipt 5000 with a window
        // of 1600 gives 3400, so 3360. A forced flush uses arrivalReceipt without rounding.
        long target = force ? arrivalReceipt : Math.max(0, receipt - reorderFrames) / BLOCK * BLOCK;
        while (cursor < target) {
            int frames = (int) Math.min(BLOCK, target - cursor);
            double[] local = new double[frames];
            double[] remote = new double[frames];
            boolean hasLocal = false;
            boolean hasRemote = false;
            for (Segment segment : segments) {
                long start = Math.max(cursor, segment.first + segment.offset);
                long end = Math.min(cursor + frames, segment.first + segment.values.length);
                // A forced flush cuts non-arrival segments at receipt, so frames past it stay
                // silent.
                if (force && !segment.arrival) end = Math.min(end, receipt);
                if (end <= start) continue;
                if (segment.local) hasLocal = true;
                else hasRemote = true;
                for (long at = start; at < end; at++) {
                    int mixed = (int) (at - cursor);
                    double value = segment.values[(int) (at - segment.first)];
                    if (segment.local) local[mixed] += value;
                    else remote[mixed] += value;
                }
            }
            // An array is null when no segment of that kind overlaps the block.
            byte[] localPcm = hasLocal ? new byte[frames * 2] : null;
            byte[] remotePcm = hasRemote ? new byte[frames * 2] : null;
            for (int i = 0; i < frames; i++) {
                double peak = Math.abs(remote[i]);
                // Recovery multiplies the remaining gap by exp(-0.000625) per frame, a time
                // constant of 1600 frames (0.1 s at 16 kHz).
                double targetGain = peak > 0 ? Math.min(1, 32_112.64 / peak) : 1;
                // Limit the remote mix: drop gain at once, recover it slowly.
                if (targetGain < gain) gain = targetGain;
                else gain = targetGain + (gain - targetGain) * Math.exp(-0.000625);
                // Local audio is not limited, only rounded and clamped by put.
                if (localPcm != null) put(localPcm, i, local[i]);
                if (remotePcm != null) put(remotePcm, i, remote[i] * gain);
            }
            output.block(cursor, localPcm, remotePcm);
            cursor += frames;
            output.advanced(cursor);
            Iterator<Segment> iterator = segments.iterator();
            while (iterator.hasNext()) {
                Segment segment = iterator.next();
                if (segment.first + segment.values.length <= cursor) {
                    // Frames beyond the frontier that were never mixed are reported through
                    // cutoffLost.
                    if (force) accountCutoff(segment, segment.arrival ? arrivalReceipt : receipt);
                    iterator.remove();
                    output.acknowledged(segment.reservation, segment.budget);
                }
            }
        }
        // After a forced flush, leftover segments are accounted and cleared, so the mixer holds no
        // segments.
        if (force) {
            for (Segment segment : segments) {
                accountCutoff(segment, segment.arrival ? arrivalReceipt : receipt);
                output.acknowledged(segment.reservation, segment.budget);
            }
            segments.clear();
        }
    }

    public void flush(long receipt, boolean force) throws IOException {
        flush(receipt, receipt, force);
    }

    /**
     * Counts the frames after the frontier, excluding those skipped at the segment's offset.
     */
    private void accountCutoff(Segment segment, long frontier) {
        long end = segment.first + segment.values.length;
        long lost = Math.max(0L, end - Math.max(frontier, segment.first + segment.offset));
        if (lost > 0) output.cutoffLost(segment.key, lost);
    }

    /**
     * Averages channels with integer division, which truncates toward zero; samples are
     * little-endian.
     */
    private static int mono(byte[] pcm, int frame, int channels) {
        int sum = 0;
        for (int channel = 0; channel < channels; channel++) {
            int offset = (frame * channels + channel) * 2;
            sum += (short) (((pcm[offset] & 0xff) | (pcm[offset + 1] << 8)));
        }
        return sum / channels;
    }

    /**
     * Rounds, then clamps to the 16-bit range before writing little-endian bytes.
     */
    private static void put(byte[] output, int frame, double value) {
        long sample = Math.round(value);
        sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
        output[frame * 2] = (byte) sample;
        output[frame * 2 + 1] = (byte) (sample >> 8);
    }
}
