/* Stand-in for org.webrtc's native library libjingle_peerconnection_so: empty, since the work
 * goes to webrtc-java's own native library. The build compiles it for the tests'
 * java.library.path, so that ScreenShareWebRTCService's System.loadLibrary finds it. */
