/*
 * Runs a foreground service that captures the device screen, and optionally its audio, and streams
 * it over one WebRTC peer connection as the offering side. onStartCommand reads the capture
 * settings and the consent intent from the extras, posts the ongoing notification, then connect
 * builds the factory, capturer, tracks and peer connection and creates an offer; the offer SDP and
 * local ICE candidates leave through static ScreenShareWebRTC calls. A bound client completes the
 * exchange through LocalBinder by passing the remote answer to setRemoteDescription and remote
 * candidates to processIceCandidate, both of which need connect to have set peerConnection. An
 * optional timer sends packet and round-trip stats over the data channel, and onDestroy releases
 * the native objects in a fixed order.
 */
package io.vivi.screensharewebrtc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import capacitor.cordova.android.plugins.R;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RtpReceiver;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

public class ScreenShareWebRTCService extends Service {
    // Intent extras
    public static final String EXTRA_SERVER_NAME = "ScreenShareService_EXTRA_SERVER_NAME";
    /**
     * Becomes the data of an ACTION_VIEW intent, limited to the package from EXTRA_PACKAGE_NAME,
     * that opens when the notification is tapped.
     */
    public static final String EXTRA_SERVER_URL = "ScreenShareService_EXTRA_SERVER_URL";
    public static final String EXTRA_PACKAGE_NAME = "ScreenShareWebRTCService_EXTRA_PACKAGE_NAME";
    /**
     * Width and height are upper bounds for the capture size, 1280x720 when absent;
     * calculateScaledSize keeps the screen's own aspect ratio inside them.
     */
    public static final String EXTRA_TARGET_WIDTH = "ScreenShareWebRTCService_EXTRA_TARGET_WIDTH";
    public static final String EXTRA_TARGET_HEIGHT = "ScreenShareWebRTCService_EXTRA_TARGET_HEIGHT";
    /**
     * Frames per second asked of the capturer, 30 when absent.
     */
    public static final String EXTRA_TARGET_FRAME_RATE = "ScreenShareWebRTCService_EXTRA_TARGET_FRAME_RATE";
    public static final String EXTRA_CODEC = "ScreenShareWebRTCService_EXTRA_CODEC";
    /**
     * Interval in seconds between stats messages; the default of -1, and any value of zero or
     * less, schedules no stats timer.
     */
    public static final String EXTRA_STATS_INTERVAL = "ScreenShareWebRTCService_EXTRA_STATS_INTERVAL";
    /**
     * JSON array of objects, each with "urls" as a string or an array of strings plus optional
     * "username" and "credential"; text that fails to parse leaves connect with no ICE servers.
     */
    public static final String EXTRA_ICE_SERVERS = "ScreenShareWebRTCService_EXTRA_ICE_SERVERS";
    /**
     * The consent result for screen capture, handed unchanged to ScreenCapturerAndroid.
     */
    public static final String EXTRA_PERMISSION_INTENT = "ScreenShareWebRTCService_EXTRA_PERMISSION_INTENT";
    /**
     * When false, connect builds no audio device module and the audio track stays disabled.
     */
    public static final String EXTRA_HAS_RECORD_AUDIO_PERMISSION = "ScreenShareWebRTCService_EXTRA_HAS_RECORD_AUDIO_PERMISSION";

    /**
     * Used both to create the channel on Android O and later and to build the notification, so the
     * two must match.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "vivi_screen_sharing";
    /**
     * Passed to startForeground; stopForeground(true) in onDestroy removes this notification.
     */
    private static final int NOTIFICATION_ID = 12543;

    /**
     * Each adapter type takes its own bit so they can be combined with OR into networkIgnoreMask;
     * for example LOOPBACK | VPN is 16 | 8 = 24.
     */
    static final int ADAPTER_TYPE_UNKNOWN = 0;
    static final int ADAPTER_TYPE_ETHERNET = 1 << 0;
    static final int ADAPTER_TYPE_WIFI = 1 << 1;
    static final int ADAPTER_TYPE_CELLULAR = 1 << 2;
    static final int ADAPTER_TYPE_VPN = 1 << 3;
    static final int ADAPTER_TYPE_LOOPBACK = 1 << 4;
    static final int ADAPTER_TYPE_ANY = 1 << 5;

    /**
     * Set once per start from the intent extras and read later by connect and calculateScaledSize.
     */
    private int targetWidth;
    private int targetHeight;
    private int targetFrameRate;
    private String codec;
    private int statsInterval;

    private boolean hasRecordAudioPermission;

    /**
     * Created only when statsInterval is above zero, so it may be null in onDestroy.
     */
    private Timer statsTimer;

    private String iceServersJson;
    private Intent permissionIntent;

    /**
     * One EGL context shared by the encoder and decoder factories and the capture thread's texture
     * helper, so onDestroy releases it last.
     */
    private EglBase rootEglBase;
    private PeerConnection peerConnection;
    private DataChannel dataChannel;
    private VideoSource videoSource;
    private AudioSource audioSource;
    private VideoTrack videoTrack;
    private AudioTrack audioTrack;
    private PeerConnectionFactory peerConnectionFactory;
    private SurfaceTextureHelper surfaceTextureHelper;
    private ScreenCapturerAndroid videoCapturer;
    private JavaAudioDeviceModule audioDeviceModule;

    /**
     * Created once in the constructor; every bind receives this same instance.
     */
    private IBinder binder;

    /**
     * Set after the first null stats entry is logged, so a repeating timer does not log the same
     * error on every tick.
     */
    private boolean loggedRtcStatsError = false;

    /**
     * Becomes true only after startSharingScreen returns without throwing, so a failed start
     * leaves it false.
     */
    private boolean running = false;

    public ScreenShareWebRTCService() {
        // Loads the native WebRTC library before any org.webrtc object is created in this service.
        System.loadLibrary("jingle_peerconnection_so");
        binder = new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check if it's already running
        if (running) {
            // A second start is ignored, so the session already running keeps its settings and the
            // new extras are never read.
            ScreenShareWebRTC.emberLogError("duplicate start command for ScreenShareWebRTCService");
            return START_NOT_STICKY;
        }

        // These three values only feed the notification text and its tap action.
        String serverName = intent.getStringExtra(EXTRA_SERVER_NAME);
        String serverUrl = intent.getStringExtra(EXTRA_SERVER_URL);
        String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);

        targetWidth = intent.getIntExtra(EXTRA_TARGET_WIDTH, 1280);
        targetHeight = intent.getIntExtra(EXTRA_TARGET_HEIGHT, 720);
        targetFrameRate = intent.getIntExtra(EXTRA_TARGET_FRAME_RATE, 30);
        codec = intent.getStringExtra(EXTRA_CODEC);
        statsInterval = intent.getIntExtra(EXTRA_STATS_INTERVAL, -1);

        iceServersJson = intent.getStringExtra(EXTRA_ICE_SERVERS);
        // Only read here; connect hands it to the capturer.
        permissionIntent = intent.getParcelableExtra(EXTRA_PERMISSION_INTENT);

        hasRecordAudioPermission = intent.getBooleanExtra(EXTRA_HAS_RECORD_AUDIO_PERMISSION, false);

        // Any exception from setup, including the RuntimeException thrown when no peer connection
        // can be created, ends in stopSelf; onDestroy then disposes whatever part was already
        // built.
        try {
            ScreenShareWebRTC.emberLog("starting ScreenShareWebRTCService");
            startSharingScreen(serverName, serverUrl, packageName);
            running = true;

            if (statsInterval > 0) {
                // Schedule repeating stats task
                statsTimer = new Timer();
                // Fixed rate with a zero delay, so the first sendStats runs at once and usually
                // finds the data channel not yet open; with an interval of 5 the period is 5 *
                // 1000L = 5000 ms.
                statsTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        sendStats();
                    }
                }, 0, statsInterval * 1000L);
            }
        } catch (Exception e) {
            ScreenShareWebRTC.emberLogError("error starting ScreenShareWebRTCService, shutting down: ", e);
            stopSelf();
        }

        // Not sticky: a restart after the process was killed would bring no intent, and so no
        // consent to share.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the notification.
        stopForeground(true);

        // Cancelling stops further sendStats runs, which use the data channel and peer connection
        // released below.
        if (statsTimer != null) {
            statsTimer.cancel();
        }

        // The capture stops first, so that no frame reaches a disposed source.
        if (videoCapturer != null) {
            videoCapturer.stopCapture();
            videoCapturer.dispose();
            videoCapturer = null;
        }

        // Released only after capture has stopped, since the capturer delivers its frames through
        // this helper's surface texture.
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }

        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }

        if (videoTrack != null) {
            videoTrack.dispose();
            videoTrack = null;
        }

        if (audioTrack != null) {
            audioTrack.dispose();
            audioTrack = null;
        }

        // Closing ends the transports before the data channel and audio objects are disposed.
        if (peerConnection != null) {
            peerConnection.close();
            peerConnection = null;
        }

        if (dataChannel != null) {
            dataChannel.dispose();
            dataChannel = null;
        }

        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }

        // The module was handed to the factory, so it is released after the tracks and sources
        // that used it.
        if (audioDeviceModule != null) {
            audioDeviceModule.release();
            audioDeviceModule = null;
        }

        // Last, because the encoder factory and the texture helper were built on this EGL context.
        if (rootEglBase != null) {
            rootEglBase.release();
            rootEglBase = null;
        }

        running = false;
        ScreenShareWebRTC.emberLog("stopped sharing screen, service destroyed");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Handle the screen orientation change
        String newOrientation = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
        ScreenShareWebRTC.emberLog("screen orientation changed to " + newOrientation + " stream will be rotated");

        try {
            // Rotate the captured stream to the new orientation
            videoCapturer.rotateScreen(newConfig.orientation);
            ScreenShareWebRTC.emberLog("stream rotated after orientation change");
        } catch (Exception e) {
            ScreenShareWebRTC.emberLogError("error occurred while rotating stream for screen orientation change: ", e);
            stopSelf();
        }
    }

    // This function figures out how to preserve the original aspect ratio while constraining the
    // resolution to the desired values. If the screen is smaller than the desired resolution it does
    // no alterations. If the screen is bigger it does one of the following:
    //  * If the original aspect ratio is wider than the desired aspect ratio it scales down the
    //    screen in order to make it match the desired width
    //  * If the original aspect ratio is taller than the desired aspect ratio it scales down the
    //    screen in order to make it match the desired height
    // The result always has an even value for width and height.
    private PointF calculateScaledSize(DisplayMetrics metrics) {
        float fullWidth = metrics.widthPixels;
        float fullHeight = metrics.heightPixels;
        float fullRatio = fullWidth / fullHeight;
        // The cast avoids integer division: 1280 / 720 would give 1, whereas the float gives about
        // 1.78.
        final float targetRatio = (float)targetWidth / targetHeight;
        // Starts at the full size, so a screen within both limits, such as 1024x600, passes
        // through unscaled apart from the rounding below.
        PointF newDimensions = new PointF(fullWidth, fullHeight);

        // Scale the values if the full resolution is above the target resolution
        if (fullWidth > targetWidth || fullHeight > targetHeight) {
            // The comparison uses the target's own ratio, 16:9 by default. For a
            // 2400x1080 screen with the default 1280x720 target, 2.22 > 1.78, so height becomes
            // 1080 * 1280 / 2400 = 576 and the result is 1280x576. A 1080x2400 portrait screen
            // takes the else branch: width becomes 1080 * 720 / 2400 = 324 and the result is
            // 324x720.
            if (fullRatio > targetRatio) {
                newDimensions.y *= targetWidth / fullWidth;
                newDimensions.x = targetWidth;
            } else {
                newDimensions.x *= targetHeight / fullHeight;
                newDimensions.y = targetHeight;
            }
        }

        // Round numbers to be even
        newDimensions.x = Math.round(newDimensions.x / 2) * 2;
        newDimensions.y = Math.round(newDimensions.y / 2) * 2;

        ScreenShareWebRTC.emberLog("full resolution is " + (int)fullWidth + "x" + (int)fullHeight + ":" + fullRatio);
        ScreenShareWebRTC.emberLog("target resolution is " + targetWidth + "x" + targetHeight + ":" + targetRatio);
        ScreenShareWebRTC.emberLog("scaled resolution is " + (int)newDimensions.x + "x" + (int)newDimensions.y + ":" + (newDimensions.x / newDimensions.y));

        return newDimensions;
    }

    /**
     * getService has package access, so only classes in this package can reach the service
     * instance through the binder.
     */
    public class LocalBinder extends Binder {
        ScreenShareWebRTCService getService() {
            // Return this service instance so clients can call public methods
            return ScreenShareWebRTCService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * The notification goes up first because startForeground must run before connect starts the
     * screen capture, which recent Android versions allow only from a foreground service.
     */
    private void startSharingScreen(String serverName, String serverUrl, String packageName) throws IOException {
        buildNotification(serverName, serverUrl, packageName);
        connect();
    }

    private void buildNotification(String serverName, String serverUrl, String packageName) {
        // Notification channels exist only from API 26; on older versions the builder ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

        Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(serverUrl));
        notificationIntent.setPackage(packageName);
        // Request code 0 with FLAG_IMMUTABLE; the recipient cannot change the wrapped view intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setTicker("Sharing screen")
                .setContentTitle("Sharing screen")
                .setContentText("Vivi is sharing your screen with " + serverName)
                .setContentIntent(pendingIntent)
                .build();

        // From here the service runs in the foreground, and the notification stays up until
        // onDestroy.
        startForeground(NOTIFICATION_ID, notification);
    }

    private void createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a manager the channel is not created, and setup still carries on to
        // startForeground.
        if (notificationManager == null) {
            ScreenShareWebRTC.emberLogError("Unable to create NotificationManager");
            return;
        }
        // Low importance shows the notification without sound; creating a channel whose id already
        // exists keeps the existing channel instead of adding another.
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Vivi Screen Sharing", NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(channel);
    }

    private void connect() {
        rootEglBase = EglBase.create();
        PeerConnectionFactory.InitializationOptions initOptions = PeerConnectionFactory.InitializationOptions.builder(getApplicationContext())
                .createInitializationOptions();
        // Must run before the factory builder below creates a factory.
        PeerConnectionFactory.initialize(initOptions);

        JSONArray iceServers;
        try {
            // On malformed JSON the error is logged and an empty list is used, which also adds
            // cellular to the ignore mask further down.
            iceServers = new JSONArray(iceServersJson);
        } catch (JSONException e) {
            ScreenShareWebRTC.emberLogError("failed to parse ice servers", e);
            iceServers = new JSONArray();
        }

        List<PeerConnection.IceServer> peerIceServers = new ArrayList<>();
        for (int i = 0; i < iceServers.length(); i++) {
            // A JSON error inside one entry skips only that server; the others are still built.
            try {
                JSONObject iceServer = iceServers.getJSONObject(i);

                PeerConnection.IceServer.Builder builder;
                // A missing "urls" key throws JSONException and skips the entry; a string gives a
                // single-URL server, and any other value is cast to an array of URL strings.
                Object urls = iceServer.get("urls");
                if (urls instanceof String) {
                    builder = PeerConnection.IceServer.builder((String)urls);
                } else {
                    JSONArray urlArray = (JSONArray)urls;
                    ArrayList<String> urlList = new ArrayList<>();
                    for (int j = 0; j < urlArray.length(); j++) {
                        urlList.add(urlArray.getString(j));
                    }
                    builder = PeerConnection.IceServer.builder(urlList);
                }

                // optString returns an empty string for an absent key, so a server without
                // credentials gets no username or password set.
                String username = iceServer.optString("username");
                if (!username.isEmpty()) {
                    builder.setUsername(username);
                }

                String credential = iceServer.optString("credential");
                if (!credential.isEmpty()) {
                    builder.setPassword(credential);
                }

                peerIceServers.add(builder.createIceServer());
            } catch (JSONException e) {
                ScreenShareWebRTC.emberLogError("failed to build ice server", e);
            }
        }

        // The mask starts at 24 (loopback and VPN); with no ICE servers, cellular's 4 is added,
        // giving 28.
        int networkIgnoreMask = ADAPTER_TYPE_LOOPBACK | ADAPTER_TYPE_VPN;
        if (peerIceServers.isEmpty()) {
            // Without ICE servers cellular networks are ignored as well
            networkIgnoreMask |= ADAPTER_TYPE_CELLULAR;
        }

        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        options.networkIgnoreMask = networkIgnoreMask;

        // The two false flags turn off the Intel VP8 encoder and the H.264 High profile; the
        // shared EGL context allows hardware encoding from textures.
        DefaultVideoEncoderFactory defaultVideoEncoderFactory = new DefaultVideoEncoderFactory(
                rootEglBase.getEglBaseContext(),
                false,
                false);
        DefaultVideoDecoderFactory defaultVideoDecoderFactory = new DefaultVideoDecoderFactory(rootEglBase.getEglBaseContext());
        PeerConnectionFactory.Builder factoryBuilder = PeerConnectionFactory.builder()
                .setOptions(options)
                .setVideoEncoderFactory(defaultVideoEncoderFactory)
                .setVideoDecoderFactory(defaultVideoDecoderFactory);
        // Without record-audio permission no module is set, so the factory falls back to its own
        // default audio device module.
        if (hasRecordAudioPermission) {
            audioDeviceModule = (JavaAudioDeviceModule) JavaAudioDeviceModule.builder(getApplicationContext())
                    .createAudioDeviceModule();
            factoryBuilder.setAudioDeviceModule(audioDeviceModule);
        }
        // A local variable: the factory is used only within connect, and the field of the same
        // name is not assigned.
        PeerConnectionFactory peerConnectionFactory = factoryBuilder.createPeerConnectionFactory();

        // Prepare video capture.
        videoCapturer = new ScreenCapturerAndroid(permissionIntent, new MediaProjection.Callback() {
            @Override
            public void onStop() {
                ScreenShareWebRTC.emberLog("capturer stopped");
            }
        });
        // isScreencast tells the source it carries screen content rather than camera frames.
        videoSource = peerConnectionFactory.createVideoSource(videoCapturer.isScreencast());
        surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", rootEglBase.getEglBaseContext());
        // The capturer must be initialized with the helper and the source's observer before
        // startCapture is called.
        videoCapturer.initialize(surfaceTextureHelper, getApplicationContext(), videoSource.getCapturerObserver());

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        // Real metrics include the system bars, so the full physical resolution is measured.
        windowManager.getDefaultDisplay().getRealMetrics(metrics);

        // Scale the resolution to the target size
        PointF scaledDimensions = calculateScaledSize(metrics);
        // The scaled values are already even whole numbers, so the int cast loses nothing.
        videoCapturer.startCapture((int)scaledDimensions.x, (int)scaledDimensions.y, targetFrameRate);

        if (audioDeviceModule != null) {
            // The projection is read after startCapture, which is where the capturer obtains it,
            // and the audio module is handed that same projection.
            audioDeviceModule.setMediaProjection(videoCapturer.getMediaProjection());
        }

        // Create video track
        UUID uuid = UUID.randomUUID();
        UUID videoTrackUuid = UUID.randomUUID();
        UUID audioTrackUuid = UUID.randomUUID();
        videoTrack = peerConnectionFactory.createVideoTrack(videoTrackUuid.toString(), videoSource);

        // Create audio track
        audioSource = peerConnectionFactory.createAudioSource(new MediaConstraints());
        audioTrack = peerConnectionFactory.createAudioTrack(audioTrackUuid.toString(), audioSource);

        PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(peerIceServers);
        // MAXBUNDLE with REQUIRE carries all media and RTCP over a single transport, Plan B
        // semantics allow the stream-based addStream call below, and disabling TCP candidates
        // leaves UDP only.
        config.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        config.keyType = PeerConnection.KeyType.RSA;
        config.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        config.sdpSemantics = PeerConnection.SdpSemantics.PLAN_B;
        config.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;

        peerConnection = peerConnectionFactory.createPeerConnection(config, new PeerConnection.Observer() {
            @Override
            public void onSignalingChange(PeerConnection.SignalingState state) {
                ScreenShareWebRTC.emberLog("signaling change: " + state);
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
                ScreenShareWebRTC.emberLog("ice connection change: " + state);
                // The "started" signal goes out only on COMPLETED, not on CONNECTED.
                if (state == PeerConnection.IceConnectionState.COMPLETED) {
                    ScreenShareWebRTC.sendSignal("started");
                }
            }

            @Override
            public void onIceConnectionReceivingChange(boolean receiving) {
                ScreenShareWebRTC.emberLog("ice connection receiving change: " + receiving);
            }

            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
                ScreenShareWebRTC.emberLog("ice gathering change: " + state);
                if (state == PeerConnection.IceGatheringState.COMPLETE) {
                    // An empty candidate with index 0 tells the remote side that gathering has
                    // finished; processIceCandidate treats an empty SDP the same way for incoming
                    // candidates.
                    ScreenShareWebRTC.sendIceCandidate("", 0);
                }
            }

            @Override
            public void onIceCandidate(IceCandidate candidate) {
                ScreenShareWebRTC.emberLog("ice candidate: " + candidate.sdp);
                ScreenShareWebRTC.sendIceCandidate(candidate.sdp, candidate.sdpMLineIndex);
            }

            @Override
            public void onRenegotiationNeeded() {
                ScreenShareWebRTC.emberLog("renegotiation needed");
            }

            @Override
            public void onAddStream(MediaStream mediaStream) {
                // not used
            }

            @Override
            public void onRemoveStream(MediaStream mediaStream) {
                // not used
            }

            @Override
            public void onDataChannel(DataChannel dataChannel) {
                // not used
            }

            @Override
            public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
                // not used
            }

            @Override
            public void onIceCandidatesRemoved(IceCandidate[] candidates) {
                // not used
            }
        });

        if (peerConnection == null) {
            throw new RuntimeException("failed to create peer connection");
        }

        DataChannel.Init dataChannelInit = new DataChannel.Init();
        // Created before createOffer so that the offer negotiates it; sendStats later sends on
        // this channel.
        dataChannel = peerConnection.createDataChannel("vivi", dataChannelInit);

        MediaStream stream = peerConnectionFactory.createLocalMediaStream(uuid.toString());
        stream.addTrack(this.videoTrack);
        stream.addTrack(this.audioTrack);
        videoTrack.setEnabled(true);
        audioTrack.setEnabled(hasRecordAudioPermission);
        // The stream carries both tracks, so both appear in the offer even when the audio track is
        // disabled.
        peerConnection.addStream(stream);

        MediaConstraints constraints = new MediaConstraints();
        // Offer creation, setting the local description and sending the SDP form one chain; the
        // SDP is sent only once the local description has been applied, and each failure is only
        // logged, leaving the service running without signalling.
        peerConnection.createOffer(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                peerConnection.setLocalDescription(new SdpObserver() {
                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription) {
                        ScreenShareWebRTC.emberLog("setLocalDescription onCreateSuccess");
                    }

                    @Override
                    public void onSetSuccess() {
                        ScreenShareWebRTC.emberLog("setLocalDescription onSetSuccess");
                        // This is the offer from the enclosing onCreateSuccess, not the parameter
                        // of the inner method.
                        ScreenShareWebRTC.sendSdp(sessionDescription.description);
                    }

                    @Override
                    public void onCreateFailure(String s) {
                        ScreenShareWebRTC.emberLogError("setLocalDescription onCreateFailure: " + s);
                    }

                    @Override
                    public void onSetFailure(String s) {
                        ScreenShareWebRTC.emberLogError("setLocalDescription onSetFailure: " + s);
                    }
                }, sessionDescription);
            }

            @Override
            public void onSetSuccess() {
                ScreenShareWebRTC.emberLog("createOffer onSetSuccess");
            }

            @Override
            public void onCreateFailure(String s) {
                ScreenShareWebRTC.emberLogError("createOffer onCreateFailure: " + s);
            }

            @Override
            public void onSetFailure(String s) {
                ScreenShareWebRTC.emberLogError("createOffer onSetFailure: " + s);
            }
        }, constraints);
    }

    /**
     * Returns false for an empty SDP, the end-of-candidates marker, without touching the
     * connection; otherwise it returns the result of addIceCandidate. The media id is fixed at
     * "0", and connect must have run, since peerConnection is used directly.
     */
    public boolean processIceCandidate(String sdp, int sdpMLineIndex) {
        if (sdp.isEmpty()) {
            return false;
        }

        IceCandidate iceCandidate = new IceCandidate("0", sdpMLineIndex, sdp);
        return peerConnection.addIceCandidate(iceCandidate);
    }

    /**
     * Reports once whether the remote description was applied.
     */
    public interface Handler {
        void onComplete(boolean success);
    }

    /**
     * The remote SDP is always taken as an ANSWER because this side always makes the offer. The
     * handler is called on set success or set failure; onCreateFailure only logs and does not call
     * it.
     */
    public void setRemoteDescription(String sdp, Handler handler) {
        SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
        peerConnection.setRemoteDescription(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                ScreenShareWebRTC.emberLog("setRemoteDescription onCreateSuccess");
            }

            @Override
            public void onSetSuccess() {
                ScreenShareWebRTC.emberLog("setRemoteDescription onSetSuccess");
                handler.onComplete(true);
            }

            @Override
            public void onCreateFailure(String s) {
                ScreenShareWebRTC.emberLogError("setRemoteDescription onCreateFailure: " + s);
            }

            @Override
            public void onSetFailure(String s) {
                ScreenShareWebRTC.emberLogError("setRemoteDescription onSetFailure: " + s);
                handler.onComplete(false);
            }
        }, sessionDescription);
    }

    private void sendStats() {
        // The timer starts only after connect succeeded, so dataChannel is set here; until the
        // remote side opens it, each tick only logs.
        if (dataChannel.state() != DataChannel.State.OPEN) {
            ScreenShareWebRTC.emberLogError("data channel not open yet, can't send stats");
            return;
        }

        // The report arrives asynchronously on a WebRTC thread, so the message is built and sent
        // inside the callback.
        peerConnection.getStats(rtcStatsReport -> {
            try {
                JSONObject rawStatsObj = new JSONObject();

                JSONObject messageObj = new JSONObject().put("type", "network-stats");

                Map<String, RTCStats> statsMap = rtcStatsReport.getStatsMap();
                for (String key : statsMap.keySet()) {
                    RTCStats stats = statsMap.get(key);
                    if (stats == null) {
                        if (!loggedRtcStatsError) {
                            ScreenShareWebRTC.emberLogError("RTCStats object extracted from RTCStatsReport was null, can't send stats");
                            // Only log it once
                            loggedRtcStatsError = true;
                        }

                        // Returning here drops the whole report for this tick, including entries
                        // already read.
                        return;
                    }

                    String type = stats.getType();
                    Map<String, Object> members = stats.getMembers();
                    if (type.equals("outbound-rtp")) {
                        // If several outbound-rtp entries exist, such as audio and video, each
                        // overwrites count_sent and the last one in map order wins.
                        Object packetsSent = members.get("packetsSent");
                        if (packetsSent != null) {
                            rawStatsObj.put("count_sent", packetsSent);
                        }
                    } else if (type.equals("remote-inbound-rtp")) {
                        Object roundTripTime = members.get("roundTripTime");
                        Object packetsLost = members.get("packetsLost");
                        // Only send stats if we have all data points
                        if (roundTripTime != null && packetsLost != null) {
                            rawStatsObj.put("count_lost", packetsLost);
                            // roundTripTime is reported in seconds and converted to milliseconds:
                            // 0.042 becomes 42.0.
                            rawStatsObj.put("rtt_ms", (double)roundTripTime * 1000.0);
                        }
                    }
                }

                // A message is sent only when all three values were found, in the form
                // {"type":"network-stats","stats":{"count_sent":…,"count_lost":…,"rtt_ms":…}}.
                if (rawStatsObj.has("count_sent") && rawStatsObj.has("count_lost") && rawStatsObj.has("rtt_ms")) {
                    messageObj.put("stats", rawStatsObj);

                    String messageStr = messageObj.toString();
                    ByteBuffer bb = StandardCharsets.UTF_8.encode(messageStr);
                    // UTF-8 bytes with binary set to false, so the receiver gets a text message.
                    DataChannel.Buffer buffer = new DataChannel.Buffer(bb, false);
                    dataChannel.send(buffer);

                    ScreenShareWebRTC.emberLog("sent stats: " + messageStr);
                }
            } catch (JSONException e) {
                ScreenShareWebRTC.emberLogError("error while serializing stats", e);
            }
        });
    }
}
