/*
 * Handles the two discovery broadcasts registered by BluetoothPlugin.startDiscovery(). Each found
 * device whose address contains addressFilter, or every device when no filter is set, goes to
 * foundCallback with its encoded name, its address and whether it is already bonded. The end of
 * discovery calls discoveryDoneCallback with no arguments.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;

final class FoundReceiver extends BroadcastReceiver
{
  @Override
  public final void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if(BluetoothDevice.ACTION_FOUND.equals(action))
    {
      BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
      Log.d(BluetoothPlugin.logTag, "Found: " + device.getName());
      // A plain case-sensitive substring test on the address, so a filter can match its beginning,
      // middle or end.
      if(BluetoothPlugin.addressFilter != null && !device.getAddress().contains(BluetoothPlugin.addressFilter))
        return;
      
      if(BluetoothPlugin.foundCallback != null)
      {
        boolean paired = device.getBondState() == BluetoothDevice.BOND_BONDED;
        BluetoothPlugin.sharedEvent.OnEvent(BluetoothPlugin.foundCallback + "(" + jsText(device.getName()) + ",\\\"" + device.getAddress() + "\\\"," + paired + ")");
      }
    }
    else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
    {
      Log.d(BluetoothPlugin.logTag, "Finished discovery");
      if(BluetoothPlugin.discoveryDoneCallback != null)
      {
        BluetoothPlugin.sharedEvent.OnEvent(BluetoothPlugin.discoveryDoneCallback + "()");
      }      
    }
  }

  private static String jsText(String value)
  {
    String b64 = Base64.encodeToString(String.valueOf(value).getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    return "decodeURIComponent(escape(atob(\\\"" + b64 + "\\\")))";
  }
}
