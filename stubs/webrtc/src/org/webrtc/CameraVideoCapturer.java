// Stand-in replacing the org.webrtc library for the JVM host: a camera capturer that keeps its camera and capture state; no frames.
package org.webrtc;

import android.content.Context;

public class CameraVideoCapturer {
  public interface CameraEventsHandler {}

  public interface CameraSwitchHandler {
    void onCameraSwitchDone(boolean isFrontCamera);
    void onCameraSwitchError(String errorDescription);
  }

  private String deviceName;
  private CapturerObserver observer;
  private boolean capturing;

  CameraVideoCapturer(String deviceName) { this.deviceName = deviceName; }

  public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
    this.observer = observer;
  }

  public void startCapture(int width, int height, int framerate) {
    capturing = true;
    // Reports success at once without opening any camera, whereas the real capturer reports
    // through the observer only after the camera opens.
    if (observer != null) observer.onCapturerStarted(true);
  }

  public void stopCapture() {
    if (!capturing) return;
    capturing = false;
    if (observer != null) observer.onCapturerStopped();
  }

  public void switchCamera(CameraSwitchHandler handler) {
    deviceName = "front".equals(deviceName) ? "back" : "front";
    if (handler != null) handler.onCameraSwitchDone("front".equals(deviceName));
  }

  public boolean isScreencast() { return false; }

  public void dispose() { stopCapture(); }
}
