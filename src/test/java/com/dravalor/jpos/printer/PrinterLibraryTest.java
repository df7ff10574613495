package com.dravalor.jpos.printer;

import com.dravalor.port.android.WiFiPort;
import com.dravalor.port.android.WiFiPortConnection;
import com.dravalor.request.android.RequestHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import standin.PrinterStandIn;

import static com.dravalor.Idle.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The library's own calls as a caller makes them, over Wi-Fi to the stand-in printer.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterLibraryTest
{
	/**
	 * Holds the BMP files the bitmap test writes; JUnit deletes them after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Tests switch its status field to make it report paper empty, stay busy or stay silent.
	 */
	private final PrinterStandIn printer = new PrinterStandIn();
	private Thread handler;

	@Before
	public void setUp() throws Exception
	{
		printer.listen(9100);
		WiFiPort.getInstance().connect("127.0.0.1");
		// The handler picks the port connected last when it starts and returns at once if that
		// port has no streams, so it must start after connect.
		handler = new Thread(new RequestHandler());
		handler.start();
	}

	@After
	public void tearDown() throws Exception
	{
		handler.interrupt();
		WiFiPort.getInstance().disconnect();
		printer.close();
	}

	private byte[] receivedAfter(int start, int length) throws InterruptedException
	{
		until(() -> printer.received().length >= start + length, 5000);
		return Arrays.copyOfRange(printer.received(), start, start + length);
	}

	private static byte[] bytes(int... values)
	{
		// Each int is narrowed to a byte, so 0xff becomes -1 and arrays compare by raw bits.
		byte[] b = new byte[values.length];
		for(int i=0; i<values.length; i++)
			b[i] = (byte) values[i];
		return b;
	}

	@Test
	public void cpclStatusDecodesReadyPaperEmptyAndSilence() throws Exception
	{
		CPCLPrinter cpcl = new CPCLPrinter();

		assertEquals(0, cpcl.printerCheck(3000));
		assertEquals(0, cpcl.status());
		assertEquals(0, cpcl.printerResults(3000));

		printer.status = PrinterStandIn.Status.PAPER_EMPTY;
		assertEquals(0, cpcl.printerCheck(3000));
		assertEquals(0x02, cpcl.status());
		cpcl.setForm(0, 200, 200, 100, 384, 1);
		assertEquals(0x02, cpcl.printForm(true));

		// A printer that stays busy is polled until the timeout, then left.
		printer.status = PrinterStandIn.Status.BUSY;
		// Runs on its own thread with a 10-second bound, so a call that never returns fails the
		// test instead of hanging; its result is not checked.
		FutureTask<Integer> busy = new FutureTask<>(() -> cpcl.printerResults(500));
		new Thread(busy).start();
		busy.get(10, TimeUnit.SECONDS);

		printer.status = PrinterStandIn.Status.SILENT;
		// With no reply within the 500 ms timeout, the result is 0x100.
		assertEquals(0x100, cpcl.printerResults(500));
	}

	@Test
	public void cpclModelIsUnknownForAnOtherReplyAndMinusOneForNone()
	{
		CPCLPrinter cpcl = new CPCLPrinter();
		assertEquals(0, cpcl.getModel());

		printer.status = PrinterStandIn.Status.SILENT;
		assertEquals(-1, cpcl.getModel());
	}

	@Test
	public void cpclPrintGS1SplitsTheDataIntoItsAIs() throws Exception
	{
		CPCLPrinter cpcl = new CPCLPrinter(new WiFiPortConnection("127.0.0.1"));
		cpcl.setForm(0, 200, 200, 200, 384, 1);

		// The data splits into AI 01 with 14 digits, AI 17 with 6, then variable-length AI 10
		// taking the rest, as the expected bracketed line shows; "ABC" starts with no AI and
		// returns -1.
		assertEquals(0, cpcl.printGS1(0, "GS1-128", 10, 20, 2, 50, "01095011010209171725010110ABC123"));
		assertEquals(-1, cpcl.printGS1(0, "GS1-128", 10, 20, 2, 50, "ABC"));
		// AI 91 other than 17 characters long is variable-length, like AI 10.
		assertEquals(0, cpcl.printGS1(0, "GS1-128", 10, 20, 2, 50, "91ABCDEF10XY"));
		cpcl.printForm();

		until(() -> printer.text().contains("PRINT\r\n"), 5000);
		assertTrue(printer.text().contains("B GS1-128 10 20 2 50 [01]09501101020917[17]250101[10]ABC123\r\n"));
		assertTrue(printer.text().contains("B GS1-128 10 20 2 50 [91]ABCDEF[10]XY\r\n"));
	}

	@Test
	public void dotPrinterSendsTextInItsCharsets() throws Exception
	{
		new DotPrinter().printText("Total", 1, 8);
		// ESC X 0, ESC a 1, ESC ! 8, the five letters, then ESC a 0 and ESC ! 0 to restore the
		// defaults: 3 + 3 + 3 + 5 + 3 + 3 = 20 bytes.
		assertArrayEquals(bytes(0x1b, 'X', 0, 0x1b, 'a', 1, 0x1b, '!', 8, 'T', 'o', 't', 'a', 'l', 0x1b, 'a', 0, 0x1b, '!', 0),
				receivedAfter(0, 20));

		// VISCII: ệ is 0xAE, Đ 0xD0; Persian goes out right to left in Windows-1256.
		new DotPrinter("VISCII").printString("Việt Đ");
		// Offsets continue from the first 20 bytes: 6 VISCII bytes at 20, then 4 bytes at 26 and 4
		// at 30.
		assertArrayEquals(bytes('V', 'i', 0xae, 't', ' ', 0xd0), receivedAfter(20, 6));
		new DotPrinter("FARSI").printString("سلام");
		assertArrayEquals(bytes(0xe3, 0xc7, 0xe1, 0xd3), receivedAfter(26, 4));
		// Windows-1256 has no Persian yeh (U+06CC): it goes out as the Arabic yeh, 0xED.
		new DotPrinter("FARSI").printString("\u0642\u06cc\u0645\u062a");
		assertArrayEquals(bytes(0xca, 0xe3, 0xed, 0xde), receivedAfter(30, 4));
	}

	@Test
	public void dotPrinterPrintsABmpFileAsBitImageStrips() throws Exception
	{
		// 16 x 8 pixels, 1 bit: the left half black (palette 0), the right half white.
		ByteBuffer bmp = ByteBuffer.allocate(62 + 32).order(ByteOrder.LITTLE_ENDIAN);
		// File header: "BM", a file size of 94 (62 header and palette bytes plus 32 pixel bytes),
		// a reserved 0, and pixel data at offset 62.
		bmp.put((byte) 'B').put((byte) 'M').putInt(94).putInt(0).putInt(62);
		// Info header: 40 bytes, width 16, height 8 (positive, so rows run bottom-up), 1 plane, 1
		// bit per pixel, no compression, 32 image bytes and 2 palette colours.
		bmp.putInt(40).putInt(16).putInt(8).putShort((short) 1).putShort((short) 1).putInt(0).putInt(32)
				.putInt(0).putInt(0).putInt(2).putInt(0);
		bmp.putInt(0x000000).putInt(0xffffff);
		// Each row is 4 bytes: 0x00 gives the left 8 pixels palette 0, 0xff gives the right 8
		// palette 1, and 2 zero bytes pad the row to a 4-byte boundary.
		for(int row=0; row<8; row++)
			bmp.put((byte) 0x00).put((byte) 0xff).put((byte) 0).put((byte) 0);
		File file = folder.newFile("half.bmp");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(bmp.array());
		}

		DotPrinter dot = new DotPrinter("ISO-8859-1");
		assertEquals(0, dot.printBitmap(file.getPath(), 1));
		// Reads 28 bytes from offset 3: 6 setup bytes, the 5-byte bit-image header, 16 column
		// bytes and a line feed.
		byte[] strip = receivedAfter(3, 6 + 5 + 16 + 1);
		// ESC * 1 carries width 16 as a low byte and a high byte (16, 0); the black left half
		// gives eight 0xff columns and the white half gives zeros.
		assertArrayEquals(bytes(0x1b, 'a', 1, 0x1b, '3', 16, 0x1b, '*', 1, 16, 0), Arrays.copyOfRange(strip, 0, 11));
		assertArrayEquals(bytes(0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0, 0, 0, 0, 0, 0, 0, 0),
				Arrays.copyOfRange(strip, 11, 27));
		assertEquals(0x0a, strip[27]);
		// An empty file holds no BMP, so the call returns -1.
		assertEquals(-1, dot.printBitmap(folder.newFile("empty.bmp").getPath(), 1));

		// 513 x 8 pixels, 24 bits stored blue, green, red: rows padded to 1540 bytes and the image
		// size by two more. Two orange columns (light) and the rest black; 520 dots is 8 + 2 * 256.
		ByteBuffer rgb = ByteBuffer.allocate(54 + 1540 * 8 + 2).order(ByteOrder.LITTLE_ENDIAN);
		rgb.put((byte) 'B').put((byte) 'M').putInt(rgb.capacity()).putInt(0).putInt(54);
		rgb.putInt(40).putInt(513).putInt(8).putShort((short) 1).putShort((short) 24).putInt(0).putInt(1540 * 8 + 2);
		// Pixels 0 and 1 of each row get green 100 and red 255 at byte offsets 1, 2, 4 and 5, with
		// blue left at 0.
		for(int row=0; row<8; row++)
			rgb.put(54 + row * 1540 + 1, (byte) 100).put(54 + row * 1540 + 2, (byte) 0xff)
					.put(54 + row * 1540 + 4, (byte) 100).put(54 + row * 1540 + 5, (byte) 0xff);
		File wide = folder.newFile("wide.bmp");
		try (FileOutputStream out = new FileOutputStream(wide))
		{
			out.write(rgb.array());
		}

		assertEquals(0, dot.printBitmap(wide.getPath(), 1));
		// Bytes 6 to 10 of the band are ESC * 1 with width 520 as 8 + 2 * 256. Of the 520 columns,
		// the two orange pixels print as 0, the other 511 image columns as 0xff, and the 7 columns
		// past the image stay 0.
		byte[] band = receivedAfter(37, 6 + 5 + 520);
		assertArrayEquals(bytes(0x1b, '*', 1, 8, 2), Arrays.copyOfRange(band, 6, 11));
		byte[] columns = new byte[520];
		Arrays.fill(columns, 2, 513, (byte) 0xff);
		assertArrayEquals(columns, Arrays.copyOfRange(band, 11, 531));
	}

	@Test
	public void dotPrinterDrawerAndCut() throws Exception
	{
		DotPrinter dot = new DotPrinter();
		assertEquals(0, dot.drawerSts());
		dot.openDrawer(0, 25, 250);
		dot.cutPaper(0);
		dot.cutPaper(1);
		dot.feedAndCut();
		// drawerSts sent 0x10 0x04 1; openDrawer appears as ESC p 0 25 250, cutPaper(0) as ESC i,
		// cutPaper(1) as ESC m, and feedAndCut as GS V 0x42 0.
		assertArrayEquals(bytes(0x10, 0x04, 1, 0x1b, 'p', 0, 25, 250, 0x1b, 'i', 0x1b, 'm', 0x1d, 'V', 0x42, 0), receivedAfter(3, 16));

		assertEquals(0, dot.asbOn());
		assertEquals(-1, dot.drawerSts());
	}

	@Test
	public void escPosStatusDecodesPaperEmptyAndNoReply() throws Exception
	{
		ESCPOSPrinter pos = new ESCPOSPrinter();
		assertEquals(0, pos.printerSts());
		assertEquals(0, pos.printerResults(3000));

		printer.status = PrinterStandIn.Status.PAPER_EMPTY;
		// 16 | 32 sets both bits at once for paper empty; a missing reply gives 256, the same
		// value as the CPCL 0x100.
		assertEquals(16 | 32, pos.printerSts());
		assertEquals(16 | 32, pos.printerResults(3000));

		printer.status = PrinterStandIn.Status.SILENT;
		assertEquals(256, pos.printerSts());
		assertEquals(256, pos.printerResults(500));
	}

	@Test
	public void zplCompressedImageRunsAndRepeatedRows() throws Exception
	{
		// In a 64 x 3 bitmap, rows 0 and 1 have 40 black pixels (5 bytes, or 10 hex F digits)
		// followed by white, and row 2 is all white.
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(64, 3, android.graphics.Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(android.graphics.Color.WHITE);
		for(int x=0; x<40; x++)
		{
			bitmap.setPixel(x, 0, android.graphics.Color.BLACK);
			bitmap.setPixel(x, 1, android.graphics.Color.BLACK);
		}

		new ZPLPrinter().printImage(bitmap, 5, 6, 1);
		// In ^GFA,24,24,8 the total and image byte counts are 8 bytes per row times 3 rows. In the
		// data, P is a run count of 10 for F, a comma fills the rest of a row with zeros, and a
		// colon repeats the previous row.
		until(() -> printer.text().endsWith("^FS\r\n"), 5000);
		// Row: 10 F digits then zeros; the second row repeats it; the third is all zeros.
		assertEquals("^FO5,6^GFA,24,24,8,PF,:,^FS\r\n", new String(printer.received(), StandardCharsets.ISO_8859_1));
	}
}
