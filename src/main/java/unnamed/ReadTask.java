/*
 * Read loop that BluetoothPlugin.startReading() runs on its own thread: it pulls one byte at a
 * time from the connection and passes it to the plugin's framing until the reading flag is
 * cleared.
 */
package unnamed;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.Charset;

final class ReadTask implements Runnable
{
  ReadTask(BluetoothPlugin listener) {
    this.listener = listener;
  }
  
  private BluetoothPlugin listener;
  
  private static String jsText(String value)
  {
    String b64 = Base64.encodeToString(String.valueOf(value).getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    return "decodeURIComponent(escape(atob(\\\"" + b64 + "\\\")))";
  }
  
  @Override
  public final void run() {
    try
    {
      while(listener.reading)
      {          
        byte b = listener.connection.readByte();
        
        BluetoothPlugin.processByteFromTask(listener, b);
      }  
      
      Log.d(BluetoothPlugin.logTag, "BTS: Exiting read thread");
    }
    catch(Exception ex)
    {
      // An IOException, which readByte() also raises at end of stream after closing the socket,
      // counts as a disconnect and fires disconnectCallback with the device name and address;
      // other exceptions are only logged.
      if(ex instanceof IOException)
      {
        Log.e(BluetoothPlugin.logTag, "Socket closed!", ex);
        if(listener.disconnectCallback != null)
          listener.event.OnEvent(listener.objectId, listener.disconnectCallback, jsText(listener.connection.deviceName) + ",\\\"" + listener.connection.deviceAddress + "\\\"");
      }
      else
        Log.e(BluetoothPlugin.logTag, "AutoReceive failed!", ex);
    }        
    
  }
}
