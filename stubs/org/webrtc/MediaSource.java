// Stand-in for org.webrtc's MediaSource, over a webrtc-java source.
package org.webrtc;

public class MediaSource {
  final dev.onvoid.webrtc.media.MediaSource source;

  MediaSource(dev.onvoid.webrtc.media.MediaSource source) {
    this.source = source;
  }

  public void dispose() {}
}
