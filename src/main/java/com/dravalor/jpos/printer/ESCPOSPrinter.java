package com.dravalor.jpos.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.dravalor.jpos.command.ESCPOS;
import com.dravalor.jpos.command.MonoImage;
import com.dravalor.jpos.request.BlockingReadStatus;
import com.dravalor.jpos.request.RequestQueue;
import com.dravalor.port.android.DeviceConnection;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Queues ESC/POS commands on a RequestQueue: the connection's own queue when one is given,
 * otherwise the shared one. Status replies are read as CPCLPrinter reads them.
 */
public class ESCPOSPrinter
{
	public static final byte ESC = 0x1b;
	public static final byte GS = 0x1d;
	public static final byte LF = 0x0a;

	/** printBarCode symbologies. */
	public static final int BARCODE_EAN13 = 107;
	public static final int BARCODE_EAN8 = 108;
	public static final int BARCODE_CODE39 = 109;
	public static final int BARCODE_ITF = 110;
	public static final int BARCODE_CODE128 = 111;

	/** printerSts and printerResults bits. */
	public static final int STS_PAPER_EMPTY = 16 | 32;
	public static final int STS_NO_RESPONSE = 256;

	/** Raster lines sent in one GS v 0 command. */
	private static final int RASTER_BAND = 128;

	private static final String defaultCharset = "ISO-8859-1";
	private final ESCPOS escpos = new ESCPOS();
	private final RequestQueue requestQueue;
	private final DeviceConnection connection;
	private int blockingTimeout = 5000;
	private int processId;

	public ESCPOSPrinter()
	{
		requestQueue = RequestQueue.getInstance();
		connection = null;
	}

	public ESCPOSPrinter(DeviceConnection connection)
	{
		requestQueue = connection.getQueue();
		this.connection = connection;
	}

	private int readByteData(byte[] readBuffer, int timeout) throws IOException, InterruptedException
	{
		if(connection == null)
			return new BlockingReadStatus(timeout).readData(readBuffer);

		connection.setDevTimeout(timeout);

		return connection.readData(readBuffer);
	}

	public void printNormal(String data) throws UnsupportedEncodingException
	{
		requestQueue.addRequest(data.getBytes(defaultCharset));
	}

	/**
	 * ESC d n: prints and feeds n lines.
	 */
	public void lineFeed(int lines)
	{
		requestQueue.addRequest(new byte[] { ESC, 'd', (byte) lines });
	}

	/**
	 * Draws the text with Android's default font, size in pixels, into a bitmap width dots wide
	 * and prints it as a raster image; alignment 0 left, 1 centre, 2 right.
	 */
	public void printAndroidFont(String text, int width, int size, int alignment)
	{
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(size);
		paint.setTypeface(Typeface.DEFAULT);

		Paint.FontMetrics metrics = paint.getFontMetrics();
		int height = (int) Math.ceil(metrics.descent - metrics.ascent);
		float textWidth = Math.min(paint.measureText(text), width);
		float x = alignment == 1 ? (width - textWidth) / 2 : alignment == 2 ? width - textWidth : 0;

		Bitmap bitmap = Bitmap.createBitmap(width, Math.max(height, 1), Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		new Canvas(bitmap).drawText(text, x, -metrics.ascent, paint);

		printBitmap(bitmap, 0, 0, MonoImage.DEFAULT_THRESHOLD, 0, 0);
		bitmap.recycle();
	}

	/**
	 * GS h height, GS w module width, GS H text position (0 none, 1 above, 2 below, 3 both),
	 * ESC a alignment, then GS k m n data for the symbology.
	 */
	public void printBarCode(String data, int symbology, int height, int width, int alignment, int textPosition) throws UnsupportedEncodingException
	{
		int m;

		switch(symbology)
		{
			case BARCODE_EAN13: m = 67; break;
			case BARCODE_EAN8: m = 68; break;
			case BARCODE_CODE39: m = 69; break;
			case BARCODE_ITF: m = 70; break;
			case BARCODE_CODE128: m = 73; break;
			default: return;
		}

		byte[] bytes = data.getBytes(defaultCharset);
		byte[] command = new byte[16 + bytes.length];

		System.arraycopy(new byte[] { GS, 'h', (byte) height, GS, 'w', (byte) width, GS, 'H', (byte) textPosition,
				ESC, 'a', (byte) alignment, GS, 'k', (byte) m, (byte) bytes.length }, 0, command, 0, 16);
		System.arraycopy(bytes, 0, command, 16, bytes.length);

		requestQueue.addRequest(command);
		requestQueue.addRequest(new byte[] { LF, ESC, 'a', 0 });
	}

	/**
	 * GS ( k: QR Code model (the low nibble of model, 1 or 2), module size, error correction
	 * level (0 to 3 for L, M, Q, H), the data, then print; aligned as printBarCode.
	 */
	public void printQRCode(String data, int model, int moduleSize, int errorCorrection, int alignment) throws UnsupportedEncodingException
	{
		byte[] bytes = data.getBytes(defaultCharset);
		int length = bytes.length + 3;
		byte[] store = new byte[8 + bytes.length];

		System.arraycopy(new byte[] { GS, '(', 'k', (byte) length, (byte) (length >> 8), 49, 80, 48 }, 0, store, 0, 8);
		System.arraycopy(bytes, 0, store, 8, bytes.length);

		requestQueue.addRequest(new byte[] { ESC, 'a', (byte) alignment,
				GS, '(', 'k', 4, 0, 49, 65, (byte) (48 + (model & 0x0f)), 0,
				GS, '(', 'k', 3, 0, 49, 67, (byte) moduleSize,
				GS, '(', 'k', 3, 0, 49, 69, (byte) (48 + (errorCorrection & 3)) });
		requestQueue.addRequest(store);
		requestQueue.addRequest(new byte[] { GS, '(', 'k', 3, 0, 49, 81, 48, LF, ESC, 'a', 0 });
	}

	/**
	 * GS V 1: partial cut.
	 */
	public void cutPaper()
	{
		requestQueue.addRequest(new byte[] { GS, 'V', 1 });
	}

	/**
	 * GS V 66 0: feeds to the cutting position and cuts.
	 */
	public void feedAndCut()
	{
		requestQueue.addRequest(new byte[] { GS, 'V', 66, 0 });
	}

	/**
	 * Prints the bitmap as GS v 0 raster bands: dots darker than threshold print, mode is GS v 0's
	 * m (0 normal, 1 double width, 2 double height, 3 both), leftMargin blank dots come first.
	 * ESC/POS raster has no compressed form, so compress changes nothing.
	 */
	public void printBitmap(Bitmap bitmap, int alignment, int mode, int threshold, int leftMargin, int compress)
	{
		MonoImage image = new MonoImage(bitmap, threshold, leftMargin);

		requestQueue.addRequest(new byte[] { ESC, 'a', (byte) alignment });

		for(int top=0; top<image.height; top+=RASTER_BAND)
		{
			int lines = Math.min(RASTER_BAND, image.height - top);
			byte[] command = new byte[8 + image.widthBytes * lines];

			System.arraycopy(new byte[] { GS, 'v', '0', (byte) mode, (byte) image.widthBytes, (byte) (image.widthBytes >> 8),
					(byte) lines, (byte) (lines >> 8) }, 0, command, 0, 8);
			System.arraycopy(image.rows, top * image.widthBytes, command, 8, image.widthBytes * lines);

			requestQueue.addRequest(command);
		}

		requestQueue.addRequest(new byte[] { ESC, 'a', 0 });
	}

	/**
	 * DLE EOT 4 (roll paper sensor). Returns 0 when paper is present, STS_PAPER_EMPTY when the
	 * paper end bits (5 and 6) are set, STS_NO_RESPONSE when no reply comes.
	 */
	public int printerSts() throws InterruptedException
	{
		byte[] readBuffer = new byte[8];
		int bytesRead;

		requestQueue.addRequest(escpos.DLE_EOT(4));

		Thread.sleep(100);

		try
		{
			bytesRead = readByteData(readBuffer, blockingTimeout);
		}
		catch (IOException e)
		{
			return STS_NO_RESPONSE;
		}

		if(bytesRead <= 0)
			return STS_NO_RESPONSE;

		return (readBuffer[bytesRead-1] & 0x60) >> 1;
	}

	/**
	 * Waits until the printer has processed everything sent before (GS ( H process ID response),
	 * then returns printerSts(). STS_NO_RESPONSE when no response comes within timeout ms.
	 */
	public int printerResults(int timeout)
	{
		String id = String.format("%04d", ++processId % 10000);
		byte[] readBuffer = new byte[64];
		String replies = "";

		requestQueue.addRequest(new byte[] { GS, '(', 'H', 6, 0, 48, 48,
				(byte) id.charAt(0), (byte) id.charAt(1), (byte) id.charAt(2), (byte) id.charAt(3) });

		long deadline = System.currentTimeMillis() + timeout;

		try
		{
			while(!replies.contains("7\"" + id + "\0"))
			{
				long left = deadline - System.currentTimeMillis();

				if(left <= 0)
					return STS_NO_RESPONSE;

				int bytesRead = readByteData(readBuffer, (int) left);

				if(bytesRead > 0)
					replies += new String(readBuffer, 0, bytesRead, defaultCharset);
			}

			return printerSts();
		}
		catch (IOException | InterruptedException e)
		{
			return STS_NO_RESPONSE;
		}
	}
}
