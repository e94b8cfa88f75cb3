// Stand-in for org.webrtc's DataChannel, over webrtc-java's RTCDataChannel.
package org.webrtc;

import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelBuffer;
import java.nio.ByteBuffer;

public class DataChannel {
  public static class Init {}

  public static class Buffer {
    public final ByteBuffer data;
    public final boolean binary;

    public Buffer(ByteBuffer data, boolean binary) {
      this.data = data;
      this.binary = binary;
    }
  }

  public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

  private RTCDataChannel channel;

  DataChannel(RTCDataChannel channel) {
    this.channel = channel;
  }

  public synchronized State state() {
    // A disposed channel reports CLOSED here, unlike org.webrtc, which throws
    // IllegalStateException once disposed.
    return channel == null ? State.CLOSED : State.valueOf(channel.getState().name());
  }

  public synchronized boolean send(Buffer buffer) {
    try {
      channel.send(new RTCDataChannelBuffer(buffer.data, buffer.binary));
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /** Also called by PeerConnection.close, before the factory goes; a second call does nothing. */
  public synchronized void dispose() {
    if (channel != null) {
      channel.dispose();
      channel = null;
    }
  }
}
