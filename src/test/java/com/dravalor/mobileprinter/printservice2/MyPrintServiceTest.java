package com.dravalor.mobileprinter.printservice2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.print.PrintAttributes.MediaSize;
import android.print.PrintJobInfo;
import android.print.PrinterInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.PrinterLinks;
import standin.PrinterStandIn;

import static com.dravalor.Idle.once;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyPrintServiceTest
{
	private static final String MAC = "00:11:22:33:44:55";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final PrinterStandIn printer = new PrinterStandIn();
	private PrintSpooler spooler;
	private File pdf;

	@Before
	public void setUp() throws Exception
	{
		spooler = new PrintSpooler();
		pdf = PrintSpooler.pdf(folder.newFile("two-pages.pdf"), 2);
		save("ConfigWebWidth", "0");
		save("ConfigWebDpi", "1");
	}

	@After
	public void tearDown() throws IOException
	{
		printer.close();
	}

	private void save(String name, String value) throws IOException
	{
		File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "temp");
		dir.mkdirs();
		try (FileWriter writer = new FileWriter(new File(dir, name)))
		{
			writer.write(value);
		}
	}

	private static int count(String text, String part)
	{
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void discoveryListsUsbPairedAndSavedPrintersWithTheSavedSettings() throws Exception
	{
		BluetoothDevice paired = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(paired));
		save("WFPrinter", "127.0.0.1\nprinter.local\n");
		save("ConfigWebWidth", "2");

		List<String> ids = new ArrayList<>();
		for(PrinterInfo info : spooler.discover())
			ids.add(info.getId().getLocalId());
		assertEquals(List.of("1", "2", MAC, "127.0.0.1"), ids);

		// ESC/POS adds the roll heights, scaled by A4 width over the 4 inch roll.
		List<MediaSize> sizes = spooler.printers.get(3).getCapabilities().getMediaSizes();
		assertEquals(9, sizes.size());
		assertEquals((int) (4000f * MediaSize.ISO_A4.getWidthMils() / 4000f), sizes.get(4).getHeightMils());

		save("ConfigEmulation", "1");
		spooler.printers.clear();
		spooler.discover();
		assertEquals(4, spooler.printers.get(0).getCapabilities().getMediaSizes().size());

		// A settings file with a trailing newline still lists every printer.
		save("ConfigWebScale", "1\n");
		spooler.printers.clear();
		spooler.discover();
		assertEquals(4, spooler.printers.size());
	}

	@Test
	public void escPosJobOverWifiSendsRasterCutsAndCopies() throws Exception
	{
		printer.listen(9100);
		save("ConfigCuttingOption", "1");

		assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.print(pdf, "127.0.0.1", 2, 30000));
		assertEquals("Printing complete", spooler.result());
		// 96 x 48 pt pages scaled to the 2 inch roll at 203 dpi: 384 dots, 192 lines each.
		assertEquals(48, printer.rasterWidthBytes());
		assertEquals(2 * 2 * 192, printer.rasterLines());
		assertEquals(4, printer.cuts());
		// The page's black top half prints black, its white bottom half white.
		byte[] received = printer.received();
		int raster = printer.text().indexOf("\u001dv0\u0000\u0030\u0000\u0080\u0000") + 8;
		assertEquals((byte) 0xff, received[raster]);
		assertEquals(0, received[raster + 48 * 128 - 1]);
	}

	@Test
	public void cpclJobOverWifiSendsOneFormPerPage() throws Exception
	{
		printer.listen(9100);
		save("ConfigEmulation", "1");
		save("ConfigMediaType", "1");
		save("ConfigCompressCheck", "1");

		assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.print(pdf, "127.0.0.1", 1, 30000));
		assertEquals("Printing complete", spooler.result());
		String text = printer.text();
		assertEquals(2, count(text, "! 0 200 200 2000 1\r\nPAGE-WIDTH 384\r\nGAP-SENSE\r\nCG 48 192 0 0 "));
		assertEquals(2, count(text, "FORM\r\nPRINT\r\n"));
	}

	@Test
	public void zplJobOverWifiSendsOneLabelPerPage() throws Exception
	{
		printer.listen(9100);
		save("ConfigEmulation", "2");
		save("ConfigCompressCheck", "1");

		assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.print(pdf, "127.0.0.1", 1, 30000));
		assertEquals("Printing complete", spooler.result());
		String text = printer.text();
		assertEquals(2, count(text, "^XA^POI^MNN^PW384^LL2000\r\n^FO0,0^GFA,9216,9216,48,"));
		assertEquals(2, count(text, "^PQ1^XZ"));
	}

	@Test
	public void escPosJobOverBluetooth() throws Exception
	{
		PrinterLinks.attachBluetooth(printer);

		assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.print(pdf, MAC, 1, 30000));
		assertEquals("Printing complete", spooler.result());
		assertEquals(2 * 192, printer.rasterLines());
	}

	@Test
	public void escPosJobOverUsb() throws Exception
	{
		// With no USB printer attached, the job is told as a connection failure.
		assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.print(pdf, "1", 1, 30000));
		once();
		assertTrue(spooler.result(), spooler.result().startsWith("[Connection failure]"));

		PrinterLinks.attachUsb(RuntimeEnvironment.getApplication(), printer, true);

		assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.print(pdf, "1", 1, 30000));
		assertEquals(2 * 192, printer.rasterLines());
	}

	@Test
	public void paperEmptyStopsTheJobAndIsTold() throws Exception
	{
		printer.listen(9100);
		printer.status = PrinterStandIn.Status.PAPER_EMPTY;

		assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.print(pdf, "127.0.0.1", 1, 30000));
		assertTrue(spooler.result(), spooler.result().startsWith("[Printer error]\r\nPaper empty"));
		assertEquals(0, printer.rasterLines());

		// Paper that runs out after the first page stops the job once the timeout has passed.
		printer.status = PrinterStandIn.Status.READY;
		save("ConfigTimeout", "1");
		new Thread(() -> {
			while(printer.rasterLines() == 0)
				Thread.onSpinWait();
			printer.status = PrinterStandIn.Status.PAPER_EMPTY;
		}).start();
		assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.print(pdf, "127.0.0.1", 1, 30000));
		assertTrue(spooler.result(), spooler.result().startsWith("Paper empty"));
		assertEquals(192, printer.rasterLines());
	}

	@Test
	public void noPrinterAtTheAddressIsAConnectionFailure() throws Exception
	{
		assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.print(pdf, "127.0.0.2", 1, 30000));
		assertEquals("[Connection failure]\r\n" + RuntimeEnvironment.getApplication().getString(R.string.dev_check_msg), spooler.result());
	}

	@Test
	public void settingsActivityOpens()
	{
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertFalse(activity.isFinishing());
	}
}
