package com.dravalor;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the main looper, whose tasks AsyncTask and the print service post, until a condition
 * holds.
 */
public class Idle
{
	public static void until(BooleanSupplier condition, long timeoutMs) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + timeoutMs;

		for(shadowOf(Looper.getMainLooper()).idle(); !condition.getAsBoolean(); shadowOf(Looper.getMainLooper()).idle())
		{
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
	}

	/** Runs what the main looper holds now. */
	public static void once() throws InterruptedException
	{
		until(() -> true, 0);
	}
}
