/*
 * Exercises the Bluetooth plugin end to end under Robolectric. start() builds the app in a chosen
 * data format, adds one bonded remote device and sets the script callbacks. Each test then
 * connects or listens, feeds bytes through the shadow socket and reads the events that reach the
 * WebView. Incoming data reaches the script as atob() of the packet's Base64, so expectPacket()
 * compares packets as plain text. Reflection reaches the plugin's listening thread and server
 * socket.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.smartphoneremote.ioioscript.Host;
import com.smartphoneremote.ioioscript.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Base64;
import java.util.Collections;

/**
 * The Bluetooth jobs as a script runs them, through the "bt" and "app" objects that MainActivity
 * gives it, against Robolectric's radio and remote devices.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPluginTest {
  private static final String ADDRESS = "00:11:22:33:44:55";
  // The device's name and address as the connect, disconnect and bond events carry them.
  private static final String ROBOT = "decodeURIComponent(escape(atob(\"Um9ib3Q=\"))),\"" + ADDRESS + "\"";

  private Host host;
  private BluetoothPlugin bt;
  private BluetoothDevice robot;

  private void start(String format)
  {
    host = new Host(format);
    bt = (BluetoothPlugin) host.script("bt");
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    robot = adapter.getRemoteDevice(ADDRESS);
    shadowOf(robot).setName("Robot");
    // The device is marked bonded and placed in the adapter's bonded set; the lookups below find
    // it by the name robot, while Nobody fails.
    shadowOf(robot).setBondState(BluetoothDevice.BOND_BONDED);
    shadowOf(adapter).setBondedDevices(Collections.singleton(robot));
    bt.setConnectCallback("onConnect");
    bt.setReceiveCallback("onData");
    bt.setDisconnectCallback("onGone");
  }

  // Stops the reading threads, so that a broken job fails its own test and leaves the next alone.
  @After
  public void stopReading()
  {
    if(bt != null)
      bt.disconnect();
  }

  private ShadowBluetoothSocket connect(String address, int channel) throws Exception
  {
    bt.connectInBackground(address, channel);
    // Waits for the outgoing connect to report true before returning the socket's shadow, so
    // feeding and reading happen on a live connection.
    assertEquals("onConnect(true,_map[\"bt\"])", host.next());
    return shadowOf(bt.connection.socket);
  }

  private void expectPacket(String packet) throws Exception
  {
    // No object id appears here: data events carry only the packet, as atob() of its Base64 text.
    assertEquals("onData(atob(\"" + Base64.getEncoder().encodeToString(packet.getBytes()) + "\"))", host.next());
  }

  private static void feed(ShadowBluetoothSocket remote, int... bytes) throws Exception
  {
    for(int b : bytes)
      remote.getInputStreamFeeder().write(b);
    remote.getInputStreamFeeder().flush();
  }

  private static byte[] sent(ShadowBluetoothSocket remote, int count) throws Exception
  {
    byte[] data = new byte[count];
    InputStream in = remote.getOutputStreamSink();
    for(int i = 0; i < count; i++)
      data[i] = (byte) in.read();
    return data;
  }

  @Test
  public void connectReceiveAndDrop() throws Exception
  {
    start(null);
    assertFalse(bt.isConnected());

    ShadowBluetoothSocket remote = connect(ADDRESS, 0);
    assertTrue(bt.isConnected());
    // With no framing set, each received byte arrives as its own packet.
    feed(remote, 'h', 'i');
    expectPacket("h");
    expectPacket("i");

    // Closing the remote's stream ends the read, and the drop event carries the device's name and
    // address.
    remote.getInputStreamFeeder().close();
    assertEquals("onGone(" + ROBOT + ",_map[\"bt\"])", host.next());
    assertFalse(bt.isConnected());

    // Reconnecting by the lower-case name on channel 3 shows that names match regardless of case
    // and that a dropped link can be replaced.
    remote = connect("robot", 3);
    feed(remote, 'x');
    expectPacket("x");
  }

  @Test
  public void connectToUnknownNameFails() throws Exception
  {
    start(null);
    bt.connectInBackground("Nobody", 0);
    assertEquals("onConnect(false,_map[\"bt\"])", host.next());
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Connect failed: "));
  }

  @Test
  public void textFramingAndWrite() throws Exception
  {
    start("text");
    ShadowBluetoothSocket remote = connect(ADDRESS, 0);

    bt.write("hi");
    assertArrayEquals("hi".getBytes(), sent(remote, 2));
    // A byte above 0x7F reaches the script as that one byte.
    feed(remote, 0xE9);
    assertEquals("onData(atob(\"6Q==\"))", host.next());

    // With size 3, bytes are cut into packets of exactly three, so six bytes give two.
    bt.configure("size", "3", null);
    feed(remote, 'a', 'b', 'c', 'd', 'e', 'f');
    expectPacket("abc");
    expectPacket("def");

    // The mode name is matched regardless of case, and the end byte is left out of the packet.
    bt.configure("End", "\n", null);
    feed(remote, 'o', 'k', '\n');
    expectPacket("ok");

    // Bytes before the start mark are thrown away, and both marks are left out of the packet.
    bt.configure("start-end", "<", ">");
    feed(remote, 'x', '<', 'a', 'b', '>');
    expectPacket("ab");

    bt.configure("none", null, null);
    bt.configure("size", "2", null);
    // With a 100 ms timeout, a lone byte left for 300 ms is dropped, so the next two bytes form a
    // fresh packet.
    bt.setTimeout(100);
    feed(remote, 'a');
    Thread.sleep(300);
    feed(remote, 'b', 'c');
    expectPacket("bc");

    // Timeout 0 keeps the lone byte; only clearBuffer() removes it, which is why the packet is
    // again bc.
    bt.setTimeout(0);
    feed(remote, 'a');
    Thread.sleep(300);
    bt.clearBuffer();
    feed(remote, 'b', 'c');
    expectPacket("bc");
  }

  @Test
  public void hexTokensFrameAndWrite() throws Exception
  {
    start("hex");
    ShadowBluetoothSocket remote = connect(ADDRESS, 0);

    bt.configure("size", "4", null);
    feed(remote, 0x01, 0x02, 0x03, 0x04);
    // In hex format, bytes are written in upper case without leading zeros and joined by commas.
    expectPacket("1,2,3,4");
    feed(remote, 0x0A, 0xFF, 0x10, 0x00);
    expectPacket("A,FF,10,0");

    // Writing accepts lower case and leading zeros, one byte per comma-separated token.
    bt.write("0A,ff");
    assertArrayEquals(new byte[] { 0x0A, (byte) 0xFF }, sent(remote, 2));
  }

  @Test
  public void intTokensFrameAndWrite() throws Exception
  {
    start("int");
    ShadowBluetoothSocket remote = connect(ADDRESS, 0);

    bt.configure("size", "2", null);
    feed(remote, 0x0A, 0xFF, 0x01, 0x02);
    // In int format, bytes reach the script as lower-case hex with a 0x prefix.
    expectPacket("0xa,0xff");
    expectPacket("0x1,0x2");

    // Here the end mark is given as a decimal byte value: 13 is the byte 0x0D fed next.
    bt.configure("end", "13", null);
    feed(remote, 0x07, 0x0D);
    expectPacket("0x7");

    // The check reads only the first two bytes, so it also shows that the token x keeps
    // write("1,x") from sending anything.
    bt.write("1,x");
    bt.write("10,255");
    assertArrayEquals(new byte[] { 10, (byte) 0xFF }, sent(remote, 2));
  }

  /**
   * Polls for up to five seconds until the listening thread holds a server socket other than
   * previous, so after a drop it waits for the freshly opened one.
   */
  private BluetoothServerSocket serverSocket(BluetoothServerSocket previous) throws Exception
  {
    Field thread = BluetoothConnection.class.getDeclaredField("acceptThread");
    thread.setAccessible(true);
    Field socket = AcceptThread.class.getDeclaredField("serverSocket");
    socket.setAccessible(true);
    for(long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10))
    {
      BluetoothServerSocket server = (BluetoothServerSocket) socket.get(thread.get(bt.connection));
      if(server != null && server != previous)
        return server;
    }
    throw new AssertionError("not listening");
  }

  @Test
  public void listenAcceptsReadsAndStops() throws Exception
  {
    start(null);
    bt.setListening(true);
    BluetoothServerSocket server = serverSocket(null);
    ShadowBluetoothSocket remote = shadowOf(shadowOf(server).deviceConnected(robot));
    // An accepted connection reports the device's name and address, where an outgoing one reports
    // true.
    assertEquals("onConnect(" + ROBOT + ",_map[\"bt\"])", host.next());
    feed(remote, 'a');
    expectPacket("a");

    remote.getInputStreamFeeder().close();
    assertEquals("onGone(" + ROBOT + ",_map[\"bt\"])", host.next());

    // After a drop the plugin listens again on a new server socket; waiting for that socket makes
    // sure setListening(false) reaches the current thread.
    server = serverSocket(server);
    bt.setListening(false);
    Thread acceptThread = (Thread) field(bt.connection, "acceptThread");
    // Robolectric's accept() only wakes for a connection; a stopped thread then ends.
    shadowOf(server).deviceConnected(robot);
    acceptThread.join(5000);
    assertFalse(acceptThread.isAlive());
  }

  @Test
  public void listenReadsWithoutConnectCallback() throws Exception
  {
    start(null);
    bt.setConnectCallback(null);
    bt.setListening(true);
    ShadowBluetoothSocket remote = shadowOf(shadowOf(serverSocket(null)).deviceConnected(robot));
    feed(remote, 'a');
    expectPacket("a");
  }

  @Test
  public void stateQueriesAndEnableRequest()
  {
    start(null);
    MainActivity app = (MainActivity) host.script("app");
    assertTrue(bt.isEnabled());
    // isPaired() accepts a bonded device's name in any case, or its address in lower case.
    assertTrue(bt.isPaired("robot"));
    assertTrue(bt.isPaired(ADDRESS.toLowerCase()));
    assertFalse(bt.isPaired("AA:BB:CC:DD:EE:FF"));

    app.requestEnable();
    Intent request = shadowOf(app).getNextStartedActivityForResult().intent;
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
  }

  // The bond and discovery receivers are registered once per process: each has one test.
  private Intent bond(int previous, int state)
  {
    return new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, robot)
        .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
  }

  @Test
  public void pairAndUnpairReportBondChanges() throws Exception
  {
    start(null);
    MainActivity app = (MainActivity) host.script("app");

    app.pairDevice(ADDRESS, "onPaired");
    app.sendBroadcast(bond(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED));
    // Pair events have no object id, so no map entry follows the name and address.
    assertEquals("onPaired(" + ROBOT + ")", host.next());

    app.unpairDevice(ADDRESS, "onUnpaired");
    app.sendBroadcast(bond(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_NONE));
    assertEquals("onUnpaired(" + ROBOT + ")", host.next());

    // A bonding attempt that falls back to none reports neither pairing nor unpairing.
    app.sendBroadcast(bond(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE));
    host.none();
  }

  @Test
  public void discoveryReportsFilteredDevicesAndTheEnd() throws Exception
  {
    start(null);
    MainActivity app = (MainActivity) host.script("app");
    app.discoverDevices("00:11", "onFound", "onDone");
    assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

    BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF");
    app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
    // A device whose address doesn't match the filter 00:11 gives no event.
    host.none();
    app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, robot));
    assertEquals("onFound(" + ROBOT + ",true)", host.next());

    app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    assertEquals("onDone()", host.next());
  }

  private static Object field(Object owner, String name) throws Exception
  {
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }
}
