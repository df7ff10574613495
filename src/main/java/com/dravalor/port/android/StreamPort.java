package com.dravalor.port.android;

import com.dravalor.jpos.request.RequestQueue;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A link that holds one stream connection to a printer at a time. A RequestHandler sends the
 * shared RequestQueue over it.
 */
abstract class StreamPort
{
	static final int SEND_TIMEOUT = 3000;

	private Closeable connection;
	private InputStream in;
	private OutputStream out;
	private long connectTime;

	/**
	 * Takes a new connection; requests left from an earlier one are dropped.
	 */
	synchronized void opened(Closeable connection, InputStream in, OutputStream out)
	{
		RequestQueue.getInstance().clear();
		this.connection = connection;
		this.in = in;
		this.out = out;
		connectTime = System.nanoTime();
	}

	synchronized Closeable connection()
	{
		return connection;
	}

	/**
	 * Waits until the shared queue has been sent, or the write timeout passes, then closes.
	 */
	public void disconnect() throws IOException, InterruptedException
	{
		Closeable c = connection();

		if(c == null)
			return;

		RequestQueue.getInstance().awaitEmpty(SEND_TIMEOUT);

		synchronized (this)
		{
			connection = null;
			in = null;
			out = null;
		}

		c.close();
	}

	public abstract boolean isConnected();

	/** When the current connection was made (System.nanoTime), 0 when disconnected. */
	public synchronized long getConnectTime()
	{
		return isConnected() ? connectTime : 0;
	}

	/** The current connection's stream, or null when disconnected. */
	public synchronized InputStream getInputStream()
	{
		return in;
	}

	/** The current connection's stream, or null when disconnected. */
	public synchronized OutputStream getOutputStream()
	{
		return out;
	}
}
