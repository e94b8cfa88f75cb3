/*
 * Runs a foreground service that mirrors the device screen into a hardware H.264 encoder and, when
 * audio permission is granted, feeds media playback audio into an Opus encoder, then streams both
 * to a server. onStartCommand reads the target size, bitrates, ports and projection consent from
 * the intent, posts the ongoing notification, builds the virtual display and encoders, and starts
 * one sender thread per stream. The encoders' asynchronous callbacks put each output buffer on a
 * per-stream blocking queue. The video thread drains its queue over TCP with a 12-byte timestamp
 * header, and the audio thread drains its queue over UDP with an 8-byte one. Orientation changes
 * swap in a new video encoder without rebuilding the projection, and onDestroy tears everything
 * down, ending the video stream and setting the flag the audio thread polls.
 */
package io.vivi.screenshare;

import static io.vivi.screenshare.ScreenShare.emberLog;
import static io.vivi.screenshare.ScreenShare.emberLogError;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import capacitor.cordova.android.plugins.R;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Started, never bound: onBind returns null, so all input arrives through the extras of the start
 * intent.
 */
public class ScreenShareService extends Service {
	/**
	 * Intent extra keys read by onStartCommand; the int extras fall back to defaults there when
	 * the caller omits them, for example 1280x720 at 2,000,000 bit/s.
	 */
	public static final String EXTRA_SERVER_IP = "ScreenShareService_EXTRA_SERVER_IP";
	public static final String EXTRA_SERVER_NAME = "ScreenShareService_EXTRA_SERVER_NAME";
	public static final String EXTRA_SERVER_URL = "ScreenShareService_EXTRA_SERVER_URL";
	public static final String EXTRA_PACKAGE_NAME = "ScreenShareService_EXTRA_PACKAGE_NAME";
	public static final String EXTRA_TARGET_WIDTH = "ScreenShareService_EXTRA_TARGET_WIDTH";
	public static final String EXTRA_TARGET_HEIGHT = "ScreenShareService_EXTRA_TARGET_HEIGHT";
	public static final String EXTRA_TARGET_QUALITY_BITRATE = "ScreenShareService_EXTRA_TARGET_QUALITY_BITRATE";
	public static final String EXTRA_TARGET_QUALITY_AUDIO_BITRATE = "ScreenShareService_EXTRA_TARGET_QUALITY_AUDIO_BITRATE";
	public static final String EXTRA_TARGET_VIDEO_PORT = "ScreenShareService_EXTRA_TARGET_VIDEO_PORT";
	public static final String EXTRA_TARGET_AUDIO_PORT = "ScreenShareService_EXTRA_TARGET_AUDIO_PORT";
	/**
	 * Holds the result Intent of the screen-capture consent, which startVideo passes with
	 * RESULT_OK to obtain the projection.
	 */
	public static final String EXTRA_PERMISSION_INTENT = "ScreenShareService_EXTRA_PERMISSION_INTENT";
	/**
	 * Read as false when absent, in which case startAudio returns early and no audio is captured.
	 */
	public static final String EXTRA_HAS_RECORD_AUDIO_PERMISSION = "ScreenShareService_EXTRA_HAS_RECORD_AUDIO_PERMISSION";

	/**
	 * Channel registered by createNotificationChannel on API 26 and later and used by
	 * buildNotification.
	 */
	private static final String NOTIFICATION_CHANNEL_ID = "vivi_screen_sharing";
	/**
	 * Id of the ongoing notification indicating we are sharing the display.
	 */
	private static final int NOTIFICATION_ID = 12543;

	private static final String TAG = "ShareService";
	/**
	 * The video sender gives up only when both limits are exceeded: more than 10 consecutive write
	 * failures and more than 60,000 ms since the last success.
	 */
	private static final long MAX_FAILURE_TIME = TimeUnit.MINUTES.toMillis(1);
	private static final int MAX_SEQUENTIAL_ERRORS = 10;

	/**
	 * Passed as KEY_I_FRAME_INTERVAL, which MediaFormat takes in seconds, so a key frame about
	 * every 5 s.
	 */
	private static final int I_FRAME_INTERVAL = 5; // time between key frames
	private static final long REPEAT_PREVIOUS_FRAME_AFTER_US = 100000L; // 100 ms, should keep it displaying 10fps even when frozen
	private static final long NANOSEC_PER_SEC = 1000000000L;
	/**
	 * Bytes read from AudioRecord per encoder input buffer; with 16-bit stereo at 48000 Hz, 480
	 * bytes is 120 sample frames, or 2.5 ms of audio.
	 */
	private static final int OPUS_FRAME_SIZE = 480;
	// requests low delay from router
	private static final int IPTOS_LOWDELAY = 0x10;
	// requests high bandwidth from router
	private static final int IPTOS_THROUGHPUT = 0x08;

	/**
	 * Filled by the encoder callbacks and drained by the matching sender thread; each entry names
	 * an output buffer still held by its codec, so every taken entry has to be released back to
	 * that codec.
	 */
	private final BlockingQueue<BufferAvailableInfo> toSendQueueVideo = new LinkedBlockingQueue<>();
	private final BlockingQueue<BufferAvailableInfo> toSendQueueAudio = new LinkedBlockingQueue<>();
	// Various variables to keep track of the state of this service.
	private boolean running = false;
	// target configuration requested by the client
	private int targetWidth;
	/**
	 * Upper bounds for the capture size; calculateScaledSize shrinks larger displays to fit inside
	 * them but never enlarges smaller ones.
	 */
	private int targetHeight;

	/**
	 * Bits per second handed to the video and audio encoders as KEY_BIT_RATE.
	 */
	private int targetQualityBitrate;
	private int targetQualityAudioBitrate;

	/**
	 * Destination ports on the server: TCP for video, UDP for audio.
	 */
	private int targetVideoPort;
	private int targetAudioPort;
	// MediaProjection intent
	private Intent permissionIntent;
	// we've been asked to shut down.
	private volatile boolean stopping = false;
	// state for projecting and recording the screen
	private VirtualDisplay virtualDisplay;
	/**
	 * The projection backs both the virtual display and the audio playback capture, so it has to
	 * exist before startAudio runs.
	 */
	private MediaProjection mediaProjection;
	// state for encoding the video stream
	// codec is asynchronous, and hands its output to the network send queue.
	private MediaCodec h264Codec;
	// state for encoding the audio stream
	private MediaCodec opusCodec;
	// state for recording the audio stream
	private AudioRecord audioRecord;
	// todo handle failing to record audio
	private boolean hasRecordAudioPermission;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Rejects a second start while a share is live; running becomes true only after
		// startSharingScreen returns, so a command arriving after a failed start is not caught
		// here.
		if (running) {
			emberLogError("duplicate start command for ScreenShareService");
			return START_NOT_STICKY;
		}

		String serverIp = intent.getStringExtra(EXTRA_SERVER_IP);
		String serverName = intent.getStringExtra(EXTRA_SERVER_NAME);
		String serverUrl = intent.getStringExtra(EXTRA_SERVER_URL);
		String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
		targetWidth = intent.getIntExtra(EXTRA_TARGET_WIDTH, 1280);
		targetHeight = intent.getIntExtra(EXTRA_TARGET_HEIGHT, 720);
		targetQualityBitrate = intent.getIntExtra(EXTRA_TARGET_QUALITY_BITRATE, 2_000_000);
		targetQualityAudioBitrate = intent.getIntExtra(EXTRA_TARGET_QUALITY_AUDIO_BITRATE, 96_000);
		targetVideoPort = intent.getIntExtra(EXTRA_TARGET_VIDEO_PORT, 7100);
		targetAudioPort = intent.getIntExtra(EXTRA_TARGET_AUDIO_PORT, 8003);
		permissionIntent = intent.getParcelableExtra(EXTRA_PERMISSION_INTENT);
		hasRecordAudioPermission = intent.getBooleanExtra(EXTRA_HAS_RECORD_AUDIO_PERMISSION, false);

		// Any exception from building the notification, projection, encoders or threads ends the
		// service through stopSelf, which leads to onDestroy releasing whatever was built.
		try {
			emberLog("starting ScreenShareService");
			startSharingScreen(serverName, serverUrl, packageName, serverIp);
			running = true;
		} catch (Exception e) {
			emberLogError("error starting ScreenShareService, shutting down: ", e);
			stopSelf();
		}

		// Not sticky: a restart after the process was killed would bring no intent, and so no
		// consent to share.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// The foreground notification is removed first, then stopAudioAndVideo releases the
		// capture chain.
		stopForeground(true);
		stopAudioAndVideo();

		running = false;
		// The audio sender polls its queue, so it sees this even when no audio comes.
		stopping = true;
		emberLog("stopped sharing screen, service destroyed");
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		emberLog("screen orientation changed to "
			+ (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait")
			+ " encoders and virtual display will be restarted");

		// A rotation swaps the width and height of the real display, so the encoder is rebuilt at
		// the new scaled size while the projection, the virtual display and the sender threads are
		// kept.
		try {
			hotswapEncoder();
			emberLog("encoder restarted after orientation change");
		} catch (Exception e) {
			emberLogError("error occurred while re-building encoders and display for screen orientation change: ", e);
			stopSelf();
		}
	}

	/**
	 * Measures the display, stops the old codec, builds and starts a new one, then points the
	 * existing virtual display at the new input surface and resizes it. The new codec reports to
	 * the same video queue, so the running video sender keeps taking entries without restarting.
	 */
	private void hotswapEncoder() throws IOException {
		// get new display metrics
		final DisplayInfo displayInfo = getDisplayInfo();

		// shut down old video encoder
		MediaCodec oldCodec = this.h264Codec;
		// Errors are only logged, so a codec already in a failed state does not block the rebuild.
		if (oldCodec != null) {
			try {
				oldCodec.stop();
				oldCodec.release();
			} catch (Exception e) {
				emberLogError("error releasing old codec", e);
			}
		}

		// build new video encoder
		final Surface encoderInputSurface = buildVideoCodec((int) displayInfo.scaledSize.x,
			(int) displayInfo.scaledSize.y);

		// hot-swap into virtual display
		try {
			// Read before setSurface replaces it, so it can be released once the display no longer
			// draws into it.
			final Surface oldSurface = this.virtualDisplay.getSurface();
			this.virtualDisplay.setSurface(encoderInputSurface);
			// the old encoder's input surface is no longer drawn into
			if (oldSurface != null) {
				oldSurface.release();
			}
			// Keeps the display size equal to the encoder's configured size; a 1080x1920 display
			// with a 1280x720 target scales to 406x720, and after rotation to 1920x1080 it scales
			// to 1280x720.
			this.virtualDisplay.resize((int) displayInfo.scaledSize.x, (int) displayInfo.scaledSize.y, displayInfo.densityDpi);
			emberLog("virtual display surface swap and resize succeeded");
		} catch (Throwable t) {
			emberLogError("setSurface/resize failed", t);
			stopSelf();
		}
	}

	/**
	 * Calculates a scaled display size to meet the target resolution of the client.
	 * <p>
	 * Does not expand the screen size to fill the client:
	 * the aspect ratio of the output device should be preserved.
	 */
	private PointF calculateScaledSize(DisplayMetrics metrics) {
		final float fullWidth = metrics.widthPixels;
		final float fullHeight = metrics.heightPixels;
		final PointF scaledSize = new PointF(fullWidth, fullHeight);
		final float fullAspect = fullWidth / fullHeight;
		// The width-or-height choice compares against the target's own ratio.
		final float targetAspect = (float) targetWidth / targetHeight;

		// Only a display larger than the target on either side is scaled; 1080x1920 against
		// 1280x720 is scaled because 1920 > 720, while 800x480 keeps its size apart from rounding.
		if (fullWidth > targetWidth || fullHeight > targetHeight) {
			// The wider-than-target case fixes the width; otherwise the height is fixed. For
			// 1080x1920 against 1280x720, 0.5625 is not above 1.78, so height becomes 720 and
			// width 1080 * 720 / 1920 = 405. An aspect equal to the target also takes the height
			// branch.
			if (fullAspect > targetAspect) {
				// constrained on width
				scaledSize.y *= this.targetWidth / fullWidth;
				scaledSize.x = this.targetWidth;
			} else {
				// constrained on height
				scaledSize.x *= this.targetHeight / fullHeight;
				scaledSize.y = this.targetHeight;
			}
		}

		// round to a size where both sides are divisible by 2, thanks google.
		scaledSize.x = Math.round(scaledSize.x / 2) * 2;
		scaledSize.y = Math.round(scaledSize.y / 2) * 2;

		emberLog("full resolution is " + (int) fullWidth + "x" + (int) fullHeight + ":" + fullAspect);
		emberLog("target resolution is " + targetWidth + "x" + targetHeight + ":" + targetAspect);
		emberLog("scaled resolution is " + (int) scaledSize.x + "x" + (int) scaledSize.y + ":" + (scaledSize.x / scaledSize.y));

		return scaledSize;
	}

	/**
	 * Reads the real display metrics and computes the scaled capture size.
	 */
	private DisplayInfo getDisplayInfo() {
		// getRealMetrics reports the full physical size including system bars, so the capture
		// covers the whole screen.
		final WindowManager windowManager = (WindowManager) this.getSystemService(Service.WINDOW_SERVICE);
		final DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getRealMetrics(metrics);

		final int densityDpi = metrics.densityDpi;
		final PointF scaledSize = calculateScaledSize(metrics);

		return new DisplayInfo(densityDpi, scaledSize);
	}

	/**
	 * Starts the screen-sharing service.
	 * <p>
	 * Must only be called once.
	 */
	private void startSharingScreen(final String vmName, final String serverUrl, final String appPackageName, String serverIpString) throws IOException {
		// Order matters: the service is in the foreground before the projection is obtained, video
		// comes before audio because audio capture is built on the projection that startVideo
		// creates, and the sender threads start last, after their encoders are running.
		buildNotification(vmName, serverUrl, appPackageName);
		startVideo();

		// todo assume always having audio with this
		// todo start this but ignore errors
		startAudio();
		buildNetworkThreads(serverIpString);
	}

	/**
	 * Builds an ongoing notification.
	 *
	 * @param vmName         name shown in the notification text
	 * @param vmUrl          url opened when the notification is tapped
	 * @param appPackageName package that should handle the url
	 */
	private void buildNotification(final String vmName, String vmUrl, String appPackageName) {
		// Notification channels exist only from API 26; on older versions NotificationCompat
		// ignores the channel id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createNotificationChannel();
		}

		// make a PendingIntent
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(vmUrl));
		// restrict the intent to the given app package
		intent.setPackage(appPackageName);
		// Tapping the notification opens the server url in the given package; FLAG_IMMUTABLE keeps
		// the receiver from altering the wrapped intent.
		final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
			intent, PendingIntent.FLAG_IMMUTABLE);

		final Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
			.setSmallIcon(R.drawable.ic_notification_icon)
			.setTicker("Sharing screen")
			.setContentTitle("Sharing screen")
			.setContentText("Vivi is sharing your screen with " + vmName)
			.setContentIntent(pendingIntent)
			.build();
		// Makes the service foreground with this notification for the whole share; onDestroy
		// removes it with stopForeground(true).
		startForeground(NOTIFICATION_ID, notification);
	}

	private void createNotificationChannel() {
		NotificationManager notificationManager =
			(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Without a manager the channel is not created and startup continues.
		if (notificationManager == null) {
			emberLogError("Unable to create NotificationManager");
			return;
		}
		// IMPORTANCE_LOW shows the notification without sound; creating a channel that already
		// exists does not add a second one.
		NotificationChannel channel = new NotificationChannel(
			NOTIFICATION_CHANNEL_ID, "Vivi Screen Sharing", NotificationManager.IMPORTANCE_LOW);
		notificationManager.createNotificationChannel(channel);
	}

	/**
	 * Starts the threads that send the encoded video and audio streams
	 * to the server.
	 *
	 * @param serverIpString address of the server
	 */
	private void buildNetworkThreads(String serverIpString) {
		// build a video data sender
		Runnable videoSender = new VideoNetworkDataSender(this.toSendQueueVideo, serverIpString);
		// Each sender runs on its own thread and owns its socket; the threads are not kept, so
		// they end only by returning from run.
		new Thread(videoSender).start();

		// build an audio data sender
		Runnable audioSender = new AudioNetworkDataSender(this.toSendQueueAudio, serverIpString);
		new Thread(audioSender).start();
	}

	private void startVideo() throws IOException {
		DisplayInfo displayInfo = getDisplayInfo();
		final Surface surface = buildVideoCodec((int) displayInfo.scaledSize.x, (int) displayInfo.scaledSize.y);

		// build a virtual display
		// Build the mediaProjection object we need for creating a virtual
		// display
		final MediaProjectionManager projectionManager = (MediaProjectionManager)
			getSystemService(Service.MEDIA_PROJECTION_SERVICE);
		// The permission intent has to be the data returned by the screen-capture consent
		// activity, paired here with RESULT_OK.
		this.mediaProjection = projectionManager.getMediaProjection(
			Activity.RESULT_OK,
			this.permissionIntent);
		if (this.mediaProjection == null) {
			throw new IllegalArgumentException("Could not get a MediaProjection for permissionIntent: "
				+ this.permissionIntent.toString());
		}

		// Fires when the projection is ended, which stops the service and so reaches onDestroy;
		// with a null handler the callback runs on the calling thread's looper.
		this.mediaProjection.registerCallback(new MediaProjection.Callback() {
			@Override
			public void onStop() {
				emberLogError("stopping screenshare");
				stopSelf();
			}
		}, null);

		// finally, create the virtual display where the contents to encode are drawn
		this.virtualDisplay = this.mediaProjection.createVirtualDisplay(
			"Vivi",
			(int) displayInfo.scaledSize.x,
			(int) displayInfo.scaledSize.y,
			displayInfo.densityDpi,
			DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
			surface,
			null,
			null);

		// A null display is turned into an exception so onStartCommand stops the service.
		if (this.virtualDisplay == null) {
			throw new IllegalArgumentException("Could not create VirtualDisplay for width: " + displayInfo.scaledSize.x
				+ " height: " + displayInfo.scaledSize.y
				+ " density: " + displayInfo.densityDpi
				+ " surface " + surface.toString());
		}
	}

	private void startAudio() throws IOException {
		// Without the permission, no audio codec is built. The audio sender still starts and
		// polls an empty queue until the service stops.
		if (!this.hasRecordAudioPermission) {
			return;
		}
		// todo correct channels?
		final AudioFormat inputFormat = new AudioFormat.Builder()
			.setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
			.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
			.setSampleRate(48000)
			.build();

		// Only playback tagged USAGE_MEDIA is captured, through the same projection as the screen.
		final AudioPlaybackCaptureConfiguration audioPlaybackCaptureConfiguration =
			new AudioPlaybackCaptureConfiguration.Builder(this.mediaProjection)
				.addMatchingUsage(AudioAttributes.USAGE_MEDIA)
				.build();

		this.audioRecord = new AudioRecord.Builder()
			.setAudioFormat(inputFormat)
			.setAudioPlaybackCaptureConfig(audioPlaybackCaptureConfiguration)
			.build();
		// Recording starts before the encoder so that the first input-buffer callback finds the
		// record recording, the state in which WriteDataCallback fills a buffer.
		this.audioRecord.startRecording();

		// buildAudioCodec reads this.audioRecord, so it has to come after the record is built.
		this.buildAudioCodec();
	}

	/**
	 * Each resource is released in its own try so one failure cannot leave the rest held; the
	 * order is encoders, display, projection, then the audio record.
	 */
	private void stopAudioAndVideo() {
		try {
			if (this.h264Codec != null) {
				// Ending the input stream lets the video sender see END_OF_STREAM, close its
				// socket and release the codec.
				this.h264Codec.signalEndOfInputStream();
				// Cleared without release: the video sender thread stops and releases this codec
				// when it takes the end-of-stream buffer.
				this.h264Codec = null;
			}
		} catch (Exception e) {
			emberLogError("error shutting down codec: ", e);
		}
		try {
			if (this.opusCodec != null) {
				// Unlike video, the audio encoder is stopped and released here rather than by its
				// sender thread.
				this.opusCodec.stop();
				this.opusCodec.release();
				this.opusCodec = null;
			}
		} catch (Exception e) {
			emberLogError("error shutting down codec: ", e);
		}
		try {
			if (this.virtualDisplay != null) {
				// Releasing the display stops frames from reaching the encoder's input surface.
				this.virtualDisplay.release();
				this.virtualDisplay = null;
			}
		} catch (Exception e) {
			emberLogError("error shutting down virtual display: ", e);
		}
		try {
			if (this.mediaProjection != null) {
				this.mediaProjection.stop();
				this.mediaProjection = null;
			}
		} catch (Exception e) {
			emberLogError("error shutting down media projection: ", e);
		}
		try {
			if (this.audioRecord != null) {
				this.audioRecord.stop();
				this.audioRecord.release();
				this.audioRecord = null;
			}
		} catch (Exception e) {
			emberLogError("error shutting down audio record: ", e);
		}
	}

	/**
	 * Builds, configures and starts an asynchronous AVC encoder at the given size, stores it in
	 * h264Codec and returns its input surface, which the virtual display draws into. setCallback
	 * before configure selects asynchronous mode, and createInputSurface has to fall between
	 * configure and start.
	 */
	private Surface buildVideoCodec(int fullWidth, int fullHeight) throws IOException {
		final MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
		final MediaFormat formatLookup = MediaFormat.createVideoFormat(
			MediaFormat.MIMETYPE_VIDEO_AVC,
			fullWidth,
			fullHeight);
		// With a surface input, frames arrive as the display changes; REPEAT_PREVIOUS_FRAME_AFTER
		// resubmits the last frame after 100,000 us without a new one.
		formatLookup.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
		formatLookup.setInteger(MediaFormat.KEY_BIT_RATE, targetQualityBitrate);
		// COLOR_FormatSurface is the format for encoders fed from an input surface rather than
		// byte buffers.
		formatLookup.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		formatLookup.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
		formatLookup.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, REPEAT_PREVIOUS_FRAME_AFTER_US);

		// Null when no encoder supports this combination of size, rate and bitrate.
		final String h264codecName = mediaCodecList.findEncoderForFormat(formatLookup);
		if (h264codecName == null) {
			throw new IllegalArgumentException("Could not find codec name for " + formatLookup.toString());
		}

		this.h264Codec = MediaCodec.createByCodecName(h264codecName);
		if (this.h264Codec == null) {
			throw new IllegalArgumentException("Could not build codec for name:" + h264codecName);
		}

		// Output buffers go to the video queue; with no AudioRecord the callback leaves
		// input-buffer events alone.
		this.h264Codec.setCallback(new WriteDataCallback(this.toSendQueueVideo));
		this.h264Codec.configure(
			formatLookup,
			null,
			null,
			MediaCodec.CONFIGURE_FLAG_ENCODE);

		final Surface surface = this.h264Codec.createInputSurface();
		this.h264Codec.start();
		return surface;
	}

	/**
	 * Same steps as the video encoder but without an input surface: the callback itself copies PCM
	 * from the AudioRecord into each input buffer. The 48000 Hz stereo settings match the
	 * AudioRecord format set in startAudio.
	 */
	private void buildAudioCodec() throws IOException {
		final MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
		final MediaFormat formatLookup = MediaFormat.createAudioFormat(
			MediaFormat.MIMETYPE_AUDIO_OPUS,
			48000,
			2);
		formatLookup.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_STEREO);
		formatLookup.setInteger(MediaFormat.KEY_BIT_RATE, targetQualityAudioBitrate);

		final String opusCodecName = mediaCodecList.findEncoderForFormat(formatLookup);
		if (opusCodecName == null) {
			throw new IllegalArgumentException("Could not find codec name for " + formatLookup.toString());
		}

		this.opusCodec = MediaCodec.createByCodecName(opusCodecName);
		if (this.opusCodec == null) {
			throw new IllegalArgumentException("Could not build codec for name:" + opusCodecName);
		}

		// Passing the record is what turns on input feeding in WriteDataCallback.
		this.opusCodec.setCallback(new WriteDataCallback(this.toSendQueueAudio, this.audioRecord));
		this.opusCodec.configure(
			formatLookup,
			null,
			null,
			MediaCodec.CONFIGURE_FLAG_ENCODE);

		this.opusCodec.start();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}


	/**
	 * Pairs an encoder output buffer index with its codec and metadata so the sender thread can
	 * read and release it; carrying the codec per entry sends each buffer back to the codec that
	 * produced it, even after a hot-swap.
	 */
	private static class BufferAvailableInfo {
		public final int index;
		public final MediaCodec.BufferInfo bufferInfo;
		public final MediaCodec codec;

		public BufferAvailableInfo(MediaCodec codec, int index, MediaCodec.BufferInfo bufferInfo) {
			this.index = index;
			this.bufferInfo = bufferInfo;
			this.codec = codec;
		}
	}

	/**
	 * Result of getDisplayInfo: the density for the virtual display plus the even-sided capture
	 * size, held as floats and cast to int at each use.
	 */
	private class DisplayInfo {
		public final int densityDpi;
		public final PointF scaledSize;

		public DisplayInfo(int densityDpi, PointF scaledSize) {
			this.densityDpi = densityDpi;
			this.scaledSize = scaledSize;
		}
	}

	/**
	 * Shared by both encoders. With an AudioRecord it also fills input buffers; it forwards each
	 * output buffer to its queue without touching the data, leaving read and release to the sender
	 * thread.
	 */
	private static class WriteDataCallback extends MediaCodec.Callback {

		private final BlockingQueue<BufferAvailableInfo> sendQueue;
		private final AudioRecord audioRecord;

		public WriteDataCallback(BlockingQueue<BufferAvailableInfo> sendQueue, AudioRecord audioRecord) {
			this.sendQueue = sendQueue;
			this.audioRecord = audioRecord;
		}

		public WriteDataCallback(BlockingQueue<BufferAvailableInfo> sendQueue) {
			this(sendQueue, null);
		}

		@Override
		public void onInputBufferAvailable(MediaCodec codec, int index) {
			// Input is filled only while recording, so once AudioRecord.stop runs no more buffers
			// are fed.
			if (this.audioRecord != null && this.audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				// A new array per buffer; this read overload blocks until data arrives.
				byte[] readBuffer = new byte[OPUS_FRAME_SIZE];
				// Only what was read is queued. A failed read hands the buffer back empty.
				final int read = Math.max(this.audioRecord.read(readBuffer, 0, OPUS_FRAME_SIZE), 0);

				// todo this might not be right
				ByteBuffer opusInputBuffer = codec.getInputBuffer(index);
				// Bytes go in at the buffer's current position, and queueInputBuffer marks bytes 0
				// to read as valid, for example 480 on a full read.
				opusInputBuffer.put(readBuffer, 0, read);

				AudioTimestamp timestamp = new AudioTimestamp();
				this.audioRecord.getTimestamp(timestamp, AudioRecord.SUCCESS);

				// The nanosecond timestamp becomes the presentation time in microseconds, so
				// 5,250,000,000 ns becomes 5,250,000 us.
				codec.queueInputBuffer(index, 0, read, timestamp.nanoTime / 1000L, 0);
			}
		}

		@Override
		public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
			try {
				// put on an unbounded LinkedBlockingQueue does not wait for space, so a slow
				// network does not hold up the codec callback.
				this.sendQueue.put(new BufferAvailableInfo(codec, index, info));
			} catch (InterruptedException e) {
				emberLogError("error putting data into network send queue: ", e);
			}
		}

		@Override
		public void onError(MediaCodec codec, MediaCodec.CodecException e) {
			// Errors are logged only; the service keeps running.
			emberLogError("got codec error: ", e);
		}

		@Override
		public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
			emberLog("encoder output format changed: " + format);
		}
	}

	/**
	 * Connects over TCP, then takes encoder output entries one by one, writes a header and payload
	 * for each non-empty buffer and releases it. It ends on the end-of-stream buffer, after
	 * sustained write failures, or when connecting fails; the stopping flag is not checked, so
	 * shutdown comes through the end-of-stream signal from stopAudioAndVideo.
	 */
	private class VideoNetworkDataSender implements Runnable {
		private final BlockingQueue<BufferAvailableInfo> toSend;
		private final String ip;

		public VideoNetworkDataSender(BlockingQueue<BufferAvailableInfo> toSend, String ip) {
			this.toSend = toSend;
			this.ip = ip;
		}

		@Override
		public void run() {
			// open an output stream
			SocketChannel channel;
			try {
				emberLog("opening connection to " + this.ip + ":" + targetVideoPort);
				channel = SocketChannel.open(
					new InetSocketAddress(this.ip, targetVideoPort));
				// Disables Nagle's algorithm so small frames go out at once instead of being
				// batched.
				channel.socket().setTcpNoDelay(true);
				// 0x10 | 0x08 = 0x18 sets both type-of-service bits; the socket treats this as a
				// hint.
				channel.socket().setTrafficClass(IPTOS_LOWDELAY | IPTOS_THROUGHPUT);
				emberLog("tcp connection to " + this.ip + ":" + targetVideoPort + " open");
			} catch (IOException e) {
				emberLogError("error connecting to " + this.ip + ":" + targetVideoPort + ", shutting down: ", e);
				// Without a video connection the whole share stops, whereas a failed audio connect
				// only disables audio.
				stopSelf();
				return;
			}

			// now start sending out data until requested to stop
			int numFailures = 0;
			long lastSuccess = System.currentTimeMillis();
			boolean firstFrameSuccessfullySent = false;

			// Reused for every frame: three 4-byte ints, rewound before filling and again before
			// writing.
			ByteBuffer headerBuffer = ByteBuffer.allocate(12);
			// java NIO puts big endian by default and we need little endian
			headerBuffer.order(ByteOrder.LITTLE_ENDIAN);

			while (true) {
				MediaCodec codec = null;
				try {
					// take waits with no timeout; the loop leaves only through the returns below.
					BufferAvailableInfo availableInfo = this.toSend.take();
					codec = availableInfo.codec;
					MediaCodec.BufferInfo bufferInfo = availableInfo.bufferInfo;

					// The data stays owned by the codec until releaseOutputBuffer, so it is
					// written before release.
					ByteBuffer data = codec.getOutputBuffer(availableInfo.index);

					try {
						if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
							Log.d(TAG, "Got h264 header information (this contains the SPS and PPS");
						}

						if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
							Log.d(TAG, "Got key frame");
						}

						// Zero-size buffers, such as a bare end-of-stream marker, send nothing but
						// are still released.
						if (bufferInfo.size > 0) {
							// For presentationTimeUs 2,500,000: ptsInNs is 2,500,000,000 and
							// ptsInSeconds 2; the remaining 500,000,000 ns shifted left 32 and
							// divided by 1e9 gives 2,147,483,648, which casts to the int bit
							// pattern 0x80000000, one half.
							long ptsInNs = bufferInfo.presentationTimeUs * 1000;
							int ptsInSeconds = (int) (ptsInNs / NANOSEC_PER_SEC);
							// fractional second as a 32-bit fixed-point value
							int ptsFraction = (int) (((ptsInNs % NANOSEC_PER_SEC) << 32) / NANOSEC_PER_SEC);

							// header: payload size, fractional seconds, whole seconds
							headerBuffer.rewind();
							headerBuffer.putInt(bufferInfo.size);
							headerBuffer.putInt(ptsFraction);
							headerBuffer.putInt(ptsInSeconds);
							headerBuffer.rewind();
							// A blocking SocketChannel writes the whole buffer; the header with
							// the payload size lets the receiver split the TCP stream into frames.
							channel.write(headerBuffer);
							channel.write(data);
						}

						// Also reached for empty buffers, so they count as success and reset the
						// failure count.
						lastSuccess = System.currentTimeMillis();
						numFailures = 0;
						if (!firstFrameSuccessfullySent) {
							emberLog("successfully sent first video frame of " + bufferInfo.size + " bytes");
							firstFrameSuccessfullySent = true;
						}

					} catch (IOException e) {
						emberLogError("error writing encoded video data to output stream: ", e);
						numFailures++;
						long timeSinceSuccess = System.currentTimeMillis() - lastSuccess;
						// Both limits have to be exceeded: 11 quick failures within a minute of
						// the last success do not stop the service, nor does one failure after a
						// long quiet period.
						if (numFailures > MAX_SEQUENTIAL_ERRORS && timeSinceSuccess > MAX_FAILURE_TIME) {
							emberLogError("experienced " + numFailures + " video send failures and it has been " + timeSinceSuccess + " ms since it last worked, shutting down: ", e);
							stopSelf();
							channel.close();
							return;
						}
					}

					// Released after a send and after a tolerated failure alike, so the encoder
					// gets every buffer back; false because nothing is rendered.
					codec.releaseOutputBuffer(availableInfo.index, false);
					if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						// we're done.
						emberLog("end of stream from encoder reached, closing streams and stopping network thread");

						try {
							channel.close();
							// This thread owns the video codec's shutdown, since stopAudioAndVideo
							// only signals end of input.
							codec.stop();
							codec.release();
							return;
						} catch (IOException e) {
							emberLogError("error closing output stream after end of encoder stream reached: ", e);
						}
					}
				} catch (Exception e) {
					// Any other failure, such as a codec already released, is logged and the loop
					// takes the next entry.
					emberLogError("error sending data from video encoder queue: ", e);
				}
			}
		}
	}

	/**
	 * Sends each Opus output buffer as one UDP datagram to the audio port. It polls its queue so
	 * it notices stopping within about 100 ms, and it closes its channel when the loop ends.
	 */
	private class AudioNetworkDataSender implements Runnable {
		private final BlockingQueue<BufferAvailableInfo> toSend;
		private final String ip;

		public AudioNetworkDataSender(BlockingQueue<BufferAvailableInfo> toSend, String ip) {
			this.toSend = toSend;
			this.ip = ip;
		}

		@Override
		public void run() {
			// open an output stream
			DatagramChannel channel;
			try {
				emberLog("opening connection to " + this.ip + ":" + targetAudioPort);
				channel = DatagramChannel.open();
				// Connecting a DatagramChannel fixes the peer so write needs no address; UDP sends
				// nothing at this point.
				channel.connect(
					new InetSocketAddress(
						this.ip,
						targetAudioPort
					)
				);
				emberLog("udp connection to " + this.ip + ":" + targetAudioPort + " open");
			} catch (Exception e) {
				emberLogError("error connecting to " + this.ip + ":" + targetAudioPort + ", audio will not work: ", e);
				return;
			}

			// now start sending out data until requested to stop
			while (!stopping) {
				MediaCodec codec = null;
				try {
					// A timed poll instead of take lets the stopping check run every 100 ms even
					// when no audio is produced, as without record permission.
					BufferAvailableInfo availableInfo = this.toSend.poll(100, TimeUnit.MILLISECONDS);
					if (availableInfo == null) {
						continue;
					}
					codec = availableInfo.codec;
					MediaCodec.BufferInfo bufferInfo = availableInfo.bufferInfo;

					ByteBuffer data = codec.getOutputBuffer(availableInfo.index);

					try {
						if (bufferInfo.size > 0) {
							long ptsInNs = bufferInfo.presentationTimeUs * 1000;
							int ptsInSeconds = (int) (ptsInNs / NANOSEC_PER_SEC);
							// fractional second as a 32-bit fixed-point value
							int ptsFraction = (int) (((ptsInNs % NANOSEC_PER_SEC) << 32) / NANOSEC_PER_SEC);

							// Payload plus 8 header bytes, so a 120-byte Opus packet becomes a
							// 128-byte datagram; there is no length field because the datagram
							// boundary delimits it.
							ByteBuffer packetBuffer = ByteBuffer.allocate(bufferInfo.size + 8);
							packetBuffer.order(ByteOrder.LITTLE_ENDIAN);

							// packet: fractional seconds, whole seconds, encoded payload
							packetBuffer.putInt(ptsFraction);
							packetBuffer.putInt(ptsInSeconds);
							// Copies the payload out of the codec buffer, after which the buffer
							// can be released.
							packetBuffer.put(data);

							// Sets the position back to 0; the limit is still the capacity, which
							// equals the filled length.
							packetBuffer.rewind();
							channel.write(packetBuffer);
							channel.write(packetBuffer);
						}

					} catch (IOException e) {
						emberLogError("error writing encoded audio data to output stream: ", e);
					}

					// Released whether or not the send failed, so the encoder does not run out of
					// output buffers.
					codec.releaseOutputBuffer(availableInfo.index, false);
				} catch (Exception e) {
					emberLogError("error sending data from audio encoder queue: ", e);
				}
			}
			// Reached only once stopping is set; the audio codec itself is released in
			// stopAudioAndVideo, not here.
			try {
				channel.close();
			} catch (IOException e) {
				emberLogError("error closing audio output stream: ", e);
			}
		}
	}
}
