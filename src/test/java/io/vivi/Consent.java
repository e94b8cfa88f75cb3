package io.vivi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Plays the system's part of a screen capture: the projection that a granted consent carries.
 * Robolectric has no MediaProjection shadow, so this is the system side of the binder.
 */
public class Consent extends IMediaProjection.Stub {
  public boolean stopped;

  /** Answers the plugin's consent request (code 5437) and returns the service intent it starts. */
  public Intent grant(Activity activity, int resultCode) {
    IntentForResult request;
    do { // the audio permission prompt may come between
      request = shadowOf(activity).getNextStartedActivityForResult();
    } while (request.requestCode != 5437);
    final Bundle extras = new Bundle();
    extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, this);
    shadowOf(activity).receiveResult(request.intent, resultCode, new Intent().putExtras(extras));
    return shadowOf(activity.getApplication()).getNextStartedService();
  }

  @Override
  public void start(IMediaProjectionCallback callback) {}

  @Override
  public void stop() {
    stopped = true;
  }

  @Override
  public boolean canProjectAudio() {
    return true;
  }

  @Override
  public boolean canProjectVideo() {
    return true;
  }

  @Override
  public boolean canProjectSecureVideo() {
    return false;
  }

  @Override
  public int applyVirtualDisplayFlags(int flags) {
    return flags;
  }

  @Override
  public void registerCallback(IMediaProjectionCallback callback) {}

  @Override
  public void unregisterCallback(IMediaProjectionCallback callback) {}

  @Override
  public ActivityOptions.LaunchCookie getLaunchCookie() {
    return null;
  }

  @Override
  public int getTaskId() {
    return -1;
  }

  @Override
  public void setLaunchCookie(ActivityOptions.LaunchCookie launchCookie) {}

  @Override
  public void setTaskId(int taskId) {}

  @Override
  public boolean isValid() {
    return true;
  }

  @Override
  public void notifyVirtualDisplayCreated(int displayId) {}
}
