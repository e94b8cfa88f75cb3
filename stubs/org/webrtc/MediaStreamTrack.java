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

  /**
   * Lets go of this reference, as org.webrtc does. webrtc-java then also checks that the track is
   * gone, which it is not while a sender still holds it, until the connection closes.
   */
  public void dispose() {
    try {
      track.dispose();
    } catch (Error stillHeld) {
      // the sender's reference goes with the connection
    }
  }
}
