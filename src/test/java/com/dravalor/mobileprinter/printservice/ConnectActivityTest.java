package com.dravalor.mobileprinter.printservice;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dravalor.mobileprinter.printservice2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Collections;

import com.dravalor.port.android.BluetoothPort;
import com.dravalor.port.android.WiFiPort;

import standin.PrinterLinks;
import standin.PrinterStandIn;

import static com.dravalor.Idle.once;
import static com.dravalor.Idle.until;
import static com.dravalor.mobileprinter.printservice.MenuActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest
{
	private static final String MAC = "00:11:22:33:44:55";

	private final PrinterStandIn printer = new PrinterStandIn();
	private final PrinterStandIn second = new PrinterStandIn();

	@After
	public void tearDown() throws Exception
	{
		BluetoothPort.getInstance().disconnect();
		WiFiPort.getInstance().disconnect();
		GlobalArea.getInstance().setConStatus(false);
		printer.close();
		second.close();
	}

	private static BluetoothDevice printerDevice(String address)
	{
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.IMAGING));
		return device;
	}

	private static String message(AlertDialog dialog)
	{
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void bothTabsOpenAndTheTabBarLocksWhileConnected() throws Exception
	{
		ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
		assertTrue(connect.getCurrentActivity() instanceof BluetoothConnectMenu);
		connect.getTabHost().setCurrentTab(1);
		WiFiConnectMenu wifi = (WiFiConnectMenu) connect.getCurrentActivity();

		printer.listen(9100);
		((EditText) wifi.findViewById(R.id.edit_connection_wifi_address)).setText("127.0.0.1");
		tap(wifi.findViewById(R.id.linear_connection_wifi_connect));
		until(() -> GlobalArea.getInstance().getConStatus(), 10000);
		assertFalse(connect.getTabHost().getTabWidget().isEnabled());

		tap(wifi.findViewById(R.id.linear_connection_wifi_connect));
		assertTrue(connect.getTabHost().getTabWidget().isEnabled());
	}

	@Test
	public void bluetoothListsSearchesConnectsAndPrintsTheTestPage() throws Exception
	{
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printerDevice(MAC)));
		PrinterLinks.attachBluetooth(printer);
		ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
		BluetoothConnectMenu bluetooth = (BluetoothConnectMenu) connect.getCurrentActivity();
		ListView list = bluetooth.findViewById(R.id.list_connection_device);
		assertEquals(1, list.getAdapter().getCount());

		// A search starts a new list of the printers it finds.
		tap(bluetooth.findViewById(R.id.linear_connection_search));
		once();
		assertEquals(0, list.getAdapter().getCount());
		bluetooth.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, printerDevice("00:11:22:33:44:66")));
		once();
		assertEquals(1, list.getAdapter().getCount());
		bluetooth.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		until(() -> !ShadowAlertDialog.getLatestDialog().isShowing(), 10000);

		EditText address = bluetooth.findViewById(R.id.edit_connection_address);
		address.setText("");
		tap(bluetooth.findViewById(R.id.linear_connection_connect));
		assertEquals(bluetooth.getString(R.string.string_error_null), message(ShadowAlertDialog.getLatestAlertDialog()));
		address.setText("00:11:22");
		tap(bluetooth.findViewById(R.id.linear_connection_connect));
		assertEquals(bluetooth.getString(R.string.string_error_null), message(ShadowAlertDialog.getLatestAlertDialog()));

		address.setText(MAC);
		tap(bluetooth.findViewById(R.id.linear_connection_connect));
		until(() -> GlobalArea.getInstance().getConStatus(), 10000);
		tap(bluetooth.findViewById(R.id.linear_connection_print));
		until(() -> printer.text().contains("ACME LABS QR Code"), 10000);
		assertTrue(printer.text().startsWith("Address : " + MAC + "\n"));
		until(() -> printer.cuts() == 1, 10000);
		String text = printer.text();
		assertTrue(text.contains("\u001dkE\n1234567890"));
		assertTrue(text.contains("\u001dkI\n{ACODE 128"));
		assertTrue(text.contains("\u001d(k\u0014\u00001P0ACME LABS QR Code"));
		assertTrue(text.endsWith("\u001dV\u0001"));

		// The printer drops the link: the tab no longer shows it connected.
		bluetooth.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, printerDevice(MAC)));
		once();
		assertFalse(GlobalArea.getInstance().getConStatus());
		assertTrue(connect.getTabHost().getTabWidget().isEnabled());
	}

	@Test
	public void cpclAndZplTestPrintsOverWifi() throws Exception
	{
		printer.listen(9100);
		File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "temp");
		dir.mkdirs();
		String[][] expected = {
				{ "! 0 200 200 406 1\r\nPAGE-WIDTH 384\r\nJOURNAL\r\n", "B QR 0 250 M 1 U 4\r\nLA,http://www.printer.example\r\nENDQR\r\n", "PRINT\r\n" },
				{ "^XA^POI^MNN^PW384^LL480\r\n", "^FO320,290^BQN,2,5,L^FDQA,1234567890_QRcode^FS\r\n", "^PQ1^XZ\r\n" } };

		for(int emulation=1; emulation<=2; emulation++)
		{
			Files.write(new File(dir, "ConfigEmulation").toPath(), String.valueOf(emulation).getBytes());
			ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
			connect.getTabHost().setCurrentTab(1);
			WiFiConnectMenu wifi = (WiFiConnectMenu) connect.getCurrentActivity();
			((EditText) wifi.findViewById(R.id.edit_connection_wifi_address)).setText("127.0.0.1");
			tap(wifi.findViewById(R.id.linear_connection_wifi_connect));
			until(() -> GlobalArea.getInstance().getConStatus(), 10000);

			String[] parts = expected[emulation - 1];
			tap(wifi.findViewById(R.id.linear_connection_wifi_print));
			until(() -> printer.text().endsWith(parts[2]), 10000);
			assertTrue(printer.text().contains(parts[0]));
			assertTrue(printer.text().contains(parts[1]));
			tap(wifi.findViewById(R.id.linear_connection_wifi_connect));
		}
	}

	@Test
	public void wifiConnectsPrintsKeepsHistoryAndDeletesIt() throws Exception
	{
		printer.listen(9100);
		ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
		connect.getTabHost().setCurrentTab(1);
		WiFiConnectMenu wifi = (WiFiConnectMenu) connect.getCurrentActivity();

		((EditText) wifi.findViewById(R.id.edit_connection_wifi_address)).setText("127.0.0.3");
		tap(wifi.findViewById(R.id.linear_connection_wifi_connect));
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		assertEquals(wifi.getString(R.string.dev_check_msg), message(ShadowAlertDialog.getLatestAlertDialog()));

		((EditText) wifi.findViewById(R.id.edit_connection_wifi_address)).setText("127.0.0.1");
		tap(wifi.findViewById(R.id.linear_connection_wifi_connect));
		until(() -> GlobalArea.getInstance().getConStatus(), 10000);
		tap(wifi.findViewById(R.id.linear_connection_wifi_print));
		until(() -> printer.text().contains("ACME QR Code"), 10000);
		tap(wifi.findViewById(R.id.linear_connection_wifi_connect));

		File history = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "temp/WFPrinter");
		assertEquals("127.0.0.1\n", new String(Files.readAllBytes(history.toPath())));

		// The newest address stays on top and fills the box, however often the tab is opened.
		second.listen(InetAddress.getByName("127.0.0.2"), 9100);
		((EditText) wifi.findViewById(R.id.edit_connection_wifi_address)).setText("127.0.0.2");
		tap(wifi.findViewById(R.id.linear_connection_wifi_connect));
		until(() -> GlobalArea.getInstance().getConStatus(), 10000);
		tap(wifi.findViewById(R.id.linear_connection_wifi_connect));
		assertEquals("127.0.0.2\n127.0.0.1\n", new String(Files.readAllBytes(history.toPath())));

		WiFiConnectMenu reopened = null;
		ListView list = null;
		for(int open=0; open<2; open++)
		{
			ConnectActivity again = Robolectric.buildActivity(ConnectActivity.class).setup().get();
			again.getTabHost().setCurrentTab(1);
			reopened = (WiFiConnectMenu) again.getCurrentActivity();
			list = reopened.findViewById(R.id.list_connection_wifi_device);
			assertEquals("127.0.0.2", list.getAdapter().getItem(0));
			assertEquals("127.0.0.1", list.getAdapter().getItem(1));
			assertEquals("127.0.0.2", ((EditText) reopened.findViewById(R.id.edit_connection_wifi_address)).getText().toString());
		}

		// A list item connects to the address it shows.
		list.getOnItemClickListener().onItemClick(list, null, 1, 1);
		until(() -> GlobalArea.getInstance().getConStatus(), 10000);
		assertEquals("127.0.0.1", ((EditText) reopened.findViewById(R.id.edit_connection_wifi_address)).getText().toString());
		tap(reopened.findViewById(R.id.linear_connection_wifi_connect));

		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		once();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("127.0.0.1\n", new String(Files.readAllBytes(history.toPath())));
	}
}
