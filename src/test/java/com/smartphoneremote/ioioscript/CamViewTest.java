/*
 * Runs the camera view against Robolectric's camera. Setup fetches the view that the activity
 * exposed, creates its surface by hand and pulls out the private camera. Each test can then answer
 * focus requests and check preview and release state through the camera's shadow.
 */
package com.smartphoneremote.ioioscript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.Camera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.lang.reflect.Field;

/** The camera view that MainActivity gives the script as "cam", on a surface the test creates. */
@RunWith(RobolectricTestRunner.class)
public class CamViewTest {
  private Host host;
  private CamView cam;
  private Camera camera;

  @Before
  public void createSurface() throws Exception
  {
    host = new Host(null);
    cam = (CamView) host.script("cam");
    // Nothing lays the view out in this test, so the surface callback is called directly to open
    // the camera.
    cam.surfaceCreated(cam.getHolder());
    Field field = CamView.class.getDeclaredField("camera");
    field.setAccessible(true);
    camera = (Camera) field.get(cam);
  }

  @Test
  public void focusAnswerReachesThePageOnlyWithACallback() throws Exception
  {
    ShadowCamera shadow = shadowOf(camera);
    assertTrue(shadow.isPreviewing());

    cam.setOnFocus("onFocus");
    cam.focus();
    shadow.invokeAutoFocusCallback(true, camera);
    assertEquals("onFocus()", host.next());

    cam.setOnFocus(null);
    cam.focus();
    shadow.invokeAutoFocusCallback(true, camera);
    host.none();
  }

  @Test
  public void autoFocusRepeatsUntilTurnedOff() throws Exception
  {
    ShadowCamera shadow = shadowOf(camera);
    // Answers the request that surfaceCreated() made, so any later request can only come from the
    // auto-focus loop.
    shadow.invokeAutoFocusCallback(true, camera);

    cam.setAutoFocus(true);
    for(int i = 0; i < 2; i++)
    {
      assertTrue(requestedWithin(shadow, 2000));
      shadow.invokeAutoFocusCallback(true, camera);
    }

    cam.setAutoFocus(false);
    // Gives the loop time to see the cleared flag; a request it made just before is answered here
    // so it can't count in the check below.
    Thread.sleep(600);
    if(shadow.hasRequestedAutoFocus())
      shadow.invokeAutoFocusCallback(true, camera);
    assertFalse(requestedWithin(shadow, 1200));

    cam.surfaceDestroyed(cam.getHolder());
    assertTrue(shadow.isReleased());
  }

  @Test
  public void takePictureWritesTheFileAfterTheShutter() throws Exception
  {
    final boolean[] shutter = { false };
    // Records whether the shutter callback asks the view's context for the audio service, which is
    // the only sign of the shutter the test can see.
    cam.context = new ContextWrapper(cam.context) {
      @Override
      public Object getSystemService(String name)
      {
        shutter[0] |= Context.AUDIO_SERVICE.equals(name);
        return super.getSystemService(name);
      }
    };
    File file = new File(host.activity.getCacheDir(), "picture.jpg");

    cam.takePicture(file.getPath());

    assertTrue(shutter[0]);
    assertTrue(file.exists());
    // takePicture() restarts the preview once the file is written.
    assertTrue(shadowOf(camera).isPreviewing());
  }

  private static boolean requestedWithin(ShadowCamera shadow, long millis) throws InterruptedException
  {
    for(long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10))
      if(shadow.hasRequestedAutoFocus())
        return true;
    return false;
  }
}
