// Stand-in replacing the org.webrtc library for the JVM host: told when a capturer starts or stops.
package org.webrtc;

public interface CapturerObserver {
  void onCapturerStarted(boolean success);
  void onCapturerStopped();
}
