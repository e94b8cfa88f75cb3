package io.vivi.app;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's start: a Cordova activity that reads res/xml/config.xml and loads its launch URL.
 */
public class MainActivity extends CordovaActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    loadUrl(launchUrl);
  }
}
