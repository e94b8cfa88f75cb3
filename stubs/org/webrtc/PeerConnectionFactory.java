// Stand-in for org.webrtc's PeerConnectionFactory, handing the work on to webrtc-java's factory.
// That factory is built over a HeadlessAudioDeviceModule: the no-argument one wants a sound
// device and aborts the JVM here. Audio capture is JavaAudioDeviceModule's part on a device.
package org.webrtc;

import android.content.Context;
import dev.onvoid.webrtc.media.audio.AudioOptions;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;
import dev.onvoid.webrtc.media.video.CustomVideoSource;
import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionFactory {
  public static class InitializationOptions {
    public static Builder builder(Context applicationContext) {
      return new Builder();
    }

    public static class Builder {
      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions();
      }
    }
  }

  /** webrtc-java's native library loads with its classes, so there is nothing to initialize. */
  public static void initialize(InitializationOptions options) {}

  public static class Options {
    public int networkIgnoreMask;
  }

  public static Builder builder() {
    return new Builder();
  }

  /** webrtc-java picks its own codecs and network adapters, so the builder keeps no settings. */
  public static class Builder {
    public Builder setOptions(Options options) {
      return this;
    }

    public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory factory) {
      return this;
    }

    public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) {
      return this;
    }

    public Builder setAudioDeviceModule(JavaAudioDeviceModule audioDeviceModule) {
      return this;
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
      return new PeerConnectionFactory();
    }
  }

  private final dev.onvoid.webrtc.PeerConnectionFactory factory =
      new dev.onvoid.webrtc.PeerConnectionFactory(new HeadlessAudioDeviceModule());

  public VideoSource createVideoSource(boolean isScreencast) {
    return new VideoSource(new CustomVideoSource());
  }

  public VideoTrack createVideoTrack(String id, VideoSource source) {
    return new VideoTrack(factory.createVideoTrack(id, (CustomVideoSource) source.source));
  }

  public AudioSource createAudioSource(MediaConstraints constraints) {
    return new AudioSource(factory.createAudioSource(new AudioOptions()));
  }

  public AudioTrack createAudioTrack(String id, AudioSource source) {
    return new AudioTrack(
        factory.createAudioTrack(id, (dev.onvoid.webrtc.media.audio.AudioTrackSource) source.source));
  }

  public MediaStream createLocalMediaStream(String label) {
    return new MediaStream(label);
  }

  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
    return new PeerConnection(factory.createPeerConnection(config.toRtc(), PeerConnection.adapt(observer)), this);
  }

  void dispose() {
    factory.dispose();
  }
}
