/*
 * Holds one RFCOMM socket and its streams, whether opened as a client or accepted as a server, and
 * wraps the default Bluetooth adapter. connect() opens an outgoing link, and AcceptThread fills
 * socket, streams, deviceName and deviceAddress for incoming ones under this object's lock.
 * readByte() and send() close the socket on any I/O failure, so isConnected(), which only checks
 * for a socket, turns false after a broken link.
 */
package unnamed;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

public final class BluetoothConnection {

  public BluetoothConnection(Context context) {
  }

  public final void startServer(String name, BluetoothPlugin listener)
  {
    serviceName = name;
    this.listener = listener;
    
    acceptThread = new AcceptThread(this, false);
    acceptThread.start();
  }
  
  public final void stopServer()
  {
    //Stop and destroy the server thread
    acceptThread.cancel();
  }  
  
  InputStream inputStream;

  private BluetoothDevice remoteDevice;
  
  public final boolean isConnected()
  {
    return socket != null;
  }
  
  OutputStream outputStream;

  private AcceptThread acceptThread;
  
  public final void closeSocket()
  {
    try {
      // Nulling the field after close is what makes isConnected() report false; a close that
      // throws leaves the field set.
      if(socket != null)
      {
        socket.close();
        socket = null;
      }
    }
    catch (IOException e) {
      Log.e(logTag, "Failed to close socket.", e);
    }
  }

  String serviceName;

  public static void requestEnable(Activity activity)
  {
    Intent cmd = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    activity.startActivityForResult(cmd, 0);
  }
  
  BluetoothPlugin listener;

    public String deviceName;
    public String deviceAddress;
    
  /**
   * Returns the address of the first bonded device whose name matches, ignoring case, or null when
   * none does.
   */
  private String findAddressByName(String searchName)
  {
    Log.d(logTag, "Finding BT address for " + searchName);
    Set<BluetoothDevice> devices = adapter.getBondedDevices();
    for (BluetoothDevice dev : devices) {
      String devName = dev.getName();
      if(devName.compareToIgnoreCase(searchName) == 0)
        return dev.getAddress();
    }
    return null;
  }

    static String logTag = "Nxt";
    
  public final byte readByte()
    throws IOException
  {
    try
    {
      int val = inputStream.read();
      // At end of stream read() returns -1: the link is closed, as on a read failure.
      if(val < 0)
        throw new IOException("End of stream");
      return (byte)val;
    }
    catch(IOException e)
    {
      Log.e(logTag, "Read failed.", e);
      closeSocket();
      // ReadTask treats this rethrown IOException as a disconnect.
      throw e;
    }
  }


  public final int receive(byte buffer[])
  {
    try {
            int i;
      Log.d(logTag, "Receiving socket data...");
            i = inputStream.read(buffer);
      Log.v(logTag, "IN: " + buffer);
            return i;
    }
        catch (IOException e) {
      Log.e(logTag, "Receive failed.", e);
      closeSocket();
            throw new RuntimeException(e);
        }
    }
    
    BluetoothAdapter adapter =
            BluetoothAdapter.getDefaultAdapter();
  BluetoothSocket socket;
  
  
  public final boolean isEnabled()
  {
    return adapter.isEnabled();
  }
  
  /**
   * True when any bonded device matches searchName by name or by address, both compared ignoring
   * case, e.g. "myrobot" matches a device named MyRobot.
   */
  public final boolean isPaired(String searchName)
  {
    Log.d(logTag, "Finding BT device.");
    Set<BluetoothDevice> devices = adapter.getBondedDevices();
    for (BluetoothDevice dev : devices) {
      String devName = dev.getName();
      if(devName.compareToIgnoreCase(searchName) == 0 || dev.getAddress().equalsIgnoreCase(searchName))
        return true;
    }
    
    return false;
  }
  
  /**
   * Synchronized so writes from different threads never interleave on the stream; a failed write
   * closes the socket and surfaces as a RuntimeException, which BluetoothPlugin.write() reports
   * through OnError.
   */
  public final synchronized void send(byte data[], boolean actNoPacketLog)
  {
    try {
      Log.d(logTag, "Sending socket data...");
      outputStream.write(data);
      outputStream.flush();
      Log.v(logTag, "OUT: " + data);
    }
    catch (IOException e) {
      Log.e(logTag, "Send failed.", e);
      closeSocket();
      throw new RuntimeException(e);
    }
  }

  public final boolean connect(String address, int channel) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
    try {
      // Any previous link is closed first, so a failed connect leaves no old socket behind.
      closeSocket();
      if(!adapter.isEnabled())
      {
        Log.d(logTag, "Bluetooth not enabled!");
        return false;
      }

      // An argument without a colon is taken as a device name and resolved against the bonded
      // devices, e.g. "MyRobot" becomes that device's address.
      if( address.indexOf( ":" ) == -1 )
        address = findAddressByName( address );

      UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); //Serial Port Service ID

      remoteDevice = adapter.getRemoteDevice(address);

      if (remoteDevice != null) {
        Log.d(logTag, "Opening BT socket...");
        
        // Channel 0 finds the channel through the service record for the serial UUID; any other
        // value opens that RFCOMM channel directly through a reflective createInsecureRfcommSocket
        // call, with negatives mapped to 1 (channel -3 connects on 1, channel 5 on 5).
        if(channel == 0)
        {
          Log.d(logTag, "Connecting with createRfcommSocketToServiceRecord.");
          socket = remoteDevice.createRfcommSocketToServiceRecord(uuid);
        }
        else
        {
          Log.d(logTag, "Connecting with createInsecureRfcommSocket.");
          Method m = remoteDevice.getClass().getMethod("createInsecureRfcommSocket", int.class);
          socket = (BluetoothSocket) m.invoke(remoteDevice, channel > 0? channel:1);              
        }
        
        // Blocks until the link is up or fails; a failure lands in the IOException handler below,
        // while reflection errors propagate to ConnectTask.
        socket.connect();
        
        outputStream = socket.getOutputStream();
        inputStream = socket.getInputStream();
        deviceName = remoteDevice.getName();
        deviceAddress = remoteDevice.getAddress();
        Log.d(logTag, "Connected.");
        return true;
      }

      Log.d(logTag, "Bluetooth device '" + address + "' not found!");
      return false;
    }
    catch (IOException e) {
      Log.e(logTag, "Connection failed!", e);
      closeSocket();
      return false;
    }
  }
}
