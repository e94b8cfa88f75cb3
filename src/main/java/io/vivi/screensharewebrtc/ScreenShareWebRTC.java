/*
 * Drives a WebRTC screen-share service from Cordova and relays its signalling back to JavaScript.
 * startScreenShare stores eight arguments and asks for screen-capture consent and, from API 29,
 * the audio permission. On consent, startSharingService starts ScreenShareWebRTCService with those
 * values as extras and binds to it, so later actions can call the service directly.
 * processIceCandidate and setRemoteDescription pass the peer's data to the bound service and
 * answer with success or error. The static send and log methods push typed JSON objects through
 * the saved, kept-open callback, and stopScreenShare stops and unbinds the service and clears the
 * reference.
 */
package io.vivi.screensharewebrtc;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenShareWebRTC extends CordovaPlugin {
  /**
   * Indices in the startScreenShare arguments: the caller must pass width, height, frame rate,
   * codec, stats interval, ICE servers, name and URL in this order.
   */
  private static final int TARGET_WIDTH_PARAM_INDEX = 0;
  private static final int TARGET_HEIGHT_PARAM_INDEX = 1;
  private static final int TARGET_FRAME_RATE_PARAM_INDEX = 2;
  private static final int CODEC_PARAM_INDEX = 3;
  private static final int STATS_INTERVAL_PARAM_INDEX = 4;
  private static final int ICE_SERVERS_PARAM_INDEX = 5;
  private static final int NAME_PARAM_INDEX = 6;
  private static final int URL_PARAM_INDEX = 7;
  /**
   * The later actions have their own argument arrays: setRemoteDescription reads the SDP at 0, and
   * processIceCandidate reads the candidate at 0 and the m-line index at 1.
   */
  private static final int SDP_PARAM_INDEX = 0;
  private static final int SDP_M_LINE_INDEX_PARAM_INDEX = 1;
  private static final int CANDIDATE_PARAM_INDEX = 0;
  /**
   * Request codes that route the consent answer and the audio permission answer to their handlers.
   */
  private static final int PERMISSION_CODE_RECORD_SCREEN = 5437;
  private static final int PERMISSION_CODE_RECORD_AUDIO = 5438;

  /**
   * Only startScreenShare replaces it, and every streamed message uses the keep-callback flag so
   * this callback stays usable; other actions answer their own callbacks once each.
   */
  private static CallbackContext savedCallbackContext;
  /**
   * Set in onServiceConnected and cleared in onServiceDisconnected and on stop. It stays null until
   * startSharingService has bound the service, and the actions that need it fail meanwhile.
   */
  private ScreenShareWebRTCService service;
  /** The binding of the last start, released on stop. */
  private ServiceConnection serviceConnection;

  /**
   * These hold the start arguments until consent arrives and startSharingService copies them into
   * the service intent.
   */
  private int targetWidth;
  private int targetHeight;
  private int targetFrameRate;
  private String codec;
  private int statsInterval;
  private String iceServers;
  private String name;
  private String url;

  /**
   * Wraps the text as {type: "log-info", message}. Both log kinds use Status.OK, so JavaScript
   * tells them apart only by the type field.
   */
  public static synchronized void emberLog(String message) {
    if (savedCallbackContext != null) {
      try {
        final JSONObject json = new JSONObject().put("type", "log-info").put("message", message);
        final PluginResult result = new PluginResult(Status.OK, json);
        result.setKeepCallback(true);
        savedCallbackContext.sendPluginResult(result);
      } catch (JSONException e) {
        // A JSON failure sends an error result without the keep flag, which ends the saved
        // callback.
        savedCallbackContext.error(e.toString());
      }
    } else {
      throw new IllegalStateException("savedCallbackContext is null");
    }
  }

  /**
   * Same shape as emberLog with type "log-error"; it is still an OK result.
   */
  public static synchronized void emberLogError(String message) {
    if (savedCallbackContext != null) {
      try {
        final JSONObject json = new JSONObject().put("type", "log-error").put("message", message);
        final PluginResult result = new PluginResult(Status.OK, json);
        result.setKeepCallback(true);
        savedCallbackContext.sendPluginResult(result);
      } catch (JSONException e) {
        savedCallbackContext.error(e.toString());
      }
    } else {
      throw new IllegalStateException("savedCallbackContext is null");
    }
  }

  /**
   * Appends the printed stack trace after a newline and sends it as one log-error message.
   */
  public static synchronized void emberLogError(String message, Throwable e) {
    final StringWriter sw = new StringWriter();
    final PrintWriter pw = new PrintWriter(sw);
    e.printStackTrace(pw);
    final String stack = sw.toString();
    emberLogError(message + "\n" + stack);
  }

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
      throws JSONException {
    // The saved callback is replaced only in startScreenShare, so logs from the other actions
    // still go to the start callback.
    final Context context = cordova.getActivity();

    if (action.equals("startScreenShare")) {
      savedCallbackContext = callbackContext;
      targetWidth = args.getInt(TARGET_WIDTH_PARAM_INDEX);
      targetHeight = args.getInt(TARGET_HEIGHT_PARAM_INDEX);
      targetFrameRate = args.getInt(TARGET_FRAME_RATE_PARAM_INDEX);
      codec = args.getString(CODEC_PARAM_INDEX);
      statsInterval = args.getInt(STATS_INTERVAL_PARAM_INDEX);
      iceServers = args.getString(ICE_SERVERS_PARAM_INDEX);
      name = args.getString(NAME_PARAM_INDEX);
      url = args.getString(URL_PARAM_INDEX);
      // The ICE servers are left out of the log as they may carry credentials
      emberLog("startScreenShare called for name: " + name + " url: " + url + " targetHeight: "
          + targetHeight + " targetWidth: " + targetWidth + " targetFrameRate: " + targetFrameRate
          + " codec: " + codec + " statsInterval: " + statsInterval);

      requestPermission();

      return true;
    } else if (action.equals("processIceCandidate")) {
      // These actions need startScreenShare to have run first, because emberLog throws
      // IllegalStateException while savedCallbackContext is null.
      emberLog("processIceCandidate called");
      final String candidate = args.getString(CANDIDATE_PARAM_INDEX);
      final int sdpMLineIndex = args.getInt(SDP_M_LINE_INDEX_PARAM_INDEX);
      // The short-circuit keeps a null service from being called, and both a missing binding and a
      // false return produce the same error.
      final boolean candidateAdded = service != null && service.processIceCandidate(candidate, sdpMLineIndex);
      if (candidateAdded) {
        callbackContext.success();
      } else {
        callbackContext.error("failed to add ice candidate");
      }
      return true;
    } else if (action.equals("setRemoteDescription")) {
      emberLog("setRemoteDescription called");
      final String sdp = args.getString(SDP_PARAM_INDEX);
      // Until onServiceConnected has run, the call fails with the same message as a failed set.
      if (service == null) {
        callbackContext.error("failed to set remote description");
        return true;
      }
      // The lambda answers later, once the service reports; execute returns true now and this
      // callback stays pending until then.
      service.setRemoteDescription(sdp, success -> {
        if (success) {
          callbackContext.success();
        } else {
          callbackContext.error("failed to set remote description");
        }
      });
      return true;
    } else if (action.equals("stopScreenShare")) {
      emberLog("stopScreenShare called");
      final Intent serviceIntent = new Intent(context, ScreenShareWebRTCService.class);
      context.stopService(serviceIntent);
      // A service that is both started and bound is destroyed only after it is stopped and its
      // bindings are released, so both steps are needed here.
      if (serviceConnection != null) {
        context.unbindService(serviceConnection);
        serviceConnection = null;
        service = null;
      }
      // Success is sent even when nothing was bound.
      callbackContext.success();
      return true;
    } else {
      return false;
    }
  }

  /**
   * The consent screen and the audio request are issued back to back, and their answers come
   * through separate callbacks.
   */
  private void requestPermission() {
    emberLog("requesting permission to share screen");

    final MediaProjectionManager mediaProjectionManager =
        (MediaProjectionManager) cordova.getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    cordova.startActivityForResult(
        this, mediaProjectionManager.createScreenCaptureIntent(), PERMISSION_CODE_RECORD_SCREEN);

    // The audio permission is only requested from API 29 on
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      if (PermissionHelper.hasPermission(this, Manifest.permission.RECORD_AUDIO)) {
        emberLog("already have permission to record audio");
        // When audio is already granted the method ends with only a log.
        return;
      } else {
        emberLog("requesting permission to record audio");
        PermissionHelper.requestPermission(
            this, PERMISSION_CODE_RECORD_AUDIO, Manifest.permission.RECORD_AUDIO);
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent permissionIntent) {
    // Only RESULT_OK on the screen-capture code leads to starting and binding the service;
    // anything else is just logged.
    if (requestCode == PERMISSION_CODE_RECORD_SCREEN) {
      if (resultCode == Activity.RESULT_OK) {
        emberLog("user provided permission to screen share");
        startSharingService(permissionIntent);
      } else {
        emberLog("user did not provide permission to share screen");
      }
    } else {
      emberLog("unknown request code in activity result: " + requestCode);
    }
  }

  @Override
  public void onRequestPermissionResult(
      int requestCode, String[] permissions, int[] grantResults) throws JSONException {
    // The answer is only logged; the service gets its audio flag from the check made in
    // startSharingService. An empty grantResults counts as denied.
    if (requestCode == PERMISSION_CODE_RECORD_AUDIO) {
      // An interrupted request comes back with no results.
      if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
        emberLog("user did not provide permission to record audio");
      } else {
        emberLog("user provided permission to record audio");
      }
    }
  }

  /**
   * Sends {type: "ice", candidate, sdpMLineIndex}. It is static so callers without a plugin
   * reference can reach it, and synchronized on the class like the other static senders, so
   * messages don't interleave.
   */
  public static synchronized void sendIceCandidate(String candidate, int sdpMLineIndex) {
    if (savedCallbackContext != null) {
      try {
        final JSONObject json = new JSONObject();
        json.put("type", "ice");
        json.put("candidate", candidate);
        json.put("sdpMLineIndex", sdpMLineIndex);
        final PluginResult result = new PluginResult(Status.OK, json);
        result.setKeepCallback(true);
        savedCallbackContext.sendPluginResult(result);
      } catch (JSONException e) {
        savedCallbackContext.error(e.toString());
      }
    } else {
      throw new IllegalStateException("savedCallbackContext is null");
    }
  }

  /**
   * Sends an object holding only the given type, so sendSignal("x") produces {type: "x"};
   * JavaScript distinguishes every message by this one field, which "ice", "sdp" and the log types
   * also use.
   */
  public static synchronized void sendSignal(String type) {
    if (savedCallbackContext != null) {
      try {
        final JSONObject json = new JSONObject();
        json.put("type", type);
        final PluginResult result = new PluginResult(Status.OK, json);
        result.setKeepCallback(true);
        savedCallbackContext.sendPluginResult(result);
      } catch (JSONException e) {
        savedCallbackContext.error(e.toString());
      }
    } else {
      throw new IllegalStateException("savedCallbackContext is null");
    }
  }

  /**
   * Sends {type: "sdp", sdp} through the kept-open callback.
   */
  public static synchronized void sendSdp(String sdp) {
    if (savedCallbackContext != null) {
      try {
        final JSONObject json = new JSONObject();
        json.put("type", "sdp");
        json.put("sdp", sdp);
        final PluginResult result = new PluginResult(Status.OK, json);
        result.setKeepCallback(true);
        savedCallbackContext.sendPluginResult(result);
      } catch (JSONException e) {
        savedCallbackContext.error(e.toString());
      }
    } else {
      throw new IllegalStateException("savedCallbackContext is null");
    }
  }

  private void startSharingService(Intent permissionIntent) {
    final Context context = cordova.getActivity();
    final String packageName = cordova.getActivity().getPackageName();

    // Extras are looked up by exact key, so these strings, including the mixed ScreenShareService_
    // and ScreenShareWebRTCService_ prefixes, must match what the service reads.
    final Intent serviceIntent = new Intent(context, ScreenShareWebRTCService.class);
    serviceIntent.putExtra("ScreenShareService_EXTRA_SERVER_NAME", name);
    serviceIntent.putExtra("ScreenShareService_EXTRA_SERVER_URL", url);
    serviceIntent.putExtra("ScreenShareWebRTCService_EXTRA_TARGET_WIDTH", targetWidth);
    serviceIntent.putExtra("ScreenShareWebRTCService_EXTRA_TARGET_HEIGHT", targetHeight);
    serviceIntent.putExtra("ScreenShareWebRTCService_EXTRA_TARGET_FRAME_RATE", targetFrameRate);
    serviceIntent.putExtra("ScreenShareWebRTCService_EXTRA_CODEC", codec);
    serviceIntent.putExtra("ScreenShareWebRTCService_EXTRA_STATS_INTERVAL", statsInterval);
    serviceIntent.putExtra("ScreenShareWebRTCService_EXTRA_ICE_SERVERS", iceServers);
    serviceIntent.putExtra("ScreenShareWebRTCService_EXTRA_PERMISSION_INTENT", permissionIntent);
    serviceIntent.putExtra("ScreenShareWebRTCService_EXTRA_PACKAGE_NAME", packageName);
    serviceIntent.putExtra("ScreenShareWebRTCService_EXTRA_HAS_RECORD_AUDIO_PERMISSION",
        PermissionHelper.hasPermission(this, Manifest.permission.RECORD_AUDIO));

    // Started first because bindService with flags 0 does not create the service; the binding only
    // attaches to the instance startService brought up.
    context.startService(serviceIntent);
    // Releases the previous start's binding so repeated starts don't pile up connections; service
    // is not cleared here and keeps its old value until the new connection sets it.
    if (serviceConnection != null) {
      context.unbindService(serviceConnection);
    }
    serviceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
        // Casting to the service's LocalBinder gives direct access to the running instance.
        final ScreenShareWebRTCService.LocalBinder serviceLocalBinder = (ScreenShareWebRTCService.LocalBinder) serviceBinder;
        service = serviceLocalBinder.getService();
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
        // Called when the connection is lost, not on unbindService, which is why stop clears
        // service itself.
        service = null;
      }
    };
    context.bindService(new Intent(context, ScreenShareWebRTCService.class), serviceConnection, 0);
  }
}
