/*
 * Keeps the app-wide Wi-Fi printer link as one lazily created instance. connect opens a TCP socket
 * to the given host on port 9100 with a 5-second timeout and closes it on failure. On success it
 * passes the socket and its streams to StreamPort.opened.
 */
package com.dravalor.port.android;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The Wi-Fi link: one TCP connection to the printer's raw printing port (9100).
 */
public class WiFiPort extends StreamPort
{
	static final int PRINTER_PORT = 9100;
	static final int CONNECT_TIMEOUT = 5000;

	private static WiFiPort instance;

	public static synchronized WiFiPort getInstance()
	{
		if(instance == null)
			instance = new WiFiPort();

		return instance;
	}

	public void connect(String address) throws IOException
	{
		Socket s = new Socket();

		try
		{
			s.connect(new InetSocketAddress(address, PRINTER_PORT), CONNECT_TIMEOUT);
		}
		catch (IOException e)
		{
			s.close();
			throw e;
		}

		opened(s, s.getInputStream(), s.getOutputStream());
	}

	public boolean isConnected()
	{
		Socket s = (Socket) connection();

		return s != null && !s.isClosed();
	}
}
