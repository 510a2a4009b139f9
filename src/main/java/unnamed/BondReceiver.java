/*
 * Turns bond-state broadcasts into script callbacks for BluetoothPlugin.pairDevice() and
 * unpairDevice(). A move from bonding to bonded calls pairedCallback, and a move from bonded to
 * none calls unpairedCallback, each with the Base64-encoded device name and its address. Every
 * other transition, such as a pairing that falls from bonding back to none, is ignored.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;

final class BondReceiver extends BroadcastReceiver
{
  @Override
  public final void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
    {
      BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
      // BluetoothDevice.ERROR matches no bond state, so a missing extra triggers no callback.
      int newBondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
      int prevBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
      
      
      if(newBondState == BluetoothDevice.BOND_BONDED && prevBondState == BluetoothDevice.BOND_BONDING)
      {
        Log.d(BluetoothPlugin.logTag, "Paired: " + BluetoothPlugin.pairedCallback);
        if(BluetoothPlugin.pairedCallback != null)
          BluetoothPlugin.sharedEvent.OnEvent(BluetoothPlugin.pairedCallback + "(" + jsText(device.getName()) + ",\\\"" + device.getAddress() + "\\\")");
      }
      else if(newBondState == BluetoothDevice.BOND_NONE && prevBondState == BluetoothDevice.BOND_BONDED)
      {
        Log.d(BluetoothPlugin.logTag, "Unpaired");
        if(BluetoothPlugin.unpairedCallback != null)
          BluetoothPlugin.sharedEvent.OnEvent(BluetoothPlugin.unpairedCallback + "(" + jsText(device.getName()) + ",\\\"" + device.getAddress() + "\\\")");
      }
    }
  }

  /**
   * Same encoding as the other jsText helpers: UTF-8 bytes as Base64 wrapped in a decoding
   * expression, with a null name becoming the text null.
   */
  private static String jsText(String value)
  {
    String b64 = Base64.encodeToString(String.valueOf(value).getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    return "decodeURIComponent(escape(atob(\\\"" + b64 + "\\\")))";
  }
}
