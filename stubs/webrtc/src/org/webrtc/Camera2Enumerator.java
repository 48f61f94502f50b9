// Stand-in replacing the org.webrtc library for the JVM host: lists one front and one back stand-in camera.
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator {
  public Camera2Enumerator(Context context) {}

  public String[] getDeviceNames() { return new String[] {"front", "back"}; }

  public boolean isFrontFacing(String deviceName) { return "front".equals(deviceName); }

  public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    return new CameraVideoCapturer(deviceName);
  }
}
