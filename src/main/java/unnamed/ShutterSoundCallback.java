/*
 * Shutter handler that plays the system key-click sound effect through the AudioManager obtained
 * from the camera view's context when a picture is taken.
 */
package unnamed;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;

import com.smartphoneremote.ioioscript.CamView;

public final class ShutterSoundCallback implements Camera.ShutterCallback {
  public ShutterSoundCallback(CamView camView) {
    this.camView = camView;
  }
  @Override
  public final void onShutter() {
    AudioManager audio = (AudioManager) camView.context.getSystemService(Context.AUDIO_SERVICE);
    audio.playSoundEffect(AudioManager.FX_KEY_CLICK);
  }

  private CamView camView;
}
