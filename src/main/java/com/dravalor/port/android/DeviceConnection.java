package com.dravalor.port.android;

import android.util.Log;

import com.dravalor.jpos.request.RequestQueue;

import java.io.IOException;

/**
 * A connection to one printer with a queue of its own. A sender thread passes the queued
 * requests to the device in order; replies are read with readData.
 */
public abstract class DeviceConnection
{
	private static final String TAG = "DeviceConnection";

	private final RequestQueue queue = new RequestQueue();
	private final Thread sender;
	private volatile boolean closing;
	protected int devTimeout = 5000;

	protected DeviceConnection()
	{
		sender = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					while(!closing || !queue.isEmpty())
					{
						byte[] request = queue.getRequest(100);

						if(request != null)
							send(request);
					}
				}
				catch (InterruptedException e)
				{
				}
				catch (IOException e)
				{
					Log.e(TAG, e.getMessage(), e);
				}
			}
		}, "DeviceConnection");
	}

	/**
	 * Called by a subclass once its device is open.
	 */
	protected void startSending()
	{
		sender.start();
	}

	public RequestQueue getQueue()
	{
		return queue;
	}

	/**
	 * Bounds each read of a reply, in milliseconds.
	 */
	public void setDevTimeout(int timeout)
	{
		devTimeout = timeout;
	}

	/**
	 * Returns the number of bytes read, or -1 when no reply came within the timeout.
	 */
	public abstract int readData(byte[] buffer) throws IOException;

	protected abstract void send(byte[] request) throws IOException;

	protected abstract void closeDevice();

	/**
	 * Sends what is still queued, then releases the device.
	 */
	public void close() throws InterruptedException
	{
		closing = true;
		sender.join(devTimeout + 1000L);
		sender.interrupt();
		closeDevice();
	}
}
