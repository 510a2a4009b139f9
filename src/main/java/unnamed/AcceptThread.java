/*
 * Runs a Bluetooth RFCOMM server for a BluetoothConnection. The run loop opens an insecure
 * listening socket under the owner's service name, blocks in accept(), and hands each accepted
 * socket to the owner together with its streams, remote name and address. Still holding the
 * owner's lock, it then fires the plugin's connect callback, clears the receive buffer and starts
 * the read thread. cancel() sets the stop flag and closes the listening socket, so a blocked
 * accept() fails and the loop ends.
 */
package unnamed;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.UUID;

final class AcceptThread extends Thread {
  public AcceptThread(BluetoothConnection owner, boolean secure)
  {
    this.owner = owner;
  }
  
  //Stop and destroy the server thread
  public final void cancel() {
    Log.d(BluetoothConnection.logTag, "Cancel server thread");
    try {
      // The flag keeps the loop from opening another socket; closing the server socket is what
      // releases a thread already blocked in accept().
      cancelled = true;
      if(serverSocket != null)
        serverSocket.close();
    } catch (IOException e) {
      Log.e(BluetoothConnection.logTag, "Close() of server failed", e);
    }
  }

  //Continue looping the accept call until cancelled
  @Override
  public final void run() {
    Log.d(BluetoothConnection.logTag, "BEGIN mAcceptThread");
    BluetoothSocket socket = null;
    
    // Listen to the server socket
    while (!cancelled) {
      //Always re-create the server socket for a new accept call
      try {
        Log.d(BluetoothConnection.logTag, "listening");
        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); //Serial Port Service ID
        if(serverSocket != null)
          serverSocket.close();
        serverSocket = owner.adapter.listenUsingInsecureRfcommWithServiceRecord(owner.serviceName, uuid);
        state = 1;
      } catch (IOException e) {
        Log.e(BluetoothConnection.logTag, "listen() failed", e);
        break;
      }

      try {
        Log.d(BluetoothConnection.logTag, "accepting");
        socket = serverSocket.accept();
      } catch (IOException e) {
        Log.e(BluetoothConnection.logTag, "accept() failed", e);
        // Any listen or accept failure, including the one cancel() causes, ends the thread for
        // good with no retry.
        break;
      }

      // If a connection was accepted
      if (socket != null) {
        // Locking on the owner keeps this hand-over from interleaving with
        // BluetoothConnection.send(), which is synchronized on the same object.
        synchronized (owner) {
          switch (state) {
          case 1://STATE_LISTEN:
          {
            owner.socket = socket;
            Log.d(BluetoothConnection.logTag, "Server Socket connected!");
            try {
              owner.outputStream = owner.socket.getOutputStream();
              owner.inputStream = owner.socket.getInputStream();
            }
            catch(IOException ex) {
              Log.e(BluetoothConnection.logTag, "Failed to open in/out stream", ex);
            }    

            // The connect event only goes out when a connect callback is set. Every accepted socket
            // is read.
            owner.deviceName = socket.getRemoteDevice().getName();
            owner.deviceAddress = socket.getRemoteDevice().getAddress();
            if(owner.listener.connectCallback != null)
              owner.listener.event.OnEvent(owner.listener.objectId, owner.listener.connectCallback, jsText(owner.deviceName) + ",\\\"" + owner.deviceAddress + "\\\"");
            
            Log.d(BluetoothConnection.logTag, "Starting auto-receive thread");
            owner.listener.clearBuffer();
            owner.listener.startReading();
          }
          break;
          
          default:
            break;
          }
        }
      }
    }
    Log.i(BluetoothConnection.logTag, "END mAcceptThread ");
  }
  
  /**
   * Encodes the UTF-8 bytes as Base64 and wraps them in a script expression that decodes them
   * back, so names with quotes or non-ASCII characters reach the callback intact; String.valueOf
   * turns a null name into the text null.
   */
  private static String jsText(String value)
  {
    String b64 = Base64.encodeToString(String.valueOf(value).getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    return "decodeURIComponent(escape(atob(\\\"" + b64 + "\\\")))";
  }

  private BluetoothConnection owner;
  private BluetoothServerSocket serverSocket;
  private boolean cancelled = false;

  private int state;
}
