// Stand-in for org.webrtc's EglBase: there is no GPU or EGL here, so it holds nothing.
package org.webrtc;

public class EglBase {
  public interface Context {}

  public static EglBase create() {
    return new EglBase();
  }

  public Context getEglBaseContext() {
    return new Context() {};
  }

  public void release() {}
}
