// Stand-in for org.webrtc's VideoTrack, over a webrtc-java video track.
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
  VideoTrack(dev.onvoid.webrtc.media.video.VideoTrack track) {
    super(track);
  }
}
