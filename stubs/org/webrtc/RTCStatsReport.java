// Stand-in for org.webrtc's RTCStatsReport, over webrtc-java's.
package org.webrtc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unlike org.webrtc's, this report carries no timestamp.
 */
public class RTCStatsReport {
  private final Map<String, RTCStats> statsMap = new LinkedHashMap<>();

  RTCStatsReport(dev.onvoid.webrtc.RTCStatsReport report) {
    report.getStats().forEach((id, stats) -> statsMap.put(id, new RTCStats(stats)));
  }

  public Map<String, RTCStats> getStatsMap() {
    return statsMap;
  }
}
