// Stand-in for org.webrtc's MediaStream: the id and tracks that PeerConnection.addStream sends.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
  final String id;
  final List<MediaStreamTrack> tracks = new ArrayList<>();

  MediaStream(String id) {
    this.id = id;
  }

  public boolean addTrack(MediaStreamTrack track) {
    return tracks.add(track);
  }
}
