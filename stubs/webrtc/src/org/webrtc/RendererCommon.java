// Stand-in replacing the org.webrtc library for the JVM host: renderer settings.
package org.webrtc;

public interface RendererCommon {
  enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL }

  interface RendererEvents {}
}
