// Stand-in for org.webrtc's SessionDescription, converted to and from webrtc-java's.
package org.webrtc;

import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;

public class SessionDescription {
  /**
   * Lacks org.webrtc's PRANSWER, so converting a provisional answer throws.
   */
  public enum Type { OFFER, ANSWER }

  public final Type type;
  public final String description;

  public SessionDescription(Type type, String description) {
    this.type = type;
    this.description = description;
  }

  SessionDescription(RTCSessionDescription description) {
    this(Type.valueOf(description.sdpType.name()), description.sdp);
  }

  RTCSessionDescription toRtc() {
    return new RTCSessionDescription(RTCSdpType.valueOf(type.name()), description);
  }
}
