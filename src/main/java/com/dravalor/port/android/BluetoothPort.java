/*
 * Opens and tracks the app-wide Bluetooth printer link. A single lazily created instance connects
 * to a device, given by address or as an object, over an RFCOMM socket. It then hands the socket
 * and its streams to StreamPort.opened, which clears the shared request queue and records the
 * connect time. isConnected reads that stored socket back. The MAC filter affects only
 * isValidAddress; connect always checks the address format itself.
 */
package com.dravalor.port.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * The Bluetooth link: an RFCOMM socket with the serial port profile.
 */
public class BluetoothPort extends StreamPort
{
	/**
	 * The well-known serial port profile UUID; the socket connects to the device's service record
	 * with this ID.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private static BluetoothPort instance;

	private boolean macFilter;

	public static synchronized BluetoothPort getInstance()
	{
		if(instance == null)
			instance = new BluetoothPort();

		return instance;
	}

	/**
	 * With the filter on, only well-formed MAC addresses (00:11:22:AA:BB:CC) pass.
	 */
	public void SetMacFilter(boolean filter)
	{
		macFilter = filter;
	}

	public boolean isValidAddress(String address)
	{
		if(address == null)
			return false;

		// With the filter off, any non-null string passes, so "00:11:22" is accepted here even
		// though connect would throw for it.
		return !macFilter || BluetoothAdapter.checkBluetoothAddress(address);
	}

	public void connect(String address) throws IOException
	{
		if(!BluetoothAdapter.checkBluetoothAddress(address))
			throw new IOException("Invalid Bluetooth address: " + address);

		connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
	}

	public void connect(BluetoothDevice device) throws IOException
	{
		// Discovery is cancelled first because a running scan slows or breaks RFCOMM connects.
		BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

		BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);

		try
		{
			s.connect();
		}
		catch (IOException e)
		{
			// The failed socket is closed before rethrowing so it is not left open, and opened is
			// never reached.
			s.close();
			throw e;
		}

		opened(s, s.getInputStream(), s.getOutputStream());
	}

	public boolean isConnected()
	{
		BluetoothSocket s = (BluetoothSocket) connection();

		return s != null && s.isConnected();
	}
}
