// Stand-in for org.webrtc's IceCandidate, converted to and from webrtc-java's.
package org.webrtc;

import dev.onvoid.webrtc.RTCIceCandidate;

/**
 * Unlike org.webrtc's, this stub has no serverUrl or adapterType fields.
 */
public class IceCandidate {
  public final String sdpMid;
  public final int sdpMLineIndex;
  public final String sdp;

  public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
    this.sdpMid = sdpMid;
    this.sdpMLineIndex = sdpMLineIndex;
    this.sdp = sdp;
  }

  IceCandidate(RTCIceCandidate candidate) {
    this(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp);
  }

  RTCIceCandidate toRtc() {
    return new RTCIceCandidate(sdpMid, sdpMLineIndex, sdp);
  }
}
