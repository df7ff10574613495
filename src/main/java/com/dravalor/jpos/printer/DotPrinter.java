package com.dravalor.jpos.printer;

import com.dravalor.jpos.command.ESCPOS;
import com.dravalor.jpos.request.BlockingReadStatus;
import com.dravalor.jpos.request.RequestQueue;
import com.dravalor.jpos.request.TimeOutChecker;
import com.dravalor.port.android.DeviceConnection;
import com.dravalor.port.android.USBPortConnection;
import com.dravalor.port.android.WiFiPortConnection;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * <p>
 * 본 클래스를 사용하면 일반 범용 프린터의 제어 및 인쇄를 할 수 있다.
 * </p>
 * 
 */
public class DotPrinter
{
	public static final byte ESC = 0x1b;
	public static final byte FS = 0x1c;
	public static final byte GS = 0x1d;
	public static final byte CR = 0x0d;
	public static final byte LF = 0x0a;
	public static final byte EOT = 0x04;
	public static final byte DLE = 0x10;

	protected ESCPOS escpos;
	private static final String defaultCharset = "ISO-8859-1";
	private String charSet;
	private int blockingTimeout = 5000;
	private int lineSpacing = 16;
	private boolean asbMode;
	protected RequestQueue requestQueue;
	private DeviceConnection connection;
	private final int sts_drawer_close = 0x04;

	/*****************/
	/** for VISCII / FARSI **/
	private OLEPOSCommand olepos;
	private boolean bViscii;
	private boolean bFarsi;
	/*****************/

	/**
	 * 생성자
	 * 
	 * @param charsetName
	 *            인쇄할 문자열의 인코딩 타입
	 */
	public DotPrinter(String charsetName)
	{
		/************************************ VISCII : Vietnamese ****************************************/
		if (charsetName.equalsIgnoreCase("VISCII")) {
			// VISCII and FARSI text is converted by olepos, so the Java charset stays ISO-8859-1.
			// setUTF8Mode is not called on these two paths.
			charSet = defaultCharset;				// select ISO-8859-1
			escpos = new ESCPOS();
			requestQueue = RequestQueue.getInstance();
			olepos = new OLEPOSCommand(requestQueue);
			bViscii = true;
		/************************************** FARSI : Persia *******************************************/	
		} else if (charsetName.equalsIgnoreCase("FARSI")) {
			charSet = defaultCharset;				// select ISO-8859-1
			escpos = new ESCPOS();
			requestQueue = RequestQueue.getInstance();
			olepos = new OLEPOSCommand(requestQueue);
			bFarsi = true;
		/*************************************************************************************************/
		} else {
			charSet = charsetName;
			escpos = new ESCPOS();
			requestQueue = RequestQueue.getInstance();
			olepos = new OLEPOSCommand(charsetName,requestQueue);
			// Every other charset name queues a 3-byte ESC X request. The no-argument constructor
			// lands here too, so it queues UTF-8 off.
			setUTF8Mode(charSet);
			bViscii = false;
		}
	}
	
	/**
	 * 생성자(인쇄할 문자열은 ISO-8859-1 인코딩)
	 */
	public DotPrinter()
	{
		this(defaultCharset);
	}

	/**
	 * USB와 WiFi 타입에서 데이터 수신을 위해 사용하는 함수
	 *
	 * @param buf
	 * 수신받을 데이터
	 * @throws IOException
	 */
	private int readByteData(byte[] buf) throws IOException, InterruptedException
	{
		// Without a connection object the read goes through BlockingReadStatus, bounded by
		// blockingTimeout (5000 by default).
		if(connection == null) {
			BlockingReadStatus brs = new BlockingReadStatus(blockingTimeout);
			return brs.readData(buf);
		}

		//연결 객체가 있는 경우 USB와 WiFi 타입만 처리한다.
		if(connection instanceof WiFiPortConnection){
			return connection.readData(buf);
		}else if(connection instanceof USBPortConnection){
			connection.setDevTimeout(blockingTimeout);
			return connection.readData(buf);
		}

		return -1;
	}

	/**
	 * UTF-8 인코딩 모드를 설정 / 해제 한다.<br>
	 * OLE POS Dot Command가 지원 가능한 프린터에서만 유효하다.<br><br>
	 * 
	 * @param charset
	 *            프린터에 설정할 CharSet변경 명령<br>
	 */
	public void setUTF8Mode(String charset)
	{
		byte request[] = new byte[3];

		request[0] = ESC;
		request[1] = 0x58;
		// The name is matched ignoring case, so "utf-8" also sends 1. Any other name sends 0.
		if(charset.equalsIgnoreCase("UTF-8"))
			request[2] = 1;
		else
			request[2] = 0;

		requestQueue.addRequest(request);
	}

	/**
	 * 문자열을 인쇄한다.
	 * 
	 * @param str
	 *            인쇄할 문자열
	 */
	public void printString(String str) throws UnsupportedEncodingException
	{
		if(bViscii)	{																// VISCII (Vietnamese)
			olepos.convertSendViscii(str);
		} else if(bFarsi) {															// FARSI (Persia)
			olepos.convertSendFarsi(str);
		} else 	{ 																	// others
			requestQueue.addRequest(str.getBytes(charSet));
		}
	}

	/**
	 * byte 명령을 전송한다.
	 * 
	 * @param data
	 *            전송할 명령 버퍼
	 */
	public void sendByte(byte[] data)
	{
		requestQueue.addRequest(data, false);
	}

	/**
	 * 데이터를 수신한다.
	 * 
	 * @param answer
	 *            수신 버퍼
	 * @return 수신 상태 반환
	 * @throws IOException
	 */
	public int receiveByte(byte[] answer) throws IOException, InterruptedException
	{
		return readByteData(answer);
	}

	/**
	 * dot command를 지원하는 프린터에서 문자열을 인쇄할 때 사용되는 함수
	 * 
	 * @param data
	 *            인쇄할 문자열의 문자열
	 * @param align_position
	 *            문자열의 정렬 상태
	 * @param font
	 *            출력할 폰트
	 */
	public void printText(String data, int align_position, int font) throws UnsupportedEncodingException
	{
		// Alignment and font are queued before the text and both reset to 0 after it, so they
		// apply only to this call's text.
		requestQueue.addRequest(this.dotCommand(ESC, 'a', align_position));

		requestQueue.addRequest(this.dotCommand(ESC, '!', font));
		
		if(bViscii) {															// VISCII (Vietnamese) 
			olepos.convertSendViscii(data);
		} else if(bFarsi) {														// FARSI (Persia)
			olepos.convertSendFarsi(data);
		} else { 																// others
			requestQueue.addRequest(data.getBytes(charSet));
		}
		
		// The two 3-byte reset commands are packed into one 6-byte request. The 256-byte buffer is
		// only staging.
		byte temp[] = new byte[256];
		System.arraycopy(this.dotCommand(ESC, 'a', 0), 0, temp, 0, this.dotCommand(ESC, 'a', 0).length);
		int temp_count = this.dotCommand(ESC, 'a', 0).length;
		System.arraycopy(this.dotCommand(ESC, '!', 0), 0, temp, temp_count, this.dotCommand(ESC, '!',
				0).length);
		temp_count += this.dotCommand(ESC, '!', 0).length;

		final byte[] endTemp = new byte[temp_count];
		System.arraycopy(temp, 0, endTemp, 0, temp_count);
		requestQueue.addRequest(endTemp);
	}
	
	
	/**
	 * 문자열 색상 반전(<ESC > r)
	 * @param nColor
	 */
	public void setColor(int nColor)
	{
		requestQueue.addRequest(this.dotCommand(ESC, 'r', nColor));
	}

	/**
	 * esc 3 명령을 사용할 때 라인간 간격을 설정한다.<br>
	 * 
	 * @param nSpacing
	 *            설정할 라인 스페이싱 값
	 */
	public void setLineSpacing(int nSpacing)
	{
		// The value is narrowed to a byte and stored sign-extended: 200 is kept as -56, and
		// dotCommand's cast sends it as 0xC8 again. Values above 255 wrap, so 256 becomes 0.
		lineSpacing = (byte) nSpacing;
	}

	/**
	 * Bitmap 인쇄 함수
	 * 
	 * @param fileName
	 *            인쇄할 그림 파일
	 * @param align_position
	 *            그림의 정렬 상태
	 * @return 출력 성공 =0, 출력 실패=-1
	 */
	public int printBitmap(final String fileName, int align_position) throws IOException
	{
		int[] bitmapSize = new int[2];

		BMP bmp = new BMP();

		int[] monoBit = null;

		try {
			// Any exception from loading the bitmap is printed and leaves monoBit null, so the
			// method returns -1.
			monoBit = bmp.bitmapHandling(fileName, bitmapSize, false);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		if (monoBit == null)
			return -1;

		// Pixel sizes become byte counts, rounded up: a 100 x 50 image gives {13, 7}.
		for (int i = 0; i < 2; i++) {
			if (bitmapSize[i] % 8 != 0)
				bitmapSize[i] = bitmapSize[i] / 8 + 1;
			else
				bitmapSize[i] = bitmapSize[i] / 8;
		}

		final byte[] data;
		data = new byte[monoBit.length];
		for (int i = 0; i < monoBit.length; i++) {
			data[i] = (byte) monoBit[i];
		}

		// Both sizes are now multiples of 8. The 100 x 50 example gives width 104, totalh 56 and
		// maxHeight 7. monoBit must hold at least width * maxHeight values or the copy below
		// throws.
		final int width = bitmapSize[0] * 8;
		final int totalh = bitmapSize[1] * 8;
		int count = width;
		final byte[] dot_data = new byte[count];
		int maxHeight;
		int n1;

		if (totalh < 8) {
			maxHeight = 1;
		}

		else {
			int remainder = totalh % 8;
			maxHeight = totalh / 8;
			if (remainder != 0)
				maxHeight++;
		}

		// The width goes out as its low byte plus n1 as the high byte. For example, 304 dots are
		// sent as 48 with n1 = 1, and 576 as 64 with n1 = 2.
		if (width > 255) {
			n1 = width / 256;
		}
		else {
			n1 = 0;
		}

		final byte[] test = { LF };
		int count_data = 0;

		if (data != null) {
			requestQueue.addRequest(this.dotCommand(ESC, 'a', align_position));
			requestQueue.addRequest(this.dotCommand(ESC, '3', lineSpacing));

			// Each pass sends one strip of width bytes and then an LF, using the line spacing
			// queued just before the loop.
			for (int qq = 0; qq < maxHeight; qq++) {
				System.arraycopy(data, count_data, dot_data, 0, count);
				requestQueue.addRequest(escpos.ESC_Dot((byte) 0x01, (byte) width, (byte) n1, dot_data));
				requestQueue.addRequest(test);
				count_data += count;
			}

			byte temp[] = new byte[256];
			System.arraycopy(this.dotCommand(ESC, 'a', 0), 0, temp, 0, this.dotCommand(ESC, 'a', 0).length);
			int temp_count = this.dotCommand(ESC, 'a', 0).length;
			System.arraycopy(this.dotCommand(ESC, '3', 24), 0, temp, temp_count, this.dotCommand(ESC, '!', 24).length);
			temp_count += this.dotCommand(ESC, '!', 24).length;

			final byte[] endTemp = new byte[temp_count];
			System.arraycopy(temp, 0, endTemp, 0, temp_count);
			requestQueue.addRequest(endTemp);
			return 0;
		}

		return -1;
	}

	/**
	 * 전송할 line 수만큼 LF을 전송한다.
	 * 
	 * @param nlineFeed
	 *            LF(\n) 전송 line 수
	 */
	public void lineFeed(int nlineFeed)
	{
		// A count of zero or less queues an empty byte array.
		String strFeedLine = "";
		for (int j = 0; j < nlineFeed; j++) {
			strFeedLine += "\n";
		}

		try {
			requestQueue.addRequest(strFeedLine.getBytes(charSet));
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * ASB 기능 설정 여부 반환. <br>
	 * 
	 * @return ASB가 설정되었는지 여부에 따라 설정되어 있으면 TRUE를, 아니면 FALSE를 반환한다. <br>
	 */
	public boolean isASBMode()
	{
		return asbMode;
	}
	
	/**
	 * ASB on 명령<br>
	 * 
	 */
	public int asbOn()
	{
		// ASB is only toggled on a state change. Calling it in the state already set sends nothing
		// and returns -1.
		if(asbMode == false) {
			requestQueue.addRequest(escpos.GS_a(15),false);
			asbMode = true;
			return 0;
		}
		return -1;
	}

	/**
	 * ASB off 명령<br>
	 * 
	 */
	public int asbOff()
	{
		if(asbMode == true) {
			requestQueue.addRequest(escpos.GS_a(0),false);
			asbMode = false;
			return 0;
		}
		return -1;
	}

	/**
	 * 드로워의 상태를 반환한다.
	 * 
	 * @return 드로워 open 상태=1, 드로워 close 상태=0, 지원하지 않는 경우=-1
	 * @throws java.io.IOException
	 */
	public int drawerSts() throws IOException, InterruptedException
	{
		byte[] answer = new byte[1];

		// While ASB is on, the drawer is not queried and the result is -1, the same as no answer.
		if(asbMode == false) {
			requestQueue.addRequest(escpos.DLE_EOT(0x01),false);
			// There is a 100 ms pause after DLE EOT 1 before reading the reply.
			Thread.sleep(100);
			if (-1 < readByteData(answer)) {
				// Reply bit 0x04 set gives 1 (open per the javadoc), clear gives 0. A read of 0
				// bytes also lands here with answer[0] = 0 and returns 0.
				if ((answer[0] & sts_drawer_close) > 0) { // when the drawer in
															// OPEN mode.
					return 1; // readable.
				}
				else { // when the drawer in CLOSE mode.
					return 0; // readable.
				}
			}
			else {
				return -1; // No answerback.
			}
		} else {
			return -1;
		}
	}

	/**
	 * 드로워를 open 한다.
	 * 
	 * @param drawerIndex
	 *            (0x00/0x01)핀의 종류를 설정한다. 0x01로 설정을 권장함.<br>
	 * @param activateTime
	 *            Pulse on time.<br>
	 * @param deactivateTime
	 *            Pulse off time.<br>
	 */
	public void openDrawer(int drawerIndex, int activateTime, int deactivateTime)
	{
		requestQueue.addRequest(escpos.ESC_p(drawerIndex, activateTime,deactivateTime));
	}

	/**
	 * 용지를 절단한다.
	 * 
	 * @param mode
	 *            0 - 용지 완전 절단 그 외 - 용지 부분 절단
	 */
	public void cutPaper(int mode)
	{
		final byte[] cut_total = new byte[] { ESC, 0x69 };

		final byte[] cut_partial = new byte[] { ESC, 0x6d };

		if (mode == 0) {
			requestQueue.addRequest(cut_total);
		}
		else {
			requestQueue.addRequest(cut_partial);
		}
	}

	/**
	 * 용지를 feed 한 후 절단한다.
	 */
	public void feedAndCut()
	{
		// The fourth byte stays 0, so the command sent is GS V 0x42 0.
		final byte[] cut = new byte[4];
		cut[0] = GS;
		cut[1] = 0x56;
		cut[2] = 0x42;
		requestQueue.addRequest(cut);

	}

	/**
	 * 프린터의 정보를 반환한다.
	 * 
	 * @param cmd
	 *            상태 정보를 요청하는 명령어.
	 * @param cmdLen
	 *            명령어 길이. 0일 시에는 cmd모두 보내지도록 설정됨.
	 * @param data
	 *            명령의 응답값을 저장할 문자열
	 * @return 반환된 데이터의 길이. 없으면 0 반환
	 */
	public int getPrinterInfo(byte[] cmd, int cmdLen, byte[] data)
	{
		byte[] answer = new byte[256];
		byte[] tmp;
		int nBytes;

		// A cmdLen of 0 sends all of cmd, otherwise only the first cmdLen bytes. A cmdLen larger
		// than cmd.length makes arraycopy throw.
		if(cmdLen == 0) {
			tmp = new byte[cmd.length];
			System.arraycopy(cmd, 0, tmp, 0, cmd.length);
		}
		else {
			tmp = new byte[cmdLen];
			System.arraycopy(cmd, 0, tmp, 0, cmdLen);
		}

		Thread timeout = null;

		requestQueue.addRequest(tmp, false);

		try {
			// The read starts 200 ms after the request. With no connection, a TimeOutChecker
			// thread runs beside the read and is interrupted if the read returns first.
			Thread.sleep(200);
			//연결 객체가 없는 경우 TimeOutChecker 사용
			if(connection == null) {
				timeout = new Thread(new TimeOutChecker(tmp, blockingTimeout));
				timeout.start();
			}
			nBytes = readByteData(answer);
			if(timeout != null && timeout.isAlive())
				timeout.interrupt();
		}
		catch (Exception e) {
			// Any exception returns -1, while a failed or empty read returns 0. data must hold up
			// to 256 bytes.
			return -1;
		}

		if (nBytes < 0) {
			return 0;
		}

		if (nBytes >= 1) {
			for (int i = 0; i < nBytes; i++)
				data[i] = answer[i];

			return nBytes;
		}
		else {
			return 0;
		}
	}

	/**
	 * Param 값 변경용
	 * 
	 * @param data : 변경할 메뉴 종류
	 * @param nLen : 길이
	 * @return 결과
	 */
	public int setPrinterInfo(byte[] data,int nLen) {
		
		byte tmp[];
		
		// Same length rule as getPrinterInfo. The result is always 0 because the bytes are only
		// queued.
		if(nLen==0) {
			tmp = new byte[data.length];
			System.arraycopy(data,0,tmp,0,data.length);
		} else {
			tmp = new byte[nLen];
			System.arraycopy(data,0,tmp,0,nLen);
		}
		requestQueue.addRequest(tmp,false);
		
		return 0;
	}
	
	/**
	 * Builds a 3-byte command. n keeps only its low 8 bits, so 300 is sent as 44.
	 */
	private byte[] dotCommand(byte c1, char c2, int n)
	{
		byte result[];

		result = new byte[3];

		result[0] = c1;
		result[1] = (byte) c2;
		result[2] = (byte) n;

		return result;
	}
}
