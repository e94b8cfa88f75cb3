/*
 * Answers a Cordova call with whether the package manager reports either of two system features.
 * execute saves the callback and routes the one known action, and isChromeOS sends a single OK
 * result holding that boolean.
 */
package io.vivi.detectchromeos;

import android.content.pm.PackageManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;

public class DetectChromeOS extends CordovaPlugin {
  private CallbackContext savedCallbackContext;

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
      throws JSONException {
    savedCallbackContext = callbackContext;

    // Any other action returns false, so Cordova reports it as an invalid action and no result is
    // sent here.
    if (action.equals("isChromeOS")) {
      isChromeOS();
      return true;
    } else {
      return false;
    }
  }

  private void isChromeOS() {
    final PackageManager pm = cordova.getActivity().getApplicationContext().getPackageManager();
    final boolean isChromeOS =
        pm.hasSystemFeature("org.chromium.arc") || pm.hasSystemFeature("org.chromium.arc.device_management");

    savedCallbackContext.sendPluginResult(new PluginResult(Status.OK, isChromeOS));
  }
}
