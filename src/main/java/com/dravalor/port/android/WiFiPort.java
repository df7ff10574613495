package com.dravalor.port.android;

import com.dravalor.jpos.request.RequestQueue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The Wi-Fi link: one TCP connection to the printer's raw printing port (9100). A RequestHandler
 * sends the shared RequestQueue over it.
 */
public class WiFiPort
{
	static final int PRINTER_PORT = 9100;
	static final int CONNECT_TIMEOUT = 5000;
	static final int SEND_TIMEOUT = 3000;

	private static WiFiPort instance;

	private Socket socket;
	private InputStream in;
	private OutputStream out;
	private long connectTime;

	public static synchronized WiFiPort getInstance()
	{
		if(instance == null)
			instance = new WiFiPort();

		return instance;
	}

	/**
	 * Requests left from an earlier connection are dropped.
	 */
	public synchronized void connect(String address) throws IOException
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
		Socket s = socket;

		if(s == null)
			return;

		RequestQueue.getInstance().awaitEmpty(SEND_TIMEOUT);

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
		Socket s = socket;

		return s != null && !s.isClosed();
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
