package com.dravalor.jpos.request;

import android.util.Log;

/**
 * Runs beside a BlockingReadStatus read. The reader interrupts it when the reply arrives; if it
 * is still running at the timeout, it ends the waiting read.
 */
public class TimeOutChecker implements Runnable
{
	private static final String TAG = "TimeOutChecker";

	private final byte[] request;
	private final int timeout;

	public TimeOutChecker(byte[] request, int timeout)
	{
		this.request = request;
		this.timeout = timeout;
	}

	public void run()
	{
		try
		{
			Thread.sleep(timeout);
		}
		catch (InterruptedException e)
		{
			return;
		}

		Log.w(TAG, "no reply within " + timeout + " ms to a request of " + request.length + " bytes");
		BlockingReadStatus.cancel();
	}
}
