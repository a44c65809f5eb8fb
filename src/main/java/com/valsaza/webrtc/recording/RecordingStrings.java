package com.valsaza.webrtc.recording;

/**
 * The localised texts of the recording notification, filled by the caller.
 */
public final class RecordingStrings {
  public final String notificationChannel;
  public final String notificationTitle;
  public final String notificationBody;
  public final String stopRecording;
  private final String preparing;

  public RecordingStrings(
      String notificationChannel,
      String notificationTitle,
      String notificationBody,
      String stopRecording,
      String preparing
  ) {
    this.notificationChannel = notificationChannel;
    this.notificationTitle = notificationTitle;
    this.notificationBody = notificationBody;
    this.stopRecording = stopRecording;
    this.preparing = preparing;
  }

  /** The text shown while the recording is being prepared. */
  public String preparingBody() {
    return preparing;
  }
}
