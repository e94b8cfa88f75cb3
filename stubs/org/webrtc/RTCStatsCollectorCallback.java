// Stand-in for org.webrtc's RTCStatsCollectorCallback.
package org.webrtc;

public interface RTCStatsCollectorCallback {
  void onStatsDelivered(RTCStatsReport report);
}
