// Stand-in for org.webrtc's JavaAudioDeviceModule, a device's audio: it only keeps the projection
// that playback capture would record through. webrtc-java's factory records no audio here.
package org.webrtc.audio;

import android.content.Context;
import android.media.projection.MediaProjection;

public class JavaAudioDeviceModule {
  private MediaProjection mediaProjection;

  public static Builder builder(Context context) {
    return new Builder();
  }

  public static class Builder {
    public JavaAudioDeviceModule createAudioDeviceModule() {
      return new JavaAudioDeviceModule();
    }
  }

  public void setMediaProjection(MediaProjection mediaProjection) {
    this.mediaProjection = mediaProjection;
  }

  public void release() {
    mediaProjection = null;
  }
}
