/*
 * Autofocus completion handler that logs and, when the camera view has a focusCallback set, fires
 * it with empty arguments; the success flag is not passed on.
 */
package unnamed;

import android.hardware.Camera;
import android.util.Log;

import com.smartphoneremote.ioioscript.CamView;

public final class FocusCallback implements Camera.AutoFocusCallback {
  public FocusCallback(CamView camView) {
    this.camView = camView;
  }

  @Override
  public final void onAutoFocus(boolean success, Camera camera) {
    Log.d(CamView.getLogTag(), "Focused");

    if (camView.focusCallback != null)
      CamView.getEvent(camView).OnEvent(null, camView.focusCallback, "");
  }

  private CamView camView;
}
