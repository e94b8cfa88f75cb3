// Stand-in for org.webrtc's hardware-aware decoder factory: webrtc-java's built-in software
// decoders do the work.
package org.webrtc;

public class DefaultVideoDecoderFactory {
  public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}
}
