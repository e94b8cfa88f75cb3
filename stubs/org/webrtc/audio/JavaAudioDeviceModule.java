// Stand-in for org.webrtc's JavaAudioDeviceModule, a device's audio: playback capture would
// record through the projection it is given, but webrtc-java's factory records no audio here, so
// it holds nothing.
package org.webrtc.audio;

import android.content.Context;
import android.media.projection.MediaProjection;

public class JavaAudioDeviceModule {
  public static Builder builder(Context context) {
    return new Builder();
  }

  public static class Builder {
    public JavaAudioDeviceModule createAudioDeviceModule() {
      return new JavaAudioDeviceModule();
    }
  }

  public void setMediaProjection(MediaProjection mediaProjection) {}

  public void release() {}
}
