/*
 * Autofocus completion handler that only logs; it sends no event and ignores the success flag.
 */
package unnamed;

import android.hardware.Camera;
import android.util.Log;

import com.smartphoneremote.ioioscript.CamView;

public final class FocusLogger implements Camera.AutoFocusCallback {
  public FocusLogger(CamView camView) {    
  }
  @Override
  public final void onAutoFocus(boolean success, Camera camera)  {        
    Log.d(CamView.getLogTag(), "Focused");
  }
}
