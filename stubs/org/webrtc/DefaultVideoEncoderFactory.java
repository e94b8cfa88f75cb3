// Stand-in for org.webrtc's hardware-aware encoder factory: webrtc-java's built-in software
// encoders do the work.
package org.webrtc;

public class DefaultVideoEncoderFactory {
  public DefaultVideoEncoderFactory(
      EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {}
}
