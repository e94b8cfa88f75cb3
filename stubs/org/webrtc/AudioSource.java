// Stand-in for org.webrtc's AudioSource, over a webrtc-java audio source.
package org.webrtc;

public class AudioSource extends MediaSource {
  AudioSource(dev.onvoid.webrtc.media.audio.AudioTrackSource source) {
    super(source);
  }
}
