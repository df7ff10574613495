package com.dravalor.port.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.dravalor.jpos.request.RequestQueue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The Bluetooth link: an RFCOMM socket with the serial port profile. A RequestHandler sends the
 * shared RequestQueue over it.
 */
public class BluetoothPort
{
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private static BluetoothPort instance;

	private BluetoothSocket socket;
	private InputStream in;
	private OutputStream out;
	private long connectTime;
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

		return !macFilter || BluetoothAdapter.checkBluetoothAddress(address);
	}

	public void connect(String address) throws IOException
	{
		if(!BluetoothAdapter.checkBluetoothAddress(address))
			throw new IOException("Invalid Bluetooth address: " + address);

		connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
	}

	/**
	 * Requests left from an earlier connection are dropped.
	 */
	public synchronized void connect(BluetoothDevice device) throws IOException
	{
		BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

		BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);

		try
		{
			s.connect();
		}
		catch (IOException e)
		{
			s.close();
			throw e;
		}

		RequestQueue.getInstance().clear();
		socket = s;
		in = s.getInputStream();
		out = s.getOutputStream();
		connectTime = System.nanoTime();
	}

	/**
	 * Waits until the shared queue has been sent, or the write timeout passes, then closes.
	 */
	public void disconnect() throws IOException, InterruptedException
	{
		BluetoothSocket s = socket;

		if(s == null)
			return;

		RequestQueue.getInstance().awaitEmpty(WiFiPort.SEND_TIMEOUT);

		synchronized (this)
		{
			socket = null;
			in = null;
			out = null;
			connectTime = 0;
		}

		s.close();
	}

	public boolean isConnected()
	{
		BluetoothSocket s = socket;

		return s != null && s.isConnected();
	}

	/** When the current connection was made (System.nanoTime), 0 when disconnected. */
	public long getConnectTime()
	{
		return isConnected() ? connectTime : 0;
	}

	/** The current connection's stream, or null when disconnected. */
	public InputStream getInputStream()
	{
		return in;
	}

	/** The current connection's stream, or null when disconnected. */
	public OutputStream getOutputStream()
	{
		return out;
	}
}
