/*
 * Starts and stops a screen-capture service from Cordova calls. startScreenShare copies nine
 * arguments into fields and asks for screen-capture consent and, from API 29, the audio
 * permission. When consent comes back OK, onActivityResult hands the consent intent to
 * startSharingService. That method packs the stored fields, the intent and a fresh
 * audio-permission check into the intent that starts ScreenShareService. The last callback context
 * is kept in a static field, so the static emberLog methods can stream kept-open results to
 * JavaScript; they throw until execute has run once.
 */
package io.vivi.screenshare;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;

public class ScreenShare extends CordovaPlugin {
  /**
   * Positions in the startScreenShare argument array, so the caller must pass the values in this
   * order; getString and getInt throw JSONException for a missing index.
   */
  private static final int NAME_PARAM_INDEX = 0;
  private static final int IP_PARAM_INDEX = 1;
  private static final int URL_PARAM_INDEX = 2;
  private static final int TARGET_WIDTH_PARAM_INDEX = 3;
  private static final int TARGET_HEIGHT_PARAM_INDEX = 4;
  private static final int TARGET_QUALITY_BITRATE_PARAM_INDEX = 5;
  private static final int TARGET_QUALITY_AUDIO_BITRATE_PARAM_INDEX = 6;
  private static final int TARGET_VIDEO_PORT_PARAM_INDEX = 7;
  private static final int TARGET_AUDIO_PORT_PARAM_INDEX = 8;
  /**
   * Request codes used to route each answer to the right branch in onActivityResult and
   * onRequestPermissionResult.
   */
  private static final int PERMISSION_CODE_RECORD_SCREEN = 5437;
  private static final int PERMISSION_CODE_RECORD_AUDIO = 5438;

  /**
   * Static so the static log methods can reach it. Each execute call overwrites it, so logs go to
   * the callback of the most recent call of any action.
   */
  private static CallbackContext savedCallbackContext;

  /**
   * These hold the last startScreenShare arguments until consent arrives and startSharingService
   * copies them into the service intent.
   */
  private String name;
  private String ip;
  private String url;
  private int targetWidth;
  private int targetHeight;
  private int targetQualityBitrate;
  private int targetQualityAudioBitrate;
  private int targetVideoPort;
  private int targetAudioPort;

  /**
   * The keep-callback flag lets one JavaScript callback receive many messages instead of being
   * closed by the first.
   */
  public static synchronized void emberLog(String message) {
    if (savedCallbackContext != null) {
      final PluginResult result = new PluginResult(Status.OK, message);
      result.setKeepCallback(true);
      savedCallbackContext.sendPluginResult(result);
    } else {
      throw new IllegalStateException("savedCallbackContext is null");
    }
  }

  public static synchronized void emberLogError(String message) {
    if (savedCallbackContext != null) {
      final PluginResult result = new PluginResult(Status.ERROR, message);
      result.setKeepCallback(true);
      savedCallbackContext.sendPluginResult(result);
    } else {
      throw new IllegalStateException("savedCallbackContext is null");
    }
  }

  /**
   * Appends the printed stack trace after a newline, so message "x" becomes "x", a line break,
   * then the trace lines, sent as one ERROR result.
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
    // Stored before dispatch, so even an unknown action replaces the callback used by later log
    // calls.
    savedCallbackContext = callbackContext;
    final Context context = cordova.getActivity();

    if (action.equals("startScreenShare")) {
      name = args.getString(NAME_PARAM_INDEX);
      ip = args.getString(IP_PARAM_INDEX);
      url = args.getString(URL_PARAM_INDEX);
      targetWidth = args.getInt(TARGET_WIDTH_PARAM_INDEX);
      targetHeight = args.getInt(TARGET_HEIGHT_PARAM_INDEX);
      targetQualityBitrate = args.getInt(TARGET_QUALITY_BITRATE_PARAM_INDEX);
      targetQualityAudioBitrate = args.getInt(TARGET_QUALITY_AUDIO_BITRATE_PARAM_INDEX);
      targetVideoPort = args.getInt(TARGET_VIDEO_PORT_PARAM_INDEX);
      targetAudioPort = args.getInt(TARGET_AUDIO_PORT_PARAM_INDEX);
      emberLog("startScreenShare called for name: " + name + " ip: " + ip
          + " targetHeight: " + targetHeight + " targetWidth: " + targetWidth
          + " targetQualityBitrate: " + targetQualityBitrate
          + " targetQualityAudioBitrate: " + targetQualityAudioBitrate
          + " targetVideoPort: " + targetVideoPort + " targetAudioPort: " + targetAudioPort);

      // execute returns true at once; the outcome arrives later through onActivityResult, which
      // starts the service only on RESULT_OK.
      requestPermission();

      return true;
    } else if (action.equals("stopScreenShare")) {
      emberLog("stopScreenShare called");
      final Intent serviceIntent = new Intent(context, ScreenShareService.class);
      // stopService simply returns false if the service is not running, and only the log result
      // reaches the callback for this action.
      context.stopService(serviceIntent);
      return true;
    } else {
      return false;
    }
  }

  private void requestPermission() {
    emberLog("requesting permission to share screen");

    final MediaProjectionManager mediaProjectionManager =
        (MediaProjectionManager) cordova.getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    // The consent screen is launched first; the audio request below is made without waiting for
    // it, and the two answers come back through separate callbacks.
    cordova.startActivityForResult(
        this, mediaProjectionManager.createScreenCaptureIntent(), PERMISSION_CODE_RECORD_SCREEN);

    // The audio permission is only requested from API 29 on
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      if (PermissionHelper.hasPermission(this, Manifest.permission.RECORD_AUDIO)) {
        emberLog("already have permission to record audio");
        // When audio is already granted the method ends with only a log and makes no request.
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
    if (requestCode == PERMISSION_CODE_RECORD_SCREEN) {
      // permissionIntent carries the user's consent and is passed to startSharingService
      // unchanged.
      if (resultCode == Activity.RESULT_OK) {
        emberLog("user provided permission to screen share");
        startSharingService(permissionIntent);
      } else {
        emberLog("user did not provide permission to share screen");
      }
    } else {
      // Other request codes are only logged.
      emberLog("unknown request code in activity result: " + requestCode);
    }
  }

  @Override
  public void onRequestPermissionResult(
      int requestCode, String[] permissions, int[] grantResults) throws JSONException {
    if (requestCode == PERMISSION_CODE_RECORD_AUDIO) {
      // The answer is only logged. The service gets its audio flag from a fresh check made when it
      // is started. An interrupted request comes back with no results.
      if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
        emberLog("user did not provide permission to record audio");
      } else {
        emberLog("user provided permission to record audio");
      }
    }
  }

  /**
   * Reads the fields set by the latest startScreenShare, so a second start made before consent
   * returns sends the newer values.
   */
  private void startSharingService(Intent permissionIntent) {
    final Context context = cordova.getActivity();
    final String packageName = cordova.getActivity().getPackageName();

    final Intent serviceIntent = new Intent(context, ScreenShareService.class);
    serviceIntent.putExtra("ScreenShareService_EXTRA_SERVER_NAME", name);
    serviceIntent.putExtra("ScreenShareService_EXTRA_SERVER_IP", ip);
    serviceIntent.putExtra("ScreenShareService_EXTRA_SERVER_URL", url);
    serviceIntent.putExtra("ScreenShareService_EXTRA_TARGET_WIDTH", targetWidth);
    serviceIntent.putExtra("ScreenShareService_EXTRA_TARGET_HEIGHT", targetHeight);
    serviceIntent.putExtra("ScreenShareService_EXTRA_TARGET_QUALITY_BITRATE", targetQualityBitrate);
    serviceIntent.putExtra(
        "ScreenShareService_EXTRA_TARGET_QUALITY_AUDIO_BITRATE", targetQualityAudioBitrate);
    serviceIntent.putExtra("ScreenShareService_EXTRA_TARGET_VIDEO_PORT", targetVideoPort);
    serviceIntent.putExtra("ScreenShareService_EXTRA_TARGET_AUDIO_PORT", targetAudioPort);
    serviceIntent.putExtra("ScreenShareService_EXTRA_PERMISSION_INTENT", permissionIntent);
    serviceIntent.putExtra("ScreenShareService_EXTRA_PACKAGE_NAME", packageName);
    // Checked at start time instead of being tracked from onRequestPermissionResult.
    serviceIntent.putExtra("ScreenShareService_EXTRA_HAS_RECORD_AUDIO_PERMISSION",
        PermissionHelper.hasPermission(this, Manifest.permission.RECORD_AUDIO));

    // The service is only started, never bound, so this plugin talks to it solely through these
    // extras.
    context.startService(serviceIntent);
  }
}
