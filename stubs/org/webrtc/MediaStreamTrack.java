// Stand-in for org.webrtc's MediaStreamTrack, over a webrtc-java track.
package org.webrtc;

public class MediaStreamTrack {
  final dev.onvoid.webrtc.media.MediaStreamTrack track;

  MediaStreamTrack(dev.onvoid.webrtc.media.MediaStreamTrack track) {
    this.track = track;
  }

  public boolean setEnabled(boolean enable) {
    track.setEnabled(enable);
    return true;
  }

  public void dispose() {
    track.dispose();
  }
}
