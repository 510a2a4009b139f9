/*
 * Polls the camera view's autoFocusEnabled flag and asks it to focus every 500 ms until the flag
 * is cleared; interrupts during the sleep are swallowed, so only the flag stops the loop.
 */
package unnamed;

import android.util.Log;

import com.smartphoneremote.ioioscript.CamView;

public final class AutoFocusLoop implements Runnable  {
  public AutoFocusLoop(CamView camView) {
    this.camView = camView;
  }
  @Override
  public final void run()  {
    Log.d(CamView.getLogTag(), "Starting auto-focus thread");
    while (camView.autoFocusEnabled) {
      camView.focus();
      
      try{Thread.sleep(500);} catch(Exception ex) {}
    }
    Log.d(CamView.getLogTag(), "Stopping auto-focus thread");
  }

  private CamView camView;
}
