/*
 * Drives MainActivity under Robolectric the way the phone would. The constructor grants
 * permissions, turns the adapter on and starts the activity with an optional format extra. next()
 * and none() then read what reached the WebView. next() remembers the last event it returned, and
 * none() compares against that same string.
 */
package com.smartphoneremote.ioioscript;

import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity as the phone would, with Bluetooth on and its permissions granted, and reads
 * the events that it hands its WebView.
 */
public final class Host {
  public final MainActivity activity;
  final ShadowWebView web;
  private String last;

  public Host(String format)
  {
    Application app = RuntimeEnvironment.getApplication();
    // Granted before the activity is built, so nothing it does on start meets a missing
    // permission.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    Intent intent = new Intent(app, MainActivity.class);
    // Leaving the extra out lets MainActivity fall back to text.
    if(format != null)
      intent.putExtra("format", format);
    activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    web = shadowOf(activity.webView);
  }

  /** The object that a script calls by this name. */
  public Object script(String name)
  {
    return web.getJavascriptInterface(name);
  }

  /**
   * The next event handed to the WebView, without its eval("…") wrapper and with its quotes
   * unescaped. Events from other threads wait on the main looper: its tasks are run one at a time
   * for up to five seconds.
   */
  public String next() throws InterruptedException
  {
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    for(long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; )
    {
      if(looper.isIdle())
        Thread.sleep(5);
      else
        looper.runOneTask();
      String js = web.getLastEvaluatedJavascript();
      // Each event is a new string, so a repeated event is seen too.
      if(js != last)
      {
        last = js;
        // Example: eval("onData(1,_map[\"bt\"])") comes back as onData(1,_map["bt"]).
        return js.substring("eval(\"".length(), js.length() - 2).replace("\\\"", "\"");
      }
    }
    throw new AssertionError("no event reached the WebView");
  }

  /** Asserts that no event reaches the WebView once the main looper's tasks have run. */
  public void none()
  {
    // Runs every queued main-looper task, so any event already posted would have replaced the last
    // script.
    shadowOf(Looper.getMainLooper()).idle();
    assertSame(last, web.getLastEvaluatedJavascript());
  }
}
