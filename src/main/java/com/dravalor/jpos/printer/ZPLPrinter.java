package com.dravalor.jpos.printer;

import android.graphics.Bitmap;

import com.dravalor.jpos.command.MonoImage;
import com.dravalor.jpos.request.RequestQueue;
import com.dravalor.port.android.DeviceConnection;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Queues ZPL II commands on a RequestQueue: the connection's own queue when one is given,
 * otherwise the shared one. A page runs from startPage (^XA) to endPage (^XZ).
 */
public class ZPLPrinter
{
	private static final String defaultCharset = "ISO-8859-1";
	private static final String HEX = "0123456789ABCDEF";

	private final RequestQueue requestQueue;
	private char orientation = 'N';
	private char media = 'N';
	private int width;
	private int height;

	public ZPLPrinter()
	{
		requestQueue = RequestQueue.getInstance();
	}

	public ZPLPrinter(DeviceConnection connection)
	{
		requestQueue = connection.getQueue();
	}

	private void send(String command) throws UnsupportedEncodingException
	{
		requestQueue.addRequest(command.getBytes(defaultCharset));
	}

	/**
	 * Settings for the pages that follow: print orientation (^PO, N normal or I inverted), media
	 * tracking (^MN, N continuous, Y gap, M black mark), print width (^PW) and label length (^LL)
	 * in dots.
	 */
	public void setupPrinter(char orientation, char media, int width, int height)
	{
		this.orientation = orientation;
		this.media = media;
		this.width = width;
		this.height = height;
	}

	public void startPage() throws UnsupportedEncodingException
	{
		send("^XA^PO" + orientation + "^MN" + media + "^PW" + width + "^LL" + height + "\r\n");
	}

	/**
	 * ^PQ quantity, then ^XZ.
	 */
	public void endPage(int quantity) throws UnsupportedEncodingException
	{
		send("^PQ" + quantity + "^XZ\r\n");
	}

	/**
	 * ^A font, orientation, character height and width at x, y.
	 */
	public void printText(char font, char orientation, int height, int width, int x, int y, String data) throws UnsupportedEncodingException
	{
		send("^FO" + x + "," + y + "^A" + font + orientation + "," + height + "," + width + "^FD" + data + "^FS\r\n");
	}

	/**
	 * ^BY: module width, wide to narrow ratio and height for the barcodes that follow.
	 */
	public void setBarcodeField(ArrayList<String> parameters) throws UnsupportedEncodingException
	{
		send("^BY" + String.join(",", parameters) + "\r\n");
	}

	/**
	 * ^B followed by the barcode type letters (C for Code 128, 3 for Code 39, ...) and its
	 * parameters, if any, at x, y.
	 */
	public void printBarcode(String type, ArrayList<String> parameters, int x, int y, String data) throws UnsupportedEncodingException
	{
		String field = parameters == null ? "" : String.join(",", parameters);

		send("^FO" + x + "," + y + "^B" + type + field + "^FD" + data + "^FS\r\n");
	}

	/**
	 * ^B7 orientation, row height, security level, columns, rows (0 lets the printer choose) and
	 * truncation.
	 */
	public void printPDF417(int x, int y, char orientation, int rowHeight, int securityLevel, int columns, char truncate, String data) throws UnsupportedEncodingException
	{
		send("^FO" + x + "," + y + "^B7" + orientation + "," + rowHeight + "," + securityLevel + "," + columns + ",0," + truncate + "^FD" + data + "^FS\r\n");
	}

	/**
	 * ^BQ model, magnification and error correction (H, Q, M or L). The field data carries its
	 * own error correction and input mode prefix, as "QA,data".
	 */
	public void printQRCode(int x, int y, int model, int magnification, char errorCorrection, String data) throws UnsupportedEncodingException
	{
		send("^FO" + x + "," + y + "^BQN," + model + "," + magnification + "," + errorCorrection + "^FD" + data + "^FS\r\n");
	}

	/**
	 * ^GFA graphic field of the bitmap at x, y, in hex; with compress, in ZPL's compressed hex
	 * (repeat counts G-Y and g-z, ',' for a row ending in zeros, ':' for a repeated row).
	 */
	public void printImage(Bitmap bitmap, int x, int y, int compress) throws UnsupportedEncodingException
	{
		MonoImage image = new MonoImage(bitmap, MonoImage.DEFAULT_THRESHOLD, 0);
		int total = image.rows.length;
		StringBuilder data = new StringBuilder();
		String previous = null;

		for(int row=0; row<image.height; row++)
		{
			StringBuilder hex = new StringBuilder();

			for(int i=0; i<image.widthBytes; i++)
			{
				byte b = image.rows[row * image.widthBytes + i];
				hex.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
			}

			if(compress == 0)
			{
				data.append(hex);
				continue;
			}

			String line = compressRow(hex.toString());
			data.append(line.equals(previous) ? ":" : line);
			previous = line;
		}

		send("^FO" + x + "," + y + "^GFA," + total + "," + total + "," + image.widthBytes + "," + data + "^FS\r\n");
	}

	/**
	 * Run-length codes one row of hex digits; trailing zeros become ','.
	 */
	private static String compressRow(String hex)
	{
		int end = hex.length();

		while(end > 0 && hex.charAt(end - 1) == '0')
			end--;

		StringBuilder out = new StringBuilder();

		for(int i=0; i<end; )
		{
			char c = hex.charAt(i);
			int run = 1;

			while(i + run < end && hex.charAt(i + run) == c)
				run++;

			i += run;

			int count = run;

			for(; count >= 400; count -= 400)
				out.append('z');

			if(count >= 20)
			{
				out.append((char) ('g' + count / 20 - 1));
				count %= 20;
			}

			if(count > 1 || (count == 1 && run > 1))
				out.append((char) ('G' + count - 1));

			out.append(c);
		}

		if(end < hex.length())
			out.append(',');

		return out.toString();
	}
}
