package io.vivi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import io.vivi.app.MainActivity;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import org.robolectric.Robolectric;

/**
 * Plays the web side of the app: starts MainActivity and talks to the Cordova bridge the way
 * cordova.js does, through the web view's chrome client prompt: the gap_init handshake, then
 * "gap:" exec calls and "gap_poll:" for the results that the plugins send later. Every message the
 * bridge sends back is printed and kept, decoded from the bridge's "length message" framing.
 */
public class WebSide {
  private static final String ORIGIN = "https://localhost/";
  public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  private final WebView webView = activity.findViewById(100);
  private final WebChromeClient chromeClient = shadowOf(webView).getWebChromeClient();
  // Bridge mode 0 leaves messages queued until the web side polls for them.
  private final String secret = prompt("", "gap_init:0");
  private final List<String> messages = new ArrayList<>();
  private int callbackId;

  private String prompt(String message, String defaultValue) {
    final JsPromptResult result = new JsPromptResult(r -> { });
    chromeClient.onJsPrompt(webView, ORIGIN, message, defaultValue, result);
    return result.getStringResult();
  }

  /** Calls cordova.exec(service, action, args) and returns the callback id. */
  public String exec(String service, String action, String jsonArgs) {
    final String id = service + ++callbackId;
    receive(prompt(jsonArgs, "gap:[" + secret + ",\"" + service + "\",\"" + action + "\",\"" + id + "\"]"));
    return id;
  }

  private void receive(String encoded) {
    int at = 0;
    while (encoded != null && at < encoded.length() && encoded.charAt(at) != '*') {
      final int space = encoded.indexOf(' ', at);
      final int end = space + 1 + Integer.parseInt(encoded.substring(at, space));
      final String message = encoded.substring(space + 1, end);
      System.out.println("bridge -> web: " + message);
      synchronized (messages) {
        messages.add(message);
      }
      at = end;
    }
  }

  /** Polls the bridge and returns every message so far for that callback, in order. */
  public List<String> results(String id) {
    shadowOf(Looper.getMainLooper()).idle();
    receive(prompt("0", "gap_poll:" + secret));
    final List<String> found = new ArrayList<>();
    synchronized (messages) {
      for (String message : messages) {
        if (message.startsWith(id + " ", 4)) {
          found.add(message);
        }
      }
    }
    return found;
  }

  /** Polls until a message for that callback matches, for up to 30 seconds. */
  public String await(String id, Predicate<String> match) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
      for (String message : results(id)) {
        if (match.test(message)) {
          return message;
        }
      }
    }
    throw new AssertionError("no such message for " + id + " in " + results(id));
  }
}
