/*
 * Moves bytes to and from a claimed USB printer interface. The constructor keeps the open
 * connection and its bulk endpoints, then starts the inherited sender thread, which calls send for
 * each queued request. Callers read replies with readData. closeDevice releases the interface
 * before closing the connection.
 */
package com.dravalor.port.android;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

/**
 * A DeviceConnection over a USB printer's bulk endpoints.
 */
public class USBPortConnection extends DeviceConnection
{
	/** Bytes in one bulk transfer. */
	private static final int TRANSFER_MAX = 16384;

	private final UsbDeviceConnection connection;
	private final UsbInterface usbInterface;
	private final UsbEndpoint out;
	private final UsbEndpoint in;

	USBPortConnection(UsbDeviceConnection connection, UsbInterface usbInterface, UsbEndpoint out, UsbEndpoint in)
	{
		this.connection = connection;
		this.usbInterface = usbInterface;
		this.out = out;
		this.in = in;
		startSending();
	}

	public int readData(byte[] buffer)
	{
		int count = connection.bulkTransfer(in, buffer, buffer.length, devTimeout);

		// Zero bytes and a failed transfer both become -1, so a caller sees an empty read the same
		// as a timeout.
		return count > 0 ? count : -1;
	}

	protected void send(byte[] request) throws IOException
	{
		// Requests go out in chunks of at most TRANSFER_MAX bytes: a 40000-byte request is sent as
		// 16384, 16384 and 7232 bytes, and the first failed chunk aborts the rest with an
		// IOException.
		for(int offset=0; offset<request.length; offset+=TRANSFER_MAX)
		{
			int length = Math.min(TRANSFER_MAX, request.length - offset);

			if(connection.bulkTransfer(out, request, offset, length, devTimeout) < 0)
				throw new IOException("USB bulk transfer failed");
		}
	}

	protected void closeDevice()
	{
		connection.releaseInterface(usbInterface);
		connection.close();
	}
}
