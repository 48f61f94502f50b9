// Stand-in replacing the org.webrtc library for the JVM host: the receiving half of a transceiver; no media.
package org.webrtc;

public class RtpReceiver {
  private final MediaStreamTrack track;

  RtpReceiver(MediaStreamTrack track) { this.track = track; }

  public MediaStreamTrack track() { return track; }
}
