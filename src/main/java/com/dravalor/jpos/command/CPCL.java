package com.dravalor.jpos.command;

import android.graphics.Bitmap;

import com.dravalor.jpos.request.RequestQueue;

/**
 * Builds one CPCL form in a buffer: setForm starts it, the print calls add their command lines
 * and printForm ends it. The subclass sends the buffer, encoded with charSet.
 */
public class CPCL
{
	private static final String CRLF = "\r\n";
	/** setMedia values. */
	public static final int GAP = 0;
	public static final int BLACK_MARK = 1;
	public static final int CONTINUOUS = 2;

	private static final String HEX = "0123456789ABCDEF";
	private static final String[] QR_ERROR_CORRECTION = { "L", "M", "Q", "H" };

	protected String charSet;
	protected RequestQueue requestQueue;

	private StringBuffer buffer = new StringBuffer();
	private int media = CONTINUOUS;

	/**
	 * ! offset horizontal-dpi vertical-dpi height quantity, then PAGE-WIDTH.
	 */
	public void setForm(int offset, int horizontalResolution, int verticalResolution, int height, int width, int quantity)
	{
		buffer.append("! " + offset + " " + horizontalResolution + " " + verticalResolution + " " + height + " " + quantity + CRLF);
		buffer.append("PAGE-WIDTH " + width + CRLF);
	}

	/**
	 * GAP (0) and BLACK_MARK (1) sense the label's top and feed to the next one after printing;
	 * CONTINUOUS (2) prints on journal paper.
	 */
	public void setMedia(int media)
	{
		this.media = media;

		if(media == GAP)
			buffer.append("GAP-SENSE" + CRLF);
		else if(media == BLACK_MARK)
			buffer.append("BAR-SENSE" + CRLF);
		else
			buffer.append("JOURNAL" + CRLF);
	}

	/**
	 * TEXT font size x y data, rotated by 0, 90, 180 or 270 degrees for rotation 0 to 3. A non-zero
	 * count adds COUNT, which steps the text's number on each copy.
	 */
	public void printCPCLText(int rotation, int font, int size, int x, int y, String data, int count)
	{
		String[] commands = { "TEXT", "TEXT90", "TEXT180", "TEXT270" };

		buffer.append(commands[rotation & 3] + " " + font + " " + size + " " + x + " " + y + " " + data + CRLF);

		if(count != 0)
			buffer.append("COUNT " + count + CRLF);
	}

	/**
	 * "QRCODE": B QR x y M model U width, the data with its error correction level (0 to 3 for L,
	 * M, Q, H), ENDQR. "PDF-417": B PDF-417 x y XD width YD height C columns S level, ENDPDF.
	 * Rotation other than 0 prints vertically.
	 */
	public void printCPCL2DBarCode(int rotation, String type, int x, int y, int width, int height, int model, int errorCorrection, String data)
	{
		String command = rotation == 0 ? "B" : "VB";

		if(type.equals("QRCODE"))
		{
			buffer.append(command + " QR " + x + " " + y + " M " + model + " U " + width + CRLF);
			buffer.append(QR_ERROR_CORRECTION[errorCorrection & 3] + "A," + data + CRLF);
			buffer.append("ENDQR" + CRLF);
		}
		else
		{
			buffer.append(command + " PDF-417 " + x + " " + y + " XD " + width + " YD " + height + " C " + model + " S " + errorCorrection + CRLF);
			buffer.append(data + CRLF);
			buffer.append("ENDPDF" + CRLF);
		}
	}

	/**
	 * EXPANDED-GRAPHICS (EG, hex digits) at x, y; with compress, COMPRESSED-GRAPHICS (CG, the bytes
	 * themselves as ISO-8859-1 characters, half the size).
	 */
	public void printBitmap(Bitmap bitmap, int x, int y, int compress)
	{
		MonoImage image = new MonoImage(bitmap, MonoImage.DEFAULT_THRESHOLD, 0);

		buffer.append((compress != 0 ? "CG " : "EG ") + image.widthBytes + " " + image.height + " " + x + " " + y + " ");

		for(byte b : image.rows)
		{
			if(compress != 0)
				buffer.append((char) (b & 0xff));
			else
				buffer.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
		}

		buffer.append(CRLF);
	}

	/**
	 * Adds a command line as it is, with CRLF when newLine is set.
	 */
	public void userString(String command, boolean newLine)
	{
		buffer.append(command);

		if(newLine)
			buffer.append(CRLF);
	}

	/**
	 * Ends the form: FORM after a label, then PRINT.
	 */
	public void printForm() throws java.io.UnsupportedEncodingException
	{
		if(media != CONTINUOUS)
			buffer.append("FORM" + CRLF);

		buffer.append("PRINT" + CRLF);
	}

	public StringBuffer getBuffer()
	{
		return buffer;
	}

	public void clearBuffer()
	{
		buffer = new StringBuffer();
		media = CONTINUOUS;
	}
}
