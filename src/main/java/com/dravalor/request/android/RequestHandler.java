package com.dravalor.request.android;

import android.util.Log;

import com.dravalor.jpos.request.BlockingReadStatus;
import com.dravalor.jpos.request.RequestQueue;
import com.dravalor.port.android.BluetoothPort;
import com.dravalor.port.android.WiFiPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serves the Bluetooth or Wi-Fi port connected last when it starts: sends the shared
 * RequestQueue to it and hands the printer's replies to BlockingReadStatus. It ends when its
 * thread is interrupted or that connection closes; a request it took but could not send goes
 * back to the queue for the next connection's handler.
 */
public class RequestHandler implements Runnable
{
	private static final String TAG = "RequestHandler";

	public void run()
	{
		RequestQueue queue = RequestQueue.getInstance();
		BluetoothPort bluetoothPort = BluetoothPort.getInstance();
		WiFiPort wifiPort = WiFiPort.getInstance();
		boolean bluetooth = bluetoothPort.getConnectTime() > wifiPort.getConnectTime();
		OutputStream out = bluetooth ? bluetoothPort.getOutputStream() : wifiPort.getOutputStream();
		InputStream in = bluetooth ? bluetoothPort.getInputStream() : wifiPort.getInputStream();
		byte[] reply = new byte[256];

		if(out == null || in == null)
			return;

		try
		{
			while(!Thread.currentThread().isInterrupted())
			{
				if(in.available() > 0)
				{
					int count = in.read(reply);

					if(count > 0)
						BlockingReadStatus.received(reply, count);
				}

				byte[] request = queue.getRequest(10);

				if(out != (bluetooth ? bluetoothPort.getOutputStream() : wifiPort.getOutputStream()))
				{
					if(request != null)
						queue.putBack(request);
					break;
				}

				if(request != null)
				{
					try
					{
						out.write(request);
						out.flush();
					}
					catch (IOException e)
					{
						queue.putBack(request);
						throw e;
					}
				}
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
}
