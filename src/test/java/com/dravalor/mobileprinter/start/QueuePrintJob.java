package com.dravalor.mobileprinter.start;

import android.print.PrintJobInfo;

import com.dravalor.mobileprinter.printservice2.PrintSpooler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import standin.PrinterLinks;
import standin.PrinterStandIn;

/**
 * Queues a PDF on MyPrintService as the Android print spooler does and tells how the job ended.
 * -Dpdf=FILE -Daddress=ADDRESS: an IPv4 address reaches a printer on TCP port 9100 (the
 * stand-in started with java stubs/standin/PrinterStandIn.java, which writes to -DprinterFile,
 * target/printer-out.bin by default); a Bluetooth MAC address or the USB ids 1 and 2 reach a
 * stand-in printer in this process. Run with -Dtest=QueuePrintJob (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class QueuePrintJob
{
	@Test
	public void queue() throws Exception
	{
		File pdf = new File(System.getProperty("pdf", "target/sample.pdf"));
		String address = System.getProperty("address", "127.0.0.1");
		File printerFile = new File(System.getProperty("printerFile", "target/printer-out.bin"));
		PrinterStandIn printer = new PrinterStandIn();

		if(!pdf.exists())
			PrintSpooler.pdf(pdf, 2);
		if(address.matches("[12]"))
			PrinterLinks.attachUsb(RuntimeEnvironment.getApplication(), printer, address.equals("1"));
		else
			PrinterLinks.attachBluetooth(printer);

		long before = printerFile.length();
		PrintSpooler spooler = new PrintSpooler();
		int state = spooler.print(pdf, address, 1, 120000);
		long received = address.contains(".") ? printerFile.length() - before : printer.received().length;

		String message = spooler.result() == null ? "(the service tells no message for USB)" : spooler.result();

		System.out.println("Job " + (state == PrintJobInfo.STATE_COMPLETED ? "completed" : "failed") + ": " + message);
		System.out.println("The printer received " + received + " bytes");
	}
}
