package com.dravalor.jpos.request;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * Holds the byte requests on their way to the printer. They leave in the order they were added.
 * The shared instance is drained by a RequestHandler; a DeviceConnection drains its own queue.
 */
public class RequestQueue
{
	private static RequestQueue instance;

	private final LinkedBlockingDeque<byte[]> requests = new LinkedBlockingDeque<byte[]>();

	public static synchronized RequestQueue getInstance()
	{
		if(instance == null)
			instance = new RequestQueue();

		return instance;
	}

	/**
	 * The array is queued as it is, so the caller must not change it afterwards.
	 */
	public void addRequest(byte[] request)
	{
		addRequest(request, false);
	}

	/**
	 * With copy set, the queue keeps its own copy, so the caller may reuse its buffer (write()
	 * passes application data). Commands built fresh for the call are queued without a copy.
	 */
	public void addRequest(byte[] request, boolean copy)
	{
		requests.add(copy ? request.clone() : request);
	}

	/**
	 * Returns the oldest request, or null when none arrives within the timeout.
	 */
	public byte[] getRequest(long timeoutMs) throws InterruptedException
	{
		return requests.poll(timeoutMs, TimeUnit.MILLISECONDS);
	}

	/**
	 * Puts back a request that was taken but could not be sent, ahead of the others.
	 */
	public void putBack(byte[] request)
	{
		requests.addFirst(request);
	}

	public boolean isEmpty()
	{
		return requests.isEmpty();
	}

	/**
	 * Waits until every request has been taken, or the timeout passes.
	 */
	public void awaitEmpty(long timeoutMs) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + timeoutMs;

		while(!requests.isEmpty() && System.currentTimeMillis() < deadline)
			Thread.sleep(20);
	}

	public void clear()
	{
		requests.clear();
	}
}
