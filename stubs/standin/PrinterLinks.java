package standin;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Puts the stand-in printer on the far end of Robolectric's Bluetooth sockets and USB devices.
 */
public class PrinterLinks
{
	/**
	 * Serves the socket's streams on a thread of their own (Robolectric's pipes hold 1 KiB).
	 */
	static void attach(BluetoothSocket socket, PrinterStandIn printer)
	{
		InputStream fromApp = shadowOf(socket).getOutputStreamSink();
		OutputStream toApp = shadowOf(socket).getInputStreamFeeder();
		Thread pump = new Thread(() -> printer.serve(fromApp, toApp), "PrinterStandIn Bluetooth");

		pump.setDaemon(true);
		pump.start();
	}

	/**
	 * Attaches a USB printer with permission granted: interface class 7 (printer) for the POS
	 * printer, 255 (vendor-specific) for the mobile one, each with a bulk OUT and IN endpoint.
	 */
	public static UsbDevice attachUsb(Context context, PrinterStandIn printer, boolean pos)
	{
		UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbEndpoint in = new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		int interfaceClass = pos ? UsbConstants.USB_CLASS_PRINTER : UsbConstants.USB_CLASS_VENDOR_SPEC;
		UsbInterface usbInterface = new UsbInterface(0, 0, "printer", interfaceClass, 1, 2);
		usbInterface.setEndpoints(new UsbEndpoint[] { out, in });

		UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 50);
		configuration.setInterfaces(new UsbInterface[] { usbInterface });

		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/00" + (pos ? 2 : 3), 0x1234, pos ? 1 : 2, 0, 0, 0,
				"Stand-in", "Printer", "1.0", new UsbConfiguration[] { configuration }, "0001",
				false, false, false, false, false).build(new IUsbSerialReader.Stub()
				{
					public String getSerial(String packageName)
					{
						return "0001";
					}
				});

		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		shadowOf(manager).addOrUpdateUsbDevice(device, true);
		ShadowUsbConnectionServed.printer = printer;

		return device;
	}

	/** For a Bluetooth address: the printer answers on every socket made from now on. */
	public static void attachBluetooth(PrinterStandIn printer)
	{
		ShadowBluetoothDeviceFreshSocket.printer = printer;
	}
}
