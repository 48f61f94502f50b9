// Stand-in replacing the org.webrtc library for the JVM host: receives a stats report.
package org.webrtc;

public interface RTCStatsCollectorCallback {
  void onStatsDelivered(RTCStatsReport report);
}
