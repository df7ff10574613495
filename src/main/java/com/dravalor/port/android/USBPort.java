package com.dravalor.port.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * Finds an attached USB printer and opens its bulk endpoints.
 */
public class USBPort
{
	private static final String ACTION_USB_PERMISSION = "com.dravalor.port.android.USB_PERMISSION";

	/** connect_device type of a POS printer: an interface of the USB printer class. */
	public static final int POS = 0;
	/** connect_device type of a mobile printer: a vendor-specific or CDC data interface. */
	public static final int MOBILE = 2;

	private final UsbManager usbManager;
	private final Context context;

	public USBPort(UsbManager usbManager, Context context)
	{
		this.usbManager = usbManager;
		this.context = context;
	}

	/**
	 * Returns a connection to the first attached device of the given type whose interface has a
	 * bulk OUT and a bulk IN endpoint, or null when there is none or it cannot be opened yet. A
	 * device the app may not use yet gets a permission request.
	 */
	public USBPortConnection connect_device(int type)
	{
		for(UsbDevice device : usbManager.getDeviceList().values())
		{
			for(int i=0; i<device.getInterfaceCount(); i++)
			{
				UsbInterface usbInterface = device.getInterface(i);

				if(!isType(usbInterface.getInterfaceClass(), type))
					continue;

				UsbEndpoint out = null, in = null;

				for(int e=0; e<usbInterface.getEndpointCount(); e++)
				{
					UsbEndpoint endpoint = usbInterface.getEndpoint(e);

					if(endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
						continue;

					if(endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
						out = endpoint;
					else
						in = endpoint;
				}

				if(out == null || in == null)
					continue;

				if(!usbManager.hasPermission(device))
				{
					usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0,
							new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE));
					return null;
				}

				UsbDeviceConnection connection = usbManager.openDevice(device);

				if(connection == null)
					return null;

				if(!connection.claimInterface(usbInterface, true))
				{
					connection.close();
					return null;
				}

				return new USBPortConnection(connection, usbInterface, out, in);
			}
		}

		return null;
	}

	private static boolean isType(int interfaceClass, int type)
	{
		if(type == POS)
			return interfaceClass == UsbConstants.USB_CLASS_PRINTER;

		return interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC || interfaceClass == UsbConstants.USB_CLASS_CDC_DATA;
	}
}
