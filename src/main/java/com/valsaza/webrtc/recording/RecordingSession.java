package com.valsaza.webrtc.recording;

/**
 * A recording session; here only its clock, through which the capture reads the time.
 */
public final class RecordingSession {
    private RecordingSession() {}

    public interface Clock {
        long nanoTime();
    }
}
