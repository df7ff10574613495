package com.dravalor.jpos.request;

import java.io.ByteArrayOutputStream;

/**
 * Reads a printer's reply on the Bluetooth or Wi-Fi link. The RequestHandler that serves the
 * link collects what the printer sends; a read waits for it, since a Bluetooth socket read cannot
 * time out by itself, and gives up after the timeout or when a TimeOutChecker cancels it.
 */
public class BlockingReadStatus
{
	/** Time given to the rest of a reply once its first byte has arrived. */
	private static final int SETTLE_MS = 50;

	private static final Object lock = new Object();
	private static final ByteArrayOutputStream replies = new ByteArrayOutputStream();
	private static long cancelled;

	private final int timeout;

	public BlockingReadStatus(int timeout)
	{
		this.timeout = timeout;
	}

	/**
	 * Called by the RequestHandler with the bytes the printer sent.
	 */
	public static void received(byte[] data, int count)
	{
		synchronized (lock)
		{
			replies.write(data, 0, count);
			lock.notifyAll();
		}
	}

	/**
	 * Ends the reads that are waiting now. A read started afterwards is not affected.
	 */
	static void cancel()
	{
		synchronized (lock)
		{
			cancelled = System.nanoTime();
			lock.notifyAll();
		}
	}

	/**
	 * Returns the number of bytes read into buffer, or -1 when no reply came within the timeout or
	 * the read was cancelled.
	 */
	public int readData(byte[] buffer) throws InterruptedException
	{
		long start = System.nanoTime();
		long deadline = start + timeout * 1000000L;

		synchronized (lock)
		{
			while(replies.size() == 0)
			{
				long left = (deadline - System.nanoTime()) / 1000000L;

				if(left <= 0 || cancelled > start)
					return -1;

				lock.wait(left);
			}
		}

		Thread.sleep(SETTLE_MS);

		synchronized (lock)
		{
			byte[] all = replies.toByteArray();
			int count = Math.min(buffer.length, all.length);

			System.arraycopy(all, 0, buffer, 0, count);
			replies.reset();
			replies.write(all, count, all.length - count);

			return count;
		}
	}
}
