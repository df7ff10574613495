package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the platform part Robolectric lacks: its UsbDeviceConnection never fills an IN
 * transfer. Here OUT transfers go to the stand-in printer and IN transfers are served from its
 * replies, returning -1 at the timeout.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbConnectionServed extends ShadowUsbDeviceConnection
{
	/** The printer on the far end of every USB connection, or null. */
	public static volatile PrinterStandIn printer;

	private final LinkedBlockingQueue<Byte> replies = new LinkedBlockingQueue<Byte>();

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout)
	{
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout)
	{
		PrinterStandIn target = printer;

		try
		{
			if(endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
			{
				if(target != null)
					target.feed(buffer, offset, length, data -> { for(byte b : data) replies.add(b); });
				return length;
			}

			Byte first = replies.poll(timeout, TimeUnit.MILLISECONDS);

			if(first == null)
				return -1;

			int count = 0;

			for(Byte b = first; b != null && count < length; b = count < length ? replies.poll() : null)
				buffer[offset + count++] = b;

			return count;
		}
		catch (Exception e)
		{
			return -1;
		}
	}
}
