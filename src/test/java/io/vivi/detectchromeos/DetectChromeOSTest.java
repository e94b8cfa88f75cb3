/*
 * Drives the DetectChromeOS plugin through the bridge and checks the framed answers. In Cordova's
 * framing, "S01" is a success that keeps no callback and has status OK. It is followed by the
 * callback id and a payload, where t and f are booleans and a leading s marks a string.
 */
package io.vivi.detectchromeos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import io.vivi.WebSide;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app starts and answers through the bridge; this is also the README's start example. */
@RunWith(RobolectricTestRunner.class)
public class DetectChromeOSTest {
  @Test
  public void isChromeOSAnswersFromEitherArcFeature() {
    final WebSide web = new WebSide();
    final String off = web.exec("DetectChromeOS", "isChromeOS", "[]");
    shadowOf(web.activity.getPackageManager()).setSystemFeature("org.chromium.arc", true);
    final String arc = web.exec("DetectChromeOS", "isChromeOS", "[]");
    // ARC is switched off first, so the third answer rests on the device management feature alone.
    shadowOf(web.activity.getPackageManager()).setSystemFeature("org.chromium.arc", false);
    shadowOf(web.activity.getPackageManager()).setSystemFeature("org.chromium.arc.device_management", true);
    final String managed = web.exec("DetectChromeOS", "isChromeOS", "[]");

    assertEquals(List.of("S01 " + off + " f"), web.results(off));
    assertEquals(List.of("S01 " + arc + " t"), web.results(arc));
    assertEquals(List.of("S01 " + managed + " t"), web.results(managed));
  }

  @Test
  public void unknownActionIsInvalid() {
    final WebSide web = new WebSide();
    final String id = web.exec("DetectChromeOS", "isWindows", "[]");
    // F07 is a failure with Cordova's invalid action status.
    assertEquals(List.of("F07 " + id + " sInvalid action"), web.results(id));
  }
}
