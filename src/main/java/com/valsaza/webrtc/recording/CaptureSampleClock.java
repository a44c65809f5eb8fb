package com.valsaza.webrtc.recording;

/**
 * Places a read's first sample on the receipt clock from the capture's hardware timestamp: frame
 * framePosition of an epoch was captured at framePositionNanos. The newest valid timestamp of the
 * current epoch is kept, so a read that came without one can be placed from it later.
 */
final class CaptureSampleClock {
    /** A read received later than this after its last sample was captured cannot be placed. */
    static final long MAX_LATENCY_NANOS = 1_000_000_000L;

    private long epoch = -1;
    private long position = -1;
    private long positionNanos;

    /** Keeps the read's timestamp when it is valid, then places the read. */
    long firstSample(long epoch, long readStartFrame, long frames, long sampleRate,
            long framePosition, long framePositionNanos, long receiptNanos) {
        if (framePosition >= 0 && framePositionNanos > 0) {
            this.epoch = epoch;
            position = framePosition;
            positionNanos = framePositionNanos;
        }
        return bufferedFirstSample(epoch, readStartFrame, frames, sampleRate, framePosition,
                framePositionNanos, receiptNanos);
    }

    /**
     * The time of the first sample, or -1 where it cannot be placed: no valid timestamp of its own
     * nor one kept for its epoch, or a time that the receipt rules out (captured after it was
     * received, or too long before).
     */
    long bufferedFirstSample(long epoch, long firstReadFrame, long frames, long rate,
            long hardwarePosition, long hardwareNanos, long receiptNanos) {
        if (rate <= 0 || frames < 0) return -1;
        if (hardwarePosition < 0 || hardwareNanos <= 0) {
            if (epoch != this.epoch || position < 0) return -1;
            hardwarePosition = position;
            hardwareNanos = positionNanos;
        }
        long first = hardwareNanos + (firstReadFrame - hardwarePosition) * 1_000_000_000L / rate;
        long end = first + frames * 1_000_000_000L / rate;
        if (first < 0 || end > receiptNanos || receiptNanos - end > MAX_LATENCY_NANOS) return -1;
        return first;
    }
}
