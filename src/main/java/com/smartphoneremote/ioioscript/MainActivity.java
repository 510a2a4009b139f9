/*
 * Splits the screen between the camera preview and a WebView and exposes the Bluetooth plugin, the
 * camera view and this activity to the page's script. It then loads the page and asks for camera
 * and Bluetooth permissions. Plugin events come back through OnEvent() or OnError(), which may be
 * called from background threads, so both hop onto the UI thread before they touch the WebView or
 * show a toast.
 */
package com.smartphoneremote.ioioscript;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import unnamed.BluetoothPlugin;

/**
 * The app's start. The WebView runs the user's script from assets/index.html, which calls the
 * Bluetooth plugin as "bt", the camera view as "cam" and this activity as "app". Events from the
 * plugins come back here and run in the WebView.
 */
public class MainActivity extends Activity implements IEvent {

  WebView webView;
  BluetoothPlugin bt;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // The launching Intent may choose "hex" or "int" for the Bluetooth data; text otherwise.
    String format = getIntent().getStringExtra("format");

    webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    CamView camView = new CamView(this, this);
    bt = new BluetoothPlugin(this, this, format != null ? format : "text");
    // The object id matches the interface name given below, so events tagged with it end in
    // _map[\"bt\"] on the page.
    bt.setObjectId("bt");

    webView.addJavascriptInterface(bt, "bt");
    webView.addJavascriptInterface(camView, "cam");
    webView.addJavascriptInterface(this, "app");

    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    // Height 0 with weight 1 for both children splits the screen evenly between preview and page.
    layout.addView(camView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(layout);

    webView.loadUrl("file:///android_asset/index.html");

    requestPermissions(new String[] { Manifest.permission.CAMERA,
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN }, 0);
  }

  // The plugin registers its bond and discovery receivers once per process, so they are given the
  // application context, which lives as long.
  @JavascriptInterface
  public void pairDevice(String address, String callback)
  {
    BluetoothPlugin.pairDevice(getApplicationContext(), this, address, callback);
  }

  @JavascriptInterface
  public void unpairDevice(String address, String callback)
  {
    BluetoothPlugin.unpairDevice(getApplicationContext(), this, address, callback);
  }

  @JavascriptInterface
  public void discoverDevices(String filter, String callback, String finishedCallback)
  {
    BluetoothPlugin.startDiscovery(getApplicationContext(), this, filter, callback, finishedCallback);
  }

  @JavascriptInterface
  public void requestEnable()
  {
    bt.requestEnable(this);
  }

  /**
   * The events escape their quotes for use inside a string literal, so they are run through
   * eval(). They arrive from reading, connecting and accepting threads.
   */
  @Override
  public void OnEvent(String js)
  {
    // Example: js onData(1,_map[\"bt\"]) becomes eval("onData(1,_map[\"bt\"])"), and the outer
    // literal turns each \" back into " before eval runs the call.
    final String script = "eval(\"" + js + "\")";
    runOnUiThread(new Runnable() {
      @Override
      public void run()
      {
        // A WebView must only be used on the UI thread, so the call is posted there; the null
        // callback drops the script's result.
        webView.evaluateJavascript(script, null);
      }
    });
  }

  @Override
  public void OnEvent(String objectId, String callback, String args)
  {
    // The object's map entry is added as the last argument, with escaped quotes so it survives the
    // eval() wrapper. Callback onData, args 1 and objectId bt give onData(1,_map[\"bt\"]). Empty
    // args give just the map entry, and a null objectId leaves args as they are.
    if(objectId != null)
      args = (args.length() > 0 ? args + "," : "") + "_map[\\\"" + objectId + "\\\"]";
    OnEvent(callback + "(" + args + ")");
  }

  @Override
  public void OnError(final String message)
  {
    Log.e(logTag, message);
    runOnUiThread(new Runnable() {
      @Override
      public void run()
      {
        Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
      }
    });
  }

  static String logTag = "MainActivity";
}
