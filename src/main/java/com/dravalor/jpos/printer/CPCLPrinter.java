/*
 * Queues CPCL form data and raw commands for a printer and reads its replies. Output goes through
 * a request queue, either the shared singleton or the queue of a given connection. Replies come
 * through that connection, or through a blocking reader when no connection is given. Status
 * methods send ESC 'f', read the reply, turn its low four bits into result codes and keep the last
 * nibble in statusVal. printGS1 rewrites raw GS1 data into bracketed AI form before adding a
 * barcode command.
 */
package com.dravalor.jpos.printer;

import com.dravalor.jpos.command.CPCL;
import com.dravalor.jpos.request.BlockingReadStatus;
import com.dravalor.jpos.request.RequestQueue;
import com.dravalor.jpos.request.TimeOutChecker;
import com.dravalor.port.android.DeviceConnection;
import com.dravalor.port.android.USBPortConnection;
import com.dravalor.port.android.WiFiPortConnection;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

public class CPCLPrinter extends CPCL
{
	private static final String defaultCharset = "ISO-8859-1";
	/**
	 * Low nibble of the last status byte read, or 0x80 after a 0xFD 0xFE reply; status() returns
	 * it.
	 */
	private int statusVal;
	/**
	 * Read timeout in ms, shared by every read; printerCheck(int) and printerResults(int)
	 * overwrite it for later calls too.
	 */
	private int blockingTimeout = 5000;
	private GS1Command gs1cmd;
	private StringBuffer gs1Buffer; 

	/**
	 * Null when built without a connection, in which case readByteData uses a blocking reader.
	 */
	private DeviceConnection connection;

	/**
	 * Uses the process-wide queue, and replies are read through BlockingReadStatus.
	 */
	public CPCLPrinter(String charSet)
	{
		this.charSet = charSet;

		requestQueue = RequestQueue.getInstance();

		gs1cmd = GS1Command.getInstance();
	}

	/**
	 * Writes go to the connection's own queue, and replies are read from the same connection.
	 */
	public CPCLPrinter(String charSet, DeviceConnection connection)
	{
		this.charSet = charSet;

		requestQueue = connection.getQueue();

		this.connection = connection;

		gs1cmd = GS1Command.getInstance();
	}

	public CPCLPrinter()
	{
		this(defaultCharset);
	}

	public CPCLPrinter(DeviceConnection connection)
	{
		this(defaultCharset, connection);
	}

	/**
	 * Returns the byte count read into readBuffer. USB reads get the current timeout set first; a
	 * connection that is neither Wi-Fi nor USB gives -1.
	 */
	private int readByteData(byte[] readBuffer) throws IOException, InterruptedException
	{
		if(connection == null)
		{
			BlockingReadStatus brs = new BlockingReadStatus(blockingTimeout);
			return brs.readData(readBuffer);
		}
		else
		{
			if(connection instanceof WiFiPortConnection)
			{
				return connection.readData(readBuffer);
			}
			else if(connection instanceof USBPortConnection)
			{
				connection.setDevTimeout(blockingTimeout);

				return connection.readData(readBuffer);
			}

			return -1;
		}
	}

	/**
	 * write and sendByte queue the bytes and differ only in the flag passed to the queue.
	 */
	public void write(byte[] bData)
	{
		requestQueue.addRequest(bData, true);
	}

	public void sendByte(byte[] bData)
	{
		requestQueue.addRequest(bData, false);
	}

	public int receiveByte(byte[] readBuffer) throws IOException, InterruptedException
	{
		return readByteData(readBuffer);
	}

	@Deprecated
	public void sendPrinter() throws UnsupportedEncodingException
	{
	}

	/**
	 * The buffered form is encoded in charSet and queued, then cleared so the next form starts
	 * empty.
	 */
	public void printForm() throws UnsupportedEncodingException
	{
		super.printForm();

		requestQueue.addRequest(getBuffer().toString().getBytes(charSet));

		clearBuffer();
	}

	/**
	 * Returns 0x80 for a 0xFD 0xFE reply, 0x100 for a failed read, -1 on exception and 0
	 * otherwise; the nibble itself is only kept in statusVal. Example: a last byte of 0x32 leaves
	 * statusVal 0x02 and returns 0.
	 */
	public int printerCheck(int timeout)
	{
		int bytesRead = 0;
		Thread abortThread = null;
		byte[] readBuffer = new byte[8];
		byte[] writeBuffer = { 0x1B, 'f'};

		blockingTimeout = timeout;

		requestQueue.addRequest(writeBuffer);

		try
		{
			Thread.sleep(100);

			if(connection == null)
			{
				// Without a connection, a TimeOutChecker thread runs beside the blocking read with
				// the same query and timeout, and is interrupted once the read returns.
				abortThread = new Thread(new TimeOutChecker(writeBuffer, blockingTimeout));
				abortThread.start();
			}

			bytesRead = readByteData(readBuffer);

			if(abortThread != null && abortThread.isAlive())
				abortThread.interrupt();

			if (bytesRead > 0)
			{
				if(bytesRead >= 2)
				{
					// The marker counts whether it starts or ends the reply.
					if (((readBuffer[0] & 0xff) == 0xfd && (readBuffer[1] & 0xff) == 0xfe) ||
						((readBuffer[bytesRead-2] & 0xff) == 0xfd && (readBuffer[bytesRead-1] & 0xff) == 0xfe))
					{
						statusVal = 0x80;
						return statusVal;
					}
					else
					{
						statusVal = readBuffer[bytesRead-1];
						statusVal = statusVal & 0x0f;
					}
				}
				else
				{
					statusVal = readBuffer[bytesRead-1];
					statusVal = statusVal & 0x0f;
				}
			}
		}
		catch (Exception e)
		{
			return -1;
		}

		if (bytesRead < 0)
			return 0x100;
		if (bytesRead == 0)
		{
			return 0;
		}

		return 0;
	}

	/**
	 * Restores the 5000 ms default, which also applies to later reads.
	 */
	public int printerCheck()
	{
		blockingTimeout = 5000;
		return printerCheck(blockingTimeout);
	}

	public int printerResults()
	{
		blockingTimeout = 5000;
		return printerResults(blockingTimeout);
	}

	/**
	 * With streaming false this queues the form and returns 0. With streaming true it also polls
	 * status until the printer reports 0, an error or a timeout.
	 */
	public int printForm(boolean streaming) throws UnsupportedEncodingException
	{
		super.printForm();

		requestQueue.addRequest(getBuffer().toString().getBytes(charSet));

		clearBuffer();

		if(streaming)
		{
			int bytesRead = 0;
			Thread abortThread = null;
			byte[] readBuffer = new byte[8];
			byte[] writeBuffer = { 0x1B, 'f'};

			blockingTimeout = 5000;

			long startTimer = System.currentTimeMillis();

			// Bit 0 restarts the 5000 ms window, so polling continues while bit 0 keeps coming
			// back and ends 5000 ms after it stops.
			while(true)
			{
				if((System.currentTimeMillis() - startTimer) < blockingTimeout)
				{
					requestQueue.addRequest(writeBuffer);

					try
					{
						readBuffer[0] = 0x0f;

						Thread.sleep(100);

						if(connection == null)
						{
							abortThread = new Thread(new TimeOutChecker(writeBuffer, blockingTimeout));
							abortThread.start();
						}

						bytesRead = readByteData(readBuffer);

						if(abortThread != null && abortThread.isAlive())
						{
							abortThread.interrupt();

							abortThread = null;
						}

						// Unlike printerResults there is no 0xFD 0xFE check here: such a reply
						// ends in 0xFE, whose low nibble 0x0E returns 0x08.
						if (bytesRead > 0)
							statusVal = readBuffer[bytesRead-1];
						else
							return 0x100;

						statusVal = statusVal & 0x0f;

						if((statusVal & 1) > 0)
						{
							startTimer = System.currentTimeMillis();

							Thread.sleep(500);
						}
						else if((statusVal & 0x0e) > 0)
						{
							// Error bits are ranked: 0x08 first, then 0x04 only together with
							// 0x02, then 0x02; anything else, such as 0x04 alone, gives 0x10.
							// Example: 0x06 returns 0x04.
							if((statusVal & 0x08) > 0)
								return 0x08;

							if((statusVal & 0x04) > 0 && (statusVal & 0x02) > 0)
								return 0x04;

							if((statusVal & 0x02) > 0)
								return 0x02;

							return 0x10;
						}

						if(statusVal == 0)
							break;

					}
					catch (Exception e)
					{
						return -1;
					}
				}
				else
				{
					return 0;
				}
			}
		}

		return 0;
	}

	/**
	 * Same polling and codes as printForm(true), but it waits 1500 ms first and does not restart
	 * the window; after timeout plus 1500 ms it stops and returns 0.
	 */
	public int printerResults(int timeout)
	{
		int bytesRead = 0;
		Thread abortThread = null;
		byte[] readBuffer = new byte[8];
		byte[] writeBuffer = { 0x1B, 'f'};

		blockingTimeout = timeout;

		long startTimer = System.currentTimeMillis();

		try
		{
			Thread.sleep(1500);
		}
		catch (InterruptedException e1)
		{
			e1.printStackTrace();
		}

		while(true)
		{
			// The extra 1500 ms covers the initial sleep, which ran after the clock started.
			if((System.currentTimeMillis() - startTimer) < (blockingTimeout+1500))
			{
				requestQueue.addRequest(writeBuffer);

				try
				{
					readBuffer[0] = 0x0f;

					Thread.sleep(100);

					if(connection == null)
					{
						abortThread = new Thread(new TimeOutChecker(writeBuffer, blockingTimeout));
						abortThread.start();
					}

					bytesRead = readByteData(readBuffer);

					if(abortThread != null && abortThread.isAlive())
					{
						abortThread.interrupt();

						abortThread = null;
					}

					if(bytesRead <= 0)
					{
						return 0x100;
					}

					if(bytesRead >= 2)
					{
						if (((readBuffer[0] & 0xff) == 0xfd && (readBuffer[1] & 0xff) == 0xfe) ||
							((readBuffer[bytesRead-2] & 0xff) == 0xfd && (readBuffer[bytesRead-1] & 0xff) == 0xfe))
						{
							return 0x80;
						}
					}

					statusVal = readBuffer[bytesRead-1];

					statusVal = statusVal & 0x0f;

					if((statusVal & 1) > 0)
					{
						// Here bit 0 only delays the next poll.
						Thread.sleep(1000);
					}
					else if((statusVal & 0x0e) > 0)
					{
						if((statusVal & 0x08) > 0)
							return 0x08;

						if((statusVal & 0x04) > 0 && (statusVal & 0x02) > 0)
							return 0x04;

						if((statusVal & 0x02) > 0)
							return 0x02;

						return 0x10;
					}

					if(statusVal == 0)
					{
						break;
					}

				}
				catch (Exception e)
				{
					return -1;
				}
			}
			else
			{
				break;
			}
		}

		return 0;
	}

	public int status()
	{
		return statusVal;
	}

	/**
	 * Returns the last reply byte as a signed value; a read of zero or fewer bytes makes the index
	 * negative, which ends in the catch and gives -1.
	 */
	public int getEmulation()
	{
		byte[] writeBuffer = { 0x1c, 0x45, 0x43};

		byte[] readBuffer = new byte[8];

		requestQueue.addRequest(writeBuffer);

		int bytesRead = 0;

		try
		{
			Thread.sleep(100);

			bytesRead = readByteData(readBuffer);

			return readBuffer[bytesRead-1];
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	/**
	 * inputLen 0 sends all of writeBuffer, otherwise only its first inputLen bytes. printerInfo
	 * must hold every byte that comes back, up to 256. Returns the count copied, 0 for no reply,
	 * and -1 on exception.
	 */
	public int getPrinterInfo(byte[] writeBuffer, int inputLen, byte[] printerInfo)
	{
		int bytesRead = 0;
		Thread abortThread = null;
		byte[] readBuffer = new byte[256];
		byte[] writeBuf;

		if(inputLen == 0)
		{
			writeBuf = new byte[writeBuffer.length];
			System.arraycopy(writeBuffer, 0, writeBuf, 0, writeBuffer.length);
		}
		else
		{
			writeBuf = new byte[inputLen];
			System.arraycopy(writeBuffer, 0, writeBuf, 0, inputLen);
		}

		requestQueue.addRequest(writeBuf, false);

		try
		{
			Thread.sleep(200);

			if(connection == null)
			{
				abortThread = new Thread(new TimeOutChecker(writeBuf, blockingTimeout));
				abortThread.start();
			}

			bytesRead = readByteData(readBuffer);

			if(abortThread != null && abortThread.isAlive())
				abortThread.interrupt();
		}
		catch (Exception e)
		{
			return -1;
		}

		if(bytesRead < 0)
			return 0;

		if(bytesRead >= 1)
		{
			for(int i=0; i<bytesRead; i++)
				printerInfo[i] = readBuffer[i];

			return bytesRead;
		}
		else
			return 0;
	}

	/**
	 * Same slicing as getPrinterInfo, but it only queues the bytes and always returns 0.
	 */
	public int setPrinterInfo(byte[] writeBuffer, int inputLen)
	{
		byte[] writeBuf;

		if(inputLen == 0)
		{
			writeBuf = new byte[writeBuffer.length];
			System.arraycopy(writeBuffer, 0, writeBuf, 0, writeBuffer.length);
		}
		else
		{
			writeBuf = new byte[inputLen];
			System.arraycopy(writeBuffer, 0, writeBuf, 0, inputLen);
		}

		requestQueue.addRequest(writeBuf, false);

		return 0;
	}

	/**
	 * Sends ESC 'v'. Returns 1 or 2 when the reply contains the first or second model string
	 * checked, 0 for any other reply, and -1 when nothing was read or the read failed.
	 */
	public int getModel()
	{
		byte[] writeBuffer = { 0x1B, 0x76};

		byte[] readBuffer = new byte[256];

		requestQueue.addRequest(writeBuffer);

		int bytesRead = 0;

		try
		{
			Thread.sleep(100);

			bytesRead = readByteData(readBuffer);

			if(bytesRead > 0)
			{
				// new String decodes with the platform default charset.
				if(new String(readBuffer, 0, bytesRead).indexOf("LK-B30") != -1)
					return 1;
				else if(new String(readBuffer, 0, bytesRead).indexOf("LK-P") != -1)
					return 2;
				else
					return 0;
			}
		}
		catch (Exception e)
		{
		}

		return -1;
	}


	/**
	 * Returns the smallest position, from 4 up to 199, at which any AI string occurs in input, or
	 * the length of input when none does; with matches at 6 and 10 it returns 6.
	 */
	private int SearchNextAi(String input)
	{
		int next = 200, position = 0;

		for(int i=0; i<gs1cmd.getAiTotalLength(); i++)
		{
			position = input.indexOf(gs1cmd.getAiString(i));

			if( (position != 0) && (position != -1) && position >= 4 )
				if(position < next)
					next = position;
		}

		if(next == 200)
			next = input.length();

		return next;
	}


	/**
	 * Data starting with "[" is sent unchanged. Otherwise each AI is written as "[AI]" followed by
	 * its value. A data length of 100 marks a variable-length AI, whose value runs up to the next
	 * AI found. AI 91 takes the next 17 characters as its value when the data is exactly 19
	 * characters, and is variable-length otherwise.
	 */
	public int printGS1(int barcodeType, String content, int x, int y, int h1, int h2, String data)
	{	
		String splitData = null, nextData; 
		int DataSize, position;
		int dataLoopTime = 0;

		// Data already in bracketed form goes into the command as it is.
		if( data.startsWith("[") )
		{	
			userString("B "+content+" "+x+" "+y+" "+h1+" "+h2+" "+data, true);
		}
		else
		{	
			gs1Buffer = new StringBuffer();

			DataSize = data.length();

			while(DataSize > 0)
			{
				// Uses the first table AI that is a prefix of data; if none is, data stays the
				// same and only the pass counter moves.
				for(int i=0; i<gs1cmd.getAiTotalLength(); i++)
				{
					if( !data.startsWith(gs1cmd.getAiString(i)) )
						continue;

					if(gs1cmd.getAiDataLength(i) == 100)
					{
						if(data.startsWith("91") && data.length() == 19)
						{
							splitData = data.substring(0, gs1cmd.getAiStringLength(i));

							gs1Buffer.append("[" + splitData + "]");

							// Pattern.quote makes the AI match literally, and since data starts
							// with it, replaceFirst strips exactly that prefix.
							data = data.replaceFirst(Pattern.quote(splitData), "");

							// With length 19, removing the 2-character AI leaves 17 characters,
							// the whole value.
							splitData = data.substring(0, 17);
						}
						else
						{
							splitData = data.substring(0, gs1cmd.getAiStringLength(i));

							gs1Buffer.append("[" + splitData + "]");

							data = data.replaceFirst(Pattern.quote(splitData), "");

							position = SearchNextAi(data);

							splitData = data.substring(0, position);
						}

						gs1Buffer.append(splitData);

						// Strips the value just appended, again as a prefix.
						data = data.replaceFirst(Pattern.quote(splitData), "");

						DataSize = data.length();

					}
					else
					{
						splitData = data.substring(0, gs1cmd.getAiStringLength(i));

						// Example with a fixed AI "17" of data length 6: "17123456" becomes
						// "[17]123456" and leaves data empty.
						if( (splitData.length() + gs1cmd.getAiDataLength(i)) <= data.length() )
						{
							gs1Buffer.append("[" + splitData + "]");

							nextData = data.replaceFirst(Pattern.quote(splitData), "");
		
							splitData = nextData.substring(0, gs1cmd.getAiDataLength(i));
	
							gs1Buffer.append(splitData); 
	
							data = nextData.replaceFirst(Pattern.quote(splitData), "");

							DataSize = data.length();
						}
						else
						{
							// Data too short for the fixed length is appended unbracketed, and
							// DataSize drops to 0, which ends the loop.
							gs1Buffer.append(data);

							DataSize -= data.length();
						}
					}

					break;
				}

				dataLoopTime++;

				// Data needing 21 or more passes, including any that starts with no table AI,
				// returns -1 and queues no command.
				if(dataLoopTime > 20)
					return -1;
			}

			// The command joins "B", content, x, y, h1, h2 and the bracketed data with single
			// spaces.
			userString("B "+content+" "+x+" "+y+" "+h1+" "+h2+" "+gs1Buffer, true);
		}

		return 0;
	}
}
