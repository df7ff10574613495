package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.util.UUID;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

/**
 * Stand-in for the platform part Robolectric fakes: its BluetoothDevice hands out one socket per
 * test, so a reconnect after close() fails. This one makes a fresh socket for each call and, when
 * a stand-in printer is set, puts it on the far end of the socket.
 */
@Implements(BluetoothDevice.class)
public class ShadowBluetoothDeviceFreshSocket extends ShadowBluetoothDevice
{
	/** The printer that answers on the sockets made from now on, or null. */
	public static volatile PrinterStandIn printer;

	@RealObject
	private BluetoothDevice device;

	@Implementation
	@Override
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid)
	{
		BluetoothSocket socket = ReflectionHelpers.callStaticMethod(ShadowBluetoothSocket.class, "create", from(BluetoothDevice.class, device));
		PrinterStandIn target = printer;

		if(target != null)
			PrinterLinks.attach(socket, target);

		return socket;
	}
}
