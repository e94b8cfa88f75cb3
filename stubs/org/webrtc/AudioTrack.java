// Stand-in for org.webrtc's AudioTrack, over a webrtc-java audio track.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
  AudioTrack(dev.onvoid.webrtc.media.audio.AudioTrack track) {
    super(track);
  }
}
