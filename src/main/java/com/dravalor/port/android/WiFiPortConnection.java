/*
 * Gives a DeviceConnection its own TCP socket to a printer's port 9100. The socket connects in the
 * constructor before the sender thread starts, so each queued request is written straight to the
 * socket's output stream.
 */
package com.dravalor.port.android;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * A DeviceConnection over one TCP connection to a printer's raw printing port.
 */
public class WiFiPortConnection extends DeviceConnection
{
	private final Socket socket;
	private final InputStream in;

	public WiFiPortConnection(String address) throws IOException
	{
		socket = new Socket();
		socket.connect(new InetSocketAddress(address, WiFiPort.PRINTER_PORT), WiFiPort.CONNECT_TIMEOUT);
		in = socket.getInputStream();
		startSending();
	}

	public int readData(byte[] buffer) throws IOException
	{
		// The timeout is set on every read, so a change made through setDevTimeout applies to the
		// next read; a timeout becomes -1, as does end of stream from read.
		socket.setSoTimeout(devTimeout);

		try
		{
			return in.read(buffer);
		}
		catch (SocketTimeoutException e)
		{
			return -1;
		}
	}

	protected void send(byte[] request) throws IOException
	{
		socket.getOutputStream().write(request);
	}

	protected void closeDevice()
	{
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
		}
	}
}
