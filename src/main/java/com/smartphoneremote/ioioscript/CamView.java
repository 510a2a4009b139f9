/*
 * Shows a live camera preview and lets the page's script focus once, run auto-focus in a loop and
 * save pictures. The camera is open only between surfaceCreated() and surfaceDestroyed().
 * surfaceDestroyed() and focus() lock the view so they never overlap, and clearing
 * autoFocusEnabled stops the auto-focus thread. Failures reach the page through the IEvent passed
 * in, and so do focus answers when a callback is set.
 */
package com.smartphoneremote.ioioscript;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.JavascriptInterface;

import java.io.FileOutputStream;
import java.io.IOException;

import unnamed.AutoFocusLoop;
import unnamed.FocusCallback;
import unnamed.FocusLogger;
import unnamed.ShutterSoundCallback;

/**
 * Shows the camera preview. A script focuses, auto-focuses and takes pictures through it.
 */
public class CamView extends SurfaceView implements SurfaceHolder.Callback {

  public CamView(Context context, IEvent event)
  {
    super(context);
    this.context = context;
    this.event = event;
    // Registering as the holder's callback is what opens the camera when the surface appears and
    // releases it when the surface goes.
    getHolder().addCallback(this);
  }

  public Context context;
  /**
   * Volatile because the auto-focus thread reads it while script calls and surfaceDestroyed()
   * change it.
   */
  public volatile boolean autoFocusEnabled = false;
  /**
   * A null name means focus answers reach no script; CamViewTest checks both cases.
   */
  public String focusCallback;

  private IEvent event;
  private Camera camera;

  public static String getLogTag()
  {
    return logTag;
  }

  public static IEvent getEvent(CamView camView)
  {
    return camView.event;
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder)
  {
    try
    {
      camera = Camera.open();
      camera.setPreviewDisplay(holder);
      camera.startPreview();
      camera.autoFocus(new FocusLogger(this));
    }
    catch(Exception ex)
    {
      event.OnError("Camera failed: " + ex.toString());
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
  {
  }

  @Override
  public synchronized void surfaceDestroyed(SurfaceHolder holder)
  {
    autoFocusEnabled = false;
    if(camera != null)
    {
      camera.release();
      camera = null;
    }
  }

  @JavascriptInterface
  public void setOnFocus(String callback)
  {
    focusCallback = callback;
  }

  @JavascriptInterface
  public synchronized void focus()
  {
    // Synchronized with surfaceDestroyed(), so the auto-focus thread never uses a released camera.
    if(camera != null)
      camera.autoFocus(new FocusCallback(this));
  }

  @JavascriptInterface
  public void setAutoFocus(boolean value)
  {
    boolean wasEnabled = autoFocusEnabled;
    autoFocusEnabled = value;
    // Only a change from false to true starts a thread, so calling this twice with true runs one
    // loop.
    if(value && !wasEnabled)
      new Thread(new AutoFocusLoop(this)).start();
  }

  @JavascriptInterface
  public void takePicture(final String file)
  {
    camera.takePicture(new ShutterSoundCallback(this), null, new Camera.PictureCallback() {
      @Override
      public void onPictureTaken(byte[] data, Camera cam)
      {
        try
        {
          FileOutputStream out = new FileOutputStream(file);
          out.write(data);
          out.close();
        }
        catch(IOException ex)
        {
          event.OnError("Save failed: " + ex.toString());
        }
        // Taking a picture stops the preview, so the preview is restarted here even when saving
        // failed.
        cam.startPreview();
      }
    });
  }

  static String logTag = "CamView";
}
