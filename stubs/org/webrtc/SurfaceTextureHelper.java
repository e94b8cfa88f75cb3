// Stand-in for org.webrtc's SurfaceTextureHelper: frames are made by ScreenCapturerAndroid, not
// read from a GL texture, so it holds nothing.
package org.webrtc;

public class SurfaceTextureHelper {
  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    return new SurfaceTextureHelper();
  }

  public void dispose() {}
}
