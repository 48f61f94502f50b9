// Stand-in replacing the org.webrtc library for the JVM host: a video source that keeps whether its capturer runs; no frames.
package org.webrtc;

public class VideoSource {
  private volatile boolean capturing;
  private final CapturerObserver capturerObserver = new CapturerObserver() {
    @Override public void onCapturerStarted(boolean success) { capturing = success; }
    @Override public void onCapturerStopped() { capturing = false; }
  };

  public CapturerObserver getCapturerObserver() { return capturerObserver; }

  public void dispose() { capturing = false; }
}
