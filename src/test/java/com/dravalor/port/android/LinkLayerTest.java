package com.dravalor.port.android;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.usb.UsbManager;

import com.dravalor.jpos.request.BlockingReadStatus;
import com.dravalor.jpos.request.RequestQueue;
import com.dravalor.request.android.RequestHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import standin.PrinterLinks;
import standin.PrinterStandIn;

import static com.dravalor.Idle.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class LinkLayerTest
{
	private static final byte[] STATUS_REQUEST = { 0x1b, 'f' };

	private final PrinterStandIn printer = new PrinterStandIn();
	private Thread handler;

	@After
	public void tearDown() throws Exception
	{
		// handler stays null in tests that never start one.
		if(handler != null)
			handler.interrupt();
		WiFiPort.getInstance().disconnect();
		BluetoothPort.getInstance().disconnect();
		printer.close();
	}

	private void startHandler()
	{
		// The handler runs on its own thread so the test thread can block in readData.
		handler = new Thread(new RequestHandler());
		handler.start();
	}

	/** Queues three requests, the status request last, and reads its reply. */
	private void sendInOrderAndReadReply() throws Exception
	{
		RequestQueue queue = RequestQueue.getInstance();
		byte[] data = { 'a', 'b' };

		// Changing data[1] after queueing while 'b' still arrives shows the queue kept the bytes
		// as they were when this call was made.
		queue.addRequest(data, true);
		data[1] = 'X';
		queue.addRequest(new byte[] { 'c' });
		queue.addRequest(STATUS_REQUEST);

		byte[] reply = new byte[8];
		// Returns the count of bytes read, here one status byte of 0, within 3000 ms.
		assertEquals(1, new BlockingReadStatus(3000).readData(reply));
		assertEquals(0, reply[0]);
		// The three requests reached the printer back to back in queue order.
		assertArrayEquals(new byte[] { 'a', 'b', 'c', 0x1b, 'f' }, printer.received());
	}

	@Test
	public void wifiSendsInOrderAndReadsTheReply() throws Exception
	{
		printer.listen(9100);
		WiFiPort.getInstance().connect("127.0.0.1");
		startHandler();

		sendInOrderAndReadReply();
	}

	@Test
	public void bluetoothSendsInOrderAndReadsTheReply() throws Exception
	{
		PrinterLinks.attachBluetooth(printer);
		BluetoothPort port = BluetoothPort.getInstance();
		port.connect("00:11:22:33:44:55");
		assertTrue(port.isConnected());
		startHandler();

		sendInOrderAndReadReply();

		// A later connection gets a fresh socket; the first handler leaves its bytes alone.
		port.disconnect();
		port.connect("00:11:22:33:44:55");
		startHandler();
		// A reply on the new socket shows the second handler carries this request.
		RequestQueue.getInstance().addRequest(STATUS_REQUEST);
		assertEquals(1, new BlockingReadStatus(3000).readData(new byte[8]));
	}

	@Test
	public void usbSendsInOrderAndReadsTheReply() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		PrinterLinks.attachUsb(context, printer, false);
		USBPort port = new USBPort((UsbManager) context.getSystemService(Context.USB_SERVICE), context);

		// The attached device has the vendor-specific class, so asking for the POS printer returns
		// null.
		assertNull(port.connect_device(USBPort.POS));
		DeviceConnection connection = port.connect_device(USBPort.MOBILE);

		connection.getQueue().addRequest(new byte[] { 'a', 'b' });
		connection.getQueue().addRequest(STATUS_REQUEST);
		byte[] reply = new byte[8];
		connection.setDevTimeout(3000);
		assertEquals(1, connection.readData(reply));
		connection.close();
		// These bytes went through the connection's own queue, not the shared one.
		assertArrayEquals(new byte[] { 'a', 'b', 0x1b, 'f' }, printer.received());
	}

	@Test
	public void readWithNoReplyEndsAtItsTimeout() throws Exception
	{
		printer.status = PrinterStandIn.Status.SILENT;
		printer.listen(9100);
		WiFiPort.getInstance().connect("127.0.0.1");
		startHandler();
		RequestQueue.getInstance().addRequest(STATUS_REQUEST);

		long start = System.currentTimeMillis();
		// -1 marks a timed-out read; finishing under 2000 ms shows the 300 ms limit ended it.
		assertEquals(-1, new BlockingReadStatus(300).readData(new byte[8]));
		assertTrue(System.currentTimeMillis() - start < 2000);

		// A second connection to the same listener, with its own queue and a 300 ms timeout, times
		// out the same way.
		WiFiPortConnection connection = new WiFiPortConnection("127.0.0.1");
		connection.setDevTimeout(300);
		connection.getQueue().addRequest(STATUS_REQUEST);
		assertEquals(-1, connection.readData(new byte[8]));
		connection.close();
	}

	@Test
	public void connectToAClosedPortFails() throws Exception
	{
		try
		{
			WiFiPort.getInstance().connect("127.0.0.2");
			fail();
		}
		catch (IOException expected)
		{
			assertFalse(WiFiPort.getInstance().isConnected());
		}

		try
		{
			BluetoothPort.getInstance().connect("not an address");
			fail();
		}
		catch (IOException expected)
		{
			assertFalse(BluetoothPort.getInstance().isConnected());
		}
	}

	@Test
	public void macFilterPassesOrdinaryAddressesOnly()
	{
		BluetoothPort port = BluetoothPort.getInstance();
		// With the filter on, only the colon-separated form passes; with it off, the dash form
		// passes too, and null fails either way.
		port.SetMacFilter(true);
		assertTrue(port.isValidAddress("00:11:22:AA:BB:CC"));
		assertFalse(port.isValidAddress("00-11-22-AA-BB-CC"));
		port.SetMacFilter(false);
		assertTrue(port.isValidAddress("00-11-22-AA-BB-CC"));
		assertFalse(port.isValidAddress(null));
	}
}
