// Stand-in for org.webrtc's RtpReceiver: named by PeerConnection.Observer only.
package org.webrtc;

public class RtpReceiver {}
