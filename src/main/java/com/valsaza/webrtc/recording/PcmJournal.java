package com.valsaza.webrtc.recording;

/**
 * The PCM that the capture and the mixer take: interleaved little-endian 16-bit samples.
 */
final class PcmJournal {
    static final int MIN_RATE = 8_000;
    static final int MAX_RATE = 48_000;

    private PcmJournal() {}

    /** True for mono or stereo PCM at 8 to 48 kHz that is not empty and holds whole frames. */
    static boolean validPcm(byte[] pcm, int sampleRate, int channels) {
        return pcm != null
                && pcm.length > 0
                && (channels == 1 || channels == 2)
                && sampleRate >= MIN_RATE
                && sampleRate <= MAX_RATE
                && pcm.length % (channels * 2) == 0;
    }
}
