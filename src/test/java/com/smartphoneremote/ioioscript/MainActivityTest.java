/*
 * Starts the app through Host and checks what the page gets: its URL, JavaScript, the three script
 * objects and the permission request. It then sends one event from another thread and one error.
 */
package com.smartphoneremote.ioioscript;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import unnamed.BluetoothPlugin;

/** The app's start: README names this test as the command that launches MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startLoadsScriptPageWithObjectsAndRunsEvents() throws Exception
  {
    final Host host = new Host(null);

    assertEquals("file:///android_asset/index.html", host.web.getLastLoadedUrl());
    assertTrue(host.activity.webView.getSettings().getJavaScriptEnabled());
    assertTrue(host.script("bt") instanceof BluetoothPlugin);
    assertTrue(host.script("cam") instanceof CamView);
    assertSame(host.activity, host.script("app"));
    assertArrayEquals(new String[] { Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.BLUETOOTH_SCAN }, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);

    Thread reader = new Thread(new Runnable() {
      @Override
      public void run()
      {
        // Called off the main thread, as a Bluetooth reader would be, so the event must pass
        // through runOnUiThread before next() can see it.
        host.activity.OnEvent("bt", "onData", "1");
      }
    });
    reader.start();
    host.next();
    // next() returns the unescaped text; the raw string here shows the eval wrapper and the
    // escaped map entry.
    assertEquals("eval(\"onData(1,_map[\\\"bt\\\"])\")", host.web.getLastEvaluatedJavascript());

    host.activity.OnError("Connect failed");
    // The toast is shown from a posted task, so the looper must run before the toast exists.
    ShadowLooper.idleMainLooper();
    assertEquals("Connect failed", ShadowToast.getTextOfLatestToast());
  }
}
