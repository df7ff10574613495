package com.dravalor.jpos.printer;

import com.dravalor.jpos.request.RequestQueue;

import java.io.UnsupportedEncodingException;
import java.text.Bidi;
import java.text.Normalizer;

/**
 * Converts text for printers whose code page Java has no charset for, and queues it: Vietnamese
 * to VISCII and Persian to Windows-1256 in the order a left-to-right printer prints it. Other
 * text is sent by the caller in the charset given.
 */
public class OLEPOSCommand
{
	/** The characters of VISCII codes 0x80 to 0xFF. */
	private static final String VISCII_HIGH = "ẠẮẰẶẤẦẨẬẼẸẾỀỂỄỆỐỒỔỖỘỢỚỜỞỊỎỌỈỦŨỤỲÕắằặấầẩậẽẹếềểễệốồổỗỠƠộờởịỰỨỪỬơớƯÀÁÂÃẢĂẳẵÈÉÊẺÌÍĨỳĐứÒÓÔạỷừửÙÚỹỵÝỡưàáâãảăữẫèéêẻìíĩỉđựòóôõỏọụùúũủýợỮ";
	/** The characters that VISCII puts on codes 0x02, 0x05, 0x06, 0x14, 0x19 and 0x1E. */
	private static final String VISCII_LOW = "ẲẴẪỶỸỴ";
	private static final byte[] VISCII_LOW_CODES = { 0x02, 0x05, 0x06, 0x14, 0x19, 0x1e };

	private final String charSet;
	private final RequestQueue requestQueue;

	public OLEPOSCommand(RequestQueue requestQueue)
	{
		this("ISO-8859-1", requestQueue);
	}

	public OLEPOSCommand(String charSet, RequestQueue requestQueue)
	{
		this.charSet = charSet;
		this.requestQueue = requestQueue;
	}

	/**
	 * Each character, composed first, becomes its VISCII code; one VISCII lacks becomes '?'.
	 */
	public void convertSendViscii(String text)
	{
		String composed = Normalizer.normalize(text, Normalizer.Form.NFC);
		byte[] codes = new byte[composed.length()];

		for(int i=0; i<composed.length(); i++)
		{
			char c = composed.charAt(i);
			int high = VISCII_HIGH.indexOf(c);
			int low = VISCII_LOW.indexOf(c);

			if(high >= 0)
				codes[i] = (byte) (0x80 + high);
			else if(low >= 0)
				codes[i] = VISCII_LOW_CODES[low];
			else if(c < 0x80)
				codes[i] = (byte) c;
			else
				codes[i] = '?';
		}

		requestQueue.addRequest(codes);
	}

	/**
	 * Lays the text out in visual order (right-to-left runs reversed), turns Persian and Arabic
	 * digits into ASCII ones and encodes it in Windows-1256.
	 */
	public void convertSendFarsi(String text) throws UnsupportedEncodingException
	{
		Bidi bidi = new Bidi(text, Bidi.DIRECTION_DEFAULT_RIGHT_TO_LEFT);
		int runCount = bidi.getRunCount();
		byte[] levels = new byte[runCount];
		Integer[] runs = new Integer[runCount];

		for(int i=0; i<runCount; i++)
		{
			levels[i] = (byte) bidi.getRunLevel(i);
			runs[i] = i;
		}

		Bidi.reorderVisually(levels, 0, runs, 0, runCount);

		StringBuilder visual = new StringBuilder();

		for(Integer run : runs)
		{
			StringBuilder part = new StringBuilder(text.substring(bidi.getRunStart(run), bidi.getRunLimit(run)));

			visual.append((bidi.getRunLevel(run) & 1) != 0 ? part.reverse() : part);
		}

		for(int i=0; i<visual.length(); i++)
		{
			char c = visual.charAt(i);

			if(c >= '\u06f0' && c <= '\u06f9')
				visual.setCharAt(i, (char) ('0' + c - '\u06f0'));
			else if(c >= '\u0660' && c <= '\u0669')
				visual.setCharAt(i, (char) ('0' + c - '\u0660'));
			else if(c == '\u06cc')
				visual.setCharAt(i, '\u064a');
		}

		requestQueue.addRequest(visual.toString().getBytes("windows-1256"));
	}
}
