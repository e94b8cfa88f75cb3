// Stand-in for org.webrtc's RTCStats: a webrtc-java stats entry under its W3C type name
// ("outbound-rtp", "remote-inbound-rtp", ...).
package org.webrtc;

import java.util.Map;

public class RTCStats {
  private final dev.onvoid.webrtc.RTCStats stats;

  RTCStats(dev.onvoid.webrtc.RTCStats stats) {
    this.stats = stats;
  }

  public String getType() {
    return stats.getType().name().toLowerCase().replace('_', '-');
  }

  public Map<String, Object> getMembers() {
    return stats.getAttributes();
  }
}
