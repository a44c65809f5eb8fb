/*
 * Holds locally captured 16-bit PCM packets in a bounded queue until a Host is bound and
 * accepting. It then delivers each packet with its start time resolved and any samples before the
 * start gate trimmed away. offer stamps and traces every incoming packet, and while enabled it
 * copies the packet into the queue and drains the queue to the host. bind attaches the single
 * host, moves the gate when capture is re-enabled, and drains or discards the queue. flush
 * resolves each packet's first-sample time, waits briefly for an unresolved stamp or falls back to
 * a receipt-based estimate, and tells the host when timing is uncertain. After fail or close,
 * offer returns at once and bind throws.
 */
package com.valsaza.webrtc.recording;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Buffers local capture PCM until a host is bound and hands it on, trimming samples that precede the
 * start gate.
 */
final class GroupLocalCapture {
    /**
     * Caps the sum of queued pcm lengths, and with MAX_PACKETS it bounds the queue; a single
     * packet longer than this can never be queued, so offering one fails the capture.
     */
    static final int MAX_BYTES = 128 * 1024;
    private static final int MAX_PACKETS = 32;
    /**
     * 80 ms, measured by later receipt times: how long an unresolved stamped packet may hold the
     * queue head before flush falls back to its receipt-based estimate.
     */
    private static final long WAIT_NANOS = 80_000_000L;

    private final CaptureSampleClock clock = new CaptureSampleClock();
    private final RecordingSession.Clock diagnosticClock;
    private final boolean diagnostics;
    private final CaptureClockTrace trace;
    /**
     * Handed to host.admitted only on the first bind.
     */
    private final long admittedNanos;
    private final Failure failure;
    private final ArrayDeque<Packet> pending = new ArrayDeque<>();
    private Host host;
    /**
     * Set once, by the first bind; the later of origin and gateNanos is the earliest sample time
     * admitted to the host.
     */
    private long origin;
    /**
     * Starts at startNanos and moves to gateHardwareNanos each time a bind re-enables a disabled
     * capture.
     */
    private long gateNanos;
    /**
     * Sum of pending pcm lengths, kept in step by offer, flush and clear.
     */
    private int bytes;
    private boolean enabled;
    private boolean closed;

    public interface Host {
        void admitted(long nanos);

        void enabled(boolean enabled, long nanos);

        boolean pcm(byte[] pcm, int sampleRate, int channels, long timestampNanos);

        void callback(long nanos);

        void uncertain();

        /**
         * The default drops the boundary, so hosts that don't override it never see or consume
         * one.
         */
        default boolean pcmWithBoundary(byte[] pcm, int sampleRate, int channels, long timestampNanos,
                SampleBoundary boundary) {
            return pcm(pcm, sampleRate, channels, timestampNanos);
        }
    }

    /** Marks a packet whose admitted samples begin at the start gate. */
    public static final class SampleBoundary {
        private final byte[] pcm;
        private final int rate;
        private final int channels;
        private final long endNanos;
        private final long gateNanos;
        private boolean consumed;

        private SampleBoundary(byte[] pcm, int rate, int channels, long endNanos, long gateNanos) {
            this.pcm = pcm;
            this.rate = rate;
            this.channels = channels;
            this.endNanos = endNanos;
            this.gateNanos = gateNanos;
        }

        /**
         * One-shot claim: returns true only for the first call whose array is the very same
         * instance handed to the host (a reference comparison, not contents) and whose rate,
         * channels, end and gate all match; every later call returns false.
         */
        public synchronized boolean consumeIfMatches(byte[] candidate, int candidateRate, int candidateChannels,
                long candidateEndNanos, long candidateGateNanos) {
            if (consumed || pcm != candidate || rate != candidateRate || channels != candidateChannels
                    || endNanos != candidateEndNanos || gateNanos != candidateGateNanos) {
                return false;
            }
            consumed = true;
            return true;
        }
    }

    public interface Failure {
        void fail(String reason);
    }

    public GroupLocalCapture(long admittedNanos, boolean enabled, Failure failure) {
        this(admittedNanos, enabled, failure, false);
    }

    public GroupLocalCapture(long admittedNanos, boolean enabled, Failure failure, boolean diagnostics) {
        this(admittedNanos, enabled, failure, diagnostics, System::nanoTime);
    }

    public GroupLocalCapture(long admittedNanos, boolean enabled, Failure failure, boolean diagnostics,
            RecordingSession.Clock diagnosticClock) {
        this.admittedNanos = admittedNanos;
        this.diagnosticClock = diagnosticClock;
        this.diagnostics = diagnostics;
        trace = new CaptureClockTrace(diagnostics);
        this.enabled = enabled;
        this.failure = failure;
    }

    /**
     * A repeat bind must pass the same host and only changes acceptance, while the first bind
     * fixes origin and gate at startNanos and reports admittedNanos; either path drains the queue
     * at the end when accepting.
     */
    public synchronized void bind(Host next, long startNanos, boolean startAccepting,
            long gateHardwareNanos) {
        if (closed) throw new IllegalStateException("capture_closed");
        boolean previousEnabled = enabled;
        if (host != null) {
            if (host != next) throw new IllegalArgumentException("capture_owner_changed");
            // Turning acceptance off forces queued packets out with waitExpired set, so unresolved
            // stamps take the receipt fallback rather than being dropped by the clear below.
            if (previousEnabled && !startAccepting) flush(true);
            // Only a disabled-to-enabled change moves the gate, so audio captured before
            // re-enabling is trimmed; staying enabled keeps the old gate.
            if (!enabled && startAccepting) gateNanos = gateHardwareNanos;
            enabled = startAccepting;
            if (diagnostics && previousEnabled != startAccepting) {
                trace.gate(previousEnabled, startAccepting, gateHardwareNanos, diagnosticClock.nanoTime());
            }
            host.enabled(startAccepting, gateHardwareNanos);
            if (!enabled) clear();
        } else {
            host = next;
            origin = startNanos;
            gateNanos = startNanos;
            host.admitted(admittedNanos);
            enabled = startAccepting;
            if (diagnostics) {
                trace.gate(previousEnabled, startAccepting, gateHardwareNanos, diagnosticClock.nanoTime());
            }
            host.enabled(startAccepting, gateHardwareNanos);
            // Packets buffered before a first bind that does not accept are discarded.
            if (!startAccepting) clear();
        }
        // A non-forced drain may stop early, leaving an unresolved head queued to wait for later
        // packets.
        if (startAccepting) flush(false);
    }

    public synchronized void offer(byte[] pcm, int sampleRate, int channels, long hardwareNanos,
            boolean sampleClockValid, long epoch, long readStartFrame, long framePosition,
            long framePositionNanos) {
        offer(
                pcm,
                sampleRate,
                channels,
                hardwareNanos,
                sampleClockValid,
                epoch,
                readStartFrame,
                framePosition,
                framePositionNanos,
                -1,
                -1,
                -1,
                pcm == null ? 0 : pcm.length);
    }

    public synchronized void offer(byte[] pcm, int sampleRate, int channels, long hardwareNanos,
            boolean sampleClockValid, long epoch, long readStartFrame, long framePosition,
            long framePositionNanos, long sharedCandidatePosition,
            long sharedCandidateHardwareNanos, long sharedCandidateCalls, int sharedCandidateBytes) {
        if (closed) return;
        // Counts 16-bit interleaved frames, and yields 0 for null pcm or non-positive channels so
        // the division cannot fail before validation.
        int stampedFrames = pcm != null && channels > 0 ? pcm.length / (channels * 2) : 0;
        // This time feeds only the trace; flush resolves the queued packet's time again from its
        // stored fields.
        long firstSampleNanos = sampleClockValid
                ? clock.firstSample(
                        epoch,
                        readStartFrame,
                        stampedFrames,
                        sampleRate,
                        framePosition,
                        framePositionNanos,
                        hardwareNanos)
                : -1;
        trace.sample(
                enabled,
                epoch,
                readStartFrame,
                stampedFrames,
                sampleRate,
                framePosition,
                framePositionNanos,
                hardwareNanos,
                firstSampleNanos,
                sharedCandidatePosition,
                sharedCandidateHardwareNanos,
                sharedCandidateCalls,
                sharedCandidateBytes);
        // A disabled capture still traces each packet but drops it.
        if (!enabled) return;
        if (!PcmJournal.validPcm(pcm, sampleRate, channels)) {
            fail("unsupported_local_pcm");
            return;
        }
        // If a bound host's packet would fit an empty queue but not the current one, drain first,
        // taking this packet's hardwareNanos as the newest receipt so the 80 ms wait counts it. If
        // draining fails or leaves the capture closed, disabled or unbound, the packet is dropped
        // without failing. The subtraction form avoids int overflow from bytes + length.
        if (host != null && pcm.length <= MAX_BYTES && (pcm.length > MAX_BYTES - bytes || pending.size() >= MAX_PACKETS)
                && (!flush(false, hardwareNanos) || closed || !enabled || host == null)) return;
        // The queue is still full, no host exists to drain into, or the packet is larger than
        // MAX_BYTES: the capture fails.
        if (pcm.length > MAX_BYTES - bytes || pending.size() >= MAX_PACKETS) {
            fail("local_capture_prepare_overflow");
            return;
        }
        // The pcm is copied, so the caller may reuse its buffer after offer returns.
        pending.add(new Packet(
                Arrays.copyOf(pcm, pcm.length),
                sampleRate,
                channels,
                hardwareNanos,
                sampleClockValid,
                epoch,
                readStartFrame,
                framePosition,
                framePositionNanos));
        bytes += pcm.length;
        if (host != null) flush(false);
    }

    /**
     * Forces every queued packet out, using the receipt fallback for any stamp still unresolved.
     */
    public synchronized void flushForStop() {
        if (!closed && host != null) flush(true);
    }

    public synchronized String diagnosticsJson() {
        return trace.snapshotJson();
    }

    public synchronized void close() {
        closed = true;
        enabled = false;
        host = null;
        clear();
    }

    private boolean flush(boolean waitExpired) {
        // latest is the newest queued receipt, or 0 when the queue is empty.
        return flush(waitExpired, pending.isEmpty() ? 0L : pending.peekLast().receipt);
    }

    /**
     * Drains from the head in order. It returns true when the queue empties or the head must wait,
     * and false when the host rejects a packet, after discarding everything still queued.
     */
    private boolean flush(boolean waitExpired, long latest) {
        while (host != null && !pending.isEmpty()) {
            Packet packet = pending.peek();
            boolean anchored = false;
            long first;
            if (packet.stamped) {
                first = clock.bufferedFirstSample(
                        packet.epoch,
                        packet.firstReadFrame,
                        packet.frames(),
                        packet.rate,
                        packet.hardwarePosition,
                        packet.hardwareNanos,
                        packet.receipt);
                // A packet is anchored only with a resolved time plus a valid hardware position
                // and timestamp; only anchored packets can carry a SampleBoundary.
                anchored = first != -1
                        && packet.hardwarePosition >= 0
                        && packet.hardwareNanos > 0;
            } else {
                // Receipt minus packet duration: 960 frames at 48000 Hz give 20 ms, so first =
                // receipt - 20_000_000, clamped at 0.
                first = Math.max(0, packet.receipt - packet.frames() * 1_000_000_000L / packet.rate);
            }
            if (first == -1) {
                long newest = Math.max(latest, pending.peekLast().receipt);
                // An unresolved head blocks every packet behind it, which keeps delivery in
                // capture order.
                if (!waitExpired && newest - packet.receipt < WAIT_NANOS) return true;
                trace.fallback(
                        packet.epoch,
                        packet.firstReadFrame,
                        packet.frames(),
                        packet.rate,
                        packet.hardwarePosition,
                        packet.hardwareNanos,
                        packet.receipt,
                        newest,
                        WAIT_NANOS,
                        waitExpired,
                        pending.size(),
                        bytes);
                host.uncertain();
                first = Math.max(0, packet.receipt - packet.frames() * 1_000_000_000L / packet.rate);
            }
            // Unstamped packets report uncertainty on every delivery.
            if (!packet.stamped) host.uncertain();
            pending.remove();
            bytes -= packet.pcm.length;
            // The callback uses the receipt and runs before trimming, so it fires even for packets
            // dropped whole below.
            host.callback(packet.receipt);
            long admittedFirstSample = Math.max(origin, gateNanos);
            long lateNanos = admittedFirstSample > first ? admittedFirstSample - first : 0L;
            // Packets starting more than two seconds before the gate are dropped whole.
            long skip = lateNanos > 2_000_000_000L
                    ? packet.frames()
                    : (lateNanos * packet.rate + 999_999_999L) / 1_000_000_000L;
            // skip rounds up: at 48000 Hz and 1_000_001 ns late, 48.000048 frames become 49, so no
            // kept sample precedes the gate. Packets lying wholly before the gate are dropped
            // here.
            if (skip >= packet.frames()) continue;
            byte[] admittedPcm = packet.pcm;
            int admittedOffset = skip == 0 ? 0 : (int) skip * packet.channels * 2;
            if (admittedOffset != 0) admittedPcm = Arrays.copyOfRange(admittedPcm, admittedOffset, admittedPcm.length);
            // The end of the whole packet, which trimming leaves unchanged.
            long admittedEnd = first + packet.frames() * 1_000_000_000L / packet.rate;
            SampleBoundary boundary = null;
            // Checks that skip is the ceiling of deficit/1e9, so the first kept sample is the one
            // at the gate: 1 ms late at 48000 Hz gives deficit 48e9 and skip 48, and both tests
            // pass.
            if (anchored && skip > 0 && first < admittedFirstSample) {
                long deficit = (admittedFirstSample - first) * packet.rate;
                boolean precedes = (skip - 1L) * 1_000_000_000L < deficit;
                boolean reaches = deficit <= skip * 1_000_000_000L;
                if (precedes && reaches) {
                    boundary = new SampleBoundary(
                            admittedPcm,
                            packet.rate,
                            packet.channels,
                            admittedEnd,
                            admittedFirstSample);
                }
            }
            // The boundary holds this exact admittedPcm array, so the host can match it through
            // consumeIfMatches.
            if (!host.pcmWithBoundary(
                    admittedPcm, packet.rate, packet.channels, admittedEnd, boundary)) {
                clear();
                return false;
            }
        }
        return true;
    }

    private void clear() {
        pending.clear();
        bytes = 0;
    }

    /**
     * Unlike close, this keeps the host reference, but the closed flag stops all further offers,
     * flushes and binds.
     */
    private void fail(String message) {
        closed = true;
        enabled = false;
        clear();
        failure.fail(message);
    }

    public static final class Packet {
        final byte[] pcm;
        final int rate;
        final int channels;
        final long receipt;
        final boolean stamped;
        final long epoch;
        final long firstReadFrame;
        final long hardwarePosition;
        final long hardwareNanos;

        public Packet(byte[] pcm, int rate, int channels, long receipt, boolean stamped, long epoch,
                long firstReadFrame, long hardwarePosition, long hardwareNanos) {
            this.pcm = pcm;
            this.rate = rate;
            this.channels = channels;
            this.receipt = receipt;
            this.stamped = stamped;
            this.epoch = epoch;
            this.firstReadFrame = firstReadFrame;
            this.hardwarePosition = hardwarePosition;
            this.hardwareNanos = hardwareNanos;
        }

        /**
         * Assumes 16-bit interleaved samples; for example, 1920 bytes of stereo make 480 frames.
         */
        public int frames() {
            return pcm.length / (channels * 2);
        }
    }
}
