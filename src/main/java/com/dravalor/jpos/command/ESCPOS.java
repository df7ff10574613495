package com.dravalor.jpos.command;

/**
 * Builds ESC/POS commands. Each method returns the command's bytes.
 */
public class ESCPOS
{
	public static final byte ESC = 0x1b;
	public static final byte GS = 0x1d;
	public static final byte DLE = 0x10;
	public static final byte EOT = 0x04;

	/**
	 * ESC * m nL nH d1...dk: a bit image, one byte per column of 8 dots.
	 */
	public byte[] ESC_Dot(byte m, byte nL, byte nH, byte[] data)
	{
		byte[] command = new byte[5 + data.length];

		command[0] = ESC;
		command[1] = '*';
		command[2] = m;
		command[3] = nL;
		command[4] = nH;
		System.arraycopy(data, 0, command, 5, data.length);

		return command;
	}

	/**
	 * GS a n: enables or disables Automatic Status Back.
	 */
	public byte[] GS_a(int n)
	{
		return new byte[] { GS, 'a', (byte) n };
	}

	/**
	 * DLE EOT n: real-time status transmission.
	 */
	public byte[] DLE_EOT(int n)
	{
		return new byte[] { DLE, EOT, (byte) n };
	}

	/**
	 * ESC p m t1 t2: a pulse on drawer kick-out connector m.
	 */
	public byte[] ESC_p(int m, int t1, int t2)
	{
		return new byte[] { ESC, 'p', (byte) m, (byte) t1, (byte) t2 };
	}
}
