// Stand-in replacing the org.webrtc library for the JVM host: the stats of a peer connection by id.
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {
  private final Map<String, RTCStats> statsMap;

  RTCStatsReport(Map<String, RTCStats> statsMap) { this.statsMap = statsMap; }

  public Map<String, RTCStats> getStatsMap() { return statsMap; }
}
