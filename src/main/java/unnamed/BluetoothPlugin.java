/*
 * Exposes Bluetooth serial communication to scripts through JavascriptInterface methods and turns
 * received bytes into script callbacks. connectInBackground() runs ConnectTask, or
 * setListening(true) runs AcceptThread; either then calls clearBuffer() and startReading(), whose
 * ReadTask feeds each byte to processByte(). processByte() formats the byte in the text, hex or
 * int mode set by the constructor and frames it by end marker, packet size or single byte before
 * calling the receive callback. The static pairing and discovery methods keep callbacks in static
 * fields read by BondReceiver and FoundReceiver, so the latest caller's callbacks apply
 * process-wide.
 */
package unnamed;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.smartphoneremote.ioioscript.IEvent;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Locale;

public class BluetoothPlugin {
  
  public IEvent event;

  public BluetoothPlugin(Context packageContext, IEvent event, String format)
  {
    this.event = event;
    setFormat(format);
    
    connection = new BluetoothConnection(packageContext);
  }

  private long lastReceiveTime = 0;
  private boolean hexMode = false;
  private boolean textMode = true;
  
  /**
   * Runs on the read thread, once per received byte. Example in int mode with packetSize 3: bytes
   * 1, 2, 3 build "0x1", "0x1,0x2", then "0x1,0x2,0x3", which splits into three tokens and goes
   * out as one packet.
   */
  private void processByte(byte b)
  {
    //Reset packet if timeout between bytes has elapsed
    if(timeout > 0 && System.currentTimeMillis() - lastReceiveTime > timeout)
      buffer = "";
    
    lastReceiveTime = System.currentTimeMillis();
    
    String bStr = null;
    // Hex tokens are uppercase without padding (byte 10 gives "A"), int tokens lowercase with a 0x
    // prefix ("0xa"), and text tokens one ISO-8859-1 character; configure() must store markers in
    // the same form for them to match.
    if(hexMode)
      bStr = Integer.toHexString(b & 0xFF).toUpperCase();
    else if(textMode)
      bStr = Character.toString( (char) (b & 0xFF) );
    else
      bStr = "0x" + Integer.toHexString(b & 0xFF);
    
    String packet = null;
    // End-marker framing takes precedence over packetSize. The start marker discards whatever was
    // collected and the end marker emits the collected bytes; neither marker appears in the
    // packet.
    if(endMarker != null)
    {
      if(bStr.equals(startMarker))
      {
        buffer = "";
        bStr = null;
      }
      else if(bStr.equals(endMarker))
      {
        packet = buffer;
        buffer = "";
      }
      else
      {
        if(!textMode && buffer.length() > 0)
          buffer += ",";
        
        buffer += bStr;
        bStr = null;
      }
    }
    else if(packetSize > 1)
    {
      if(!textMode && buffer.length() > 0)
        buffer += ",";

      buffer += bStr;
      
      // Text mode holds one character a byte; the other modes one comma-separated token a byte.
      int bytes = textMode? buffer.length() : buffer.split(",").length;
      
      if(bytes < packetSize)
        bStr = null;
      else
      {
        packet = buffer;
        buffer = "";
      }
    }
    else
      packet = bStr;
    
    if(packet != null)
    {
      if(receiveCallback != null)
      {
        // The packet is Base64-encoded so the string literal stays well formed. atob() gives the
        // script a binary string: ISO-8859-1 keeps each text-mode character one byte.
        String b64Str = Base64.encodeToString(packet.getBytes(Charset.forName("ISO-8859-1")), Base64.NO_WRAP);
        packet = "atob(\\\"" + b64Str +"\\\")";
        
        event.OnEvent(receiveCallback + "(" + packet + ")");
      }      
    }
  }

  private long timeout = 0;
  
  private int packetSize = 0;
  private String endMarker = null;
  private String startMarker = null;  
  
  private String receiveCallback;  
    
  BluetoothConnection connection;
  
  /**
   * Milliseconds of silence after which a partial packet is dropped; 0 or less disables it.
   */
  @JavascriptInterface
  public final void setTimeout(long value)
  {
    timeout = value;
  }
  
  @JavascriptInterface
  public final void setDisconnectCallback(String value)
  {
    disconnectCallback = value;
  }
  
  /**
   * Starts bonding with the device at address through a reflective createBond call; the outcome
   * arrives later through BondReceiver, which calls the callback saved here. The receiver is
   * registered once per process, with the first context given.
   */
  public static void pairDevice(Context context, IEvent event, String address, String callback)
  {
    sharedEvent = event;
    pairedCallback = callback;
    
    if(adapter == null)
      adapter = BluetoothAdapter.getDefaultAdapter();
    BluetoothDevice device = adapter.getRemoteDevice(address);
    
    //Register for bluetooth bond response
    if(!receiverRegistered)
    {
      IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
      context.registerReceiver(bondReceiver, filter);
      receiverRegistered = true;
    }
    
    try
    {
    Method m = device.getClass().getMethod("createBond", (Class[]) null);
    m.invoke(device, (Object[]) null);
    }
    catch(Exception ex)
    {
      Log.e(logTag, "Failed to pair:", ex);
    }
  }
  
  
  private static boolean receiverRegistered = false;
  private static boolean discoveryReceiverRegistered = false;
  
  public static void startDiscovery(Context context, IEvent event, String filter, String callback, String finishedCallback)
  {
    Log.d(logTag, "Discovering...");
    
    //Save callbacks
    addressFilter = filter;
    sharedEvent = event;
    foundCallback = callback;
    discoveryDoneCallback = finishedCallback;
    
    if(adapter == null)
      adapter = BluetoothAdapter.getDefaultAdapter();
    
    // Registration happens once per process with the first context; later calls only replace the
    // static callbacks and filter.
    if(!discoveryReceiverRegistered)
    {
      //Register for bluetooth discovery results
      IntentFilter foundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
      context.registerReceiver(foundReceiver, foundFilter);
      IntentFilter discoveryFinishedFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
      context.registerReceiver(foundReceiver, discoveryFinishedFilter);
      discoveryReceiverRegistered = true;
    }
    
    //Start discovery
    if(adapter.isDiscovering())
      adapter.cancelDiscovery();
    adapter.startDiscovery();
  }

  private static final BroadcastReceiver foundReceiver = new FoundReceiver();
  
  /**
   * Gives ReadTask access to the private processByte().
   */
  static void processByteFromTask(BluetoothPlugin plugin, byte b)
  {
    plugin.processByte(b);
  }
  
  public static void unpairDevice(Context context, IEvent event, String address, String callback)
  {
    sharedEvent = event;
    unpairedCallback = callback;
    
    if(adapter == null)
      adapter = BluetoothAdapter.getDefaultAdapter();
    BluetoothDevice device = adapter.getRemoteDevice(address);
    
    //Register for bluetooth bond response
    if(!receiverRegistered)
    {
      IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
      context.registerReceiver(bondReceiver, filter);
      receiverRegistered = true;
    }
    
    try
    {
    Method m = device.getClass().getMethod("removeBond", (Class[]) null);
    m.invoke(device, (Object[]) null);
    }
    catch(Exception ex)
    {
      Log.e(logTag, "Failed to unpair:", ex);
    }    
  }
  
  /**
   * Volatile because the read thread appends to it while clearBuffer() may reset it from another
   * thread.
   */
  private volatile String buffer = "";
  
  public String disconnectCallback;
  
  /**
   * A key containing "size" sets packetSize. A key containing "end" sets the end marker, and
   * "start-end" makes value the start marker and value2 the end marker. Any other key clears all
   * framing. A parse error is reported through OnError; a failure partway can leave the end marker
   * set without the start marker.
   */
  @JavascriptInterface
  public final void configure(String key, String value, String value2)
  {
    try
    {
      key = key.toLowerCase(Locale.ENGLISH);
      if(key.indexOf("size") >= 0)
        packetSize = Integer.parseInt(value);
      else if(key.indexOf("end") >= 0)
      {
        // In int mode the marker is given as a decimal number and stored in processByte()'s form,
        // e.g. "13" becomes "0xd" and "256" wraps to "0x0"; text and hex markers are compared as
        // given.
        if(textMode || hexMode)
          endMarker = value;
        else
          endMarker = "0x" + Integer.toHexString(Integer.parseInt(value) & 0xFF);
        
        if(key.indexOf("start-end") >= 0)
        {
          if(textMode || hexMode)
            startMarker = value2;
          else
            startMarker = "0x" + Integer.toHexString(Integer.parseInt(value2) & 0xFF);
          
          //Swap end and start markers
          String temp = startMarker;
          startMarker = endMarker;
          endMarker = temp;
        }
      }
      else
      {
        packetSize = 0;
        endMarker = null;
        startMarker = null;
      }
    }
    catch(Exception ex)
    {
      event.OnError("Configure failed: " + ex.toString());
    }
  }
  
  private void setFormat(String format)
  {
    // "hex" anywhere in the format selects hex mode; otherwise "int" anywhere selects int mode
    // (both flags false); anything else is text. For example, "HexData" gives hex mode.
    format = format.toLowerCase(Locale.ENGLISH);
    
    textMode = false;
    hexMode = false;
    if(format.indexOf("hex") >= 0)
      hexMode = true;
    else if(format.indexOf("int") < 0)
      textMode = true;
  }

  public final void requestEnable(Activity activity)
  {
    BluetoothConnection.requestEnable(activity);
  }
  
  @JavascriptInterface
  public final void setObjectId(String value)
  {
    objectId = value;
  }

  public String objectId;
  
  @JavascriptInterface
  public final void setListening(boolean value) {
    // Each true call starts a new AcceptThread under the service name "BTS"; false cancels the
    // most recent one.
    if(value)
      connection.startServer("BTS", this);
    else
      connection.stopServer();
  }
   
  
  @JavascriptInterface
  public final boolean isEnabled() {
    try
    {
      return connection.isEnabled();
    }
    catch(Exception ex)
    {
      event.OnError("IsEnabled failed: " + ex.toString());
      return false;
    }
  }
  
  @JavascriptInterface
  public final boolean connectInBackground(String address, int channel)
  {
    // Returns at once; the result reaches the script only through connectCallback, or through
    // OnError if connect throws.
    ConnectTask task = new ConnectTask(this, address, channel);
    Thread thread = new Thread(task);
    thread.start();
    
    return true;
  }
  
  public String connectCallback;

  @JavascriptInterface
  public final void setConnectCallback(String callback)
  {
    connectCallback = callback;
  }

  @JavascriptInterface
  public final boolean isConnected()
  {
    return connection.isConnected();
  }

  @JavascriptInterface
  public final void disconnect() {
    try {
      Log.d(logTag, "Disconnecting bluetooth");
      // Clearing the flag lets ReadTask's loop end before its next read.
      reading = false;
      
      connection.closeSocket();
    }
    catch(Exception ex) {
      Log.e(logTag, "Disconnect failed!", ex);
    }
  }
  
  @JavascriptInterface
  public final void setReceiveCallback(String callback)
  {
    receiveCallback = callback;
  }
  
  @JavascriptInterface
  public final void clearBuffer()
  {
    buffer = "";
  }
  
  boolean reading = false;

  @JavascriptInterface
  public final void startReading()
  {
    // lastReceiveTime is reset so that the first byte is not timed against an earlier session.
    reading = true;
    lastReceiveTime = System.currentTimeMillis();
    
    Thread readThread = new Thread(new ReadTask(this));
    readThread.start();
  }  
  
  @JavascriptInterface
  public final boolean isPaired(String address)
  {
    try
    {
      return connection.isPaired(address);
    }
    catch(Exception ex)
    {
      event.OnError("IsPaired failed: " + ex.toString());
      return false;
    }
  }
  
  @JavascriptInterface
  public final void write(String val)
  {
    try {
      // Text is sent as the string's bytes in the platform default charset. Other modes take
      // comma-separated numbers, base 16 in hex mode and base 10 otherwise, each cast to its low 8
      // bits: "255", or "FF" in hex mode, sends 0xFF. One bad token aborts the whole write and
      // reports OnError.
      if(textMode)
      {
        connection.send(val.getBytes(), true);
      }
      else
      {
        String[] byteStr = val.split(",");
        byte[] vals = new byte[byteStr.length];
        for(int i = 0; i < byteStr.length; i++)
        {
          vals[i] = (byte) Integer.parseInt(byteStr[i], hexMode? 16 : 10);
        }
        
        connection.send(vals, true);
      }
    }
    catch (Exception ex) {
      Log.e(logTag, "Write failed!", ex);
      event.OnError("Write failed: " + ex.toString());
    }
  }
  

  /**
   * Static fields shared by every plugin instance and read by BondReceiver and FoundReceiver; each
   * pairing or discovery call overwrites them.
   */
  static IEvent sharedEvent;

  private static BluetoothAdapter adapter;
  static String foundCallback;
  static String discoveryDoneCallback;
  static String unpairedCallback;
  static String pairedCallback;
  static String addressFilter;

  //Listen for BT bond events to support pairing
  private static final BroadcastReceiver bondReceiver = new BondReceiver();

    static String logTag = "Nxt";
}
