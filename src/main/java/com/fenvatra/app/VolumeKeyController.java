package com.fenvatra.app;

/**
 * Points the volume keys at the call stream for the length of one call session and puts the
 * activity's own stream back when the session ends or the controller is released.
 */
public final class VolumeKeyController {
    public interface VolumeControlCallback {
        void setStream(int stream);

        int getStream();
    }

    private final VolumeControlCallback callback;
    private final int callStream;
    private String session;
    private int previousStream;

    public VolumeKeyController(VolumeControlCallback callback, int callStream) {
        this.callback = callback;
        this.callStream = callStream;
    }

    /** Beginning the open session again does nothing; beginning another one while it is open throws. */
    public synchronized void begin(String sessionId) {
        if (sessionId.equals(session)) return;
        if (session != null) throw new IllegalStateException("Another volume key session is active");
        previousStream = callback.getStream();
        callback.setStream(callStream);
        session = sessionId;
    }

    public synchronized void end(String sessionId) {
        if (session == null || !session.equals(sessionId)) {
            throw new IllegalStateException("No volume key session " + sessionId);
        }
        release();
    }

    public synchronized void release() {
        if (session == null) return;
        session = null;
        callback.setStream(previousStream);
    }
}
