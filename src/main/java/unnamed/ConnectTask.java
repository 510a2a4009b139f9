/*
 * Runs BluetoothConnection.connect() off the calling thread, reports the boolean result with the
 * plugin's objectId through connectCallback, then clears the buffer and starts reading. If connect
 * throws, for example from the reflective channel lookup, the error goes to OnError and the
 * callback receives false.
 */
package unnamed;

import android.util.Log;

final class ConnectTask implements Runnable
{
  ConnectTask(BluetoothPlugin owner, String address, int channel) {
    this.owner = owner;
    this.address = address;
    this.channel = channel;        
  }
  
  private BluetoothPlugin owner;
  private String address;
  private int channel;
  
  @Override
  public final void run() {
    try
    {
      Log.d(BluetoothPlugin.logTag, "Connecting bluetooth...");
      boolean connected = owner.connection.connect(address, channel);
      
      if(!connected)
        Log.d(BluetoothPlugin.logTag, "Connect failed");
      
      if(owner.connectCallback != null)      
        owner.event.OnEvent(owner.connectCallback + "(" + connected + ",_map[\\\"" + owner.objectId + "\\\"])");
      
      Log.d(BluetoothPlugin.logTag, "Starting auto-receive thread");
      owner.clearBuffer();
      
      // Reading starts after a failed connect as well as after a successful one.
      owner.startReading();
    }
    catch(Exception ex)
    {
      this.owner.event.OnError("Connect failed: " + ex.toString());
      if(this.owner.connectCallback != null)
        this.owner.event.OnEvent(this.owner.connectCallback + "(false,_map[\\\"" + this.owner.objectId + "\\\"])");
    }    
  }
}
