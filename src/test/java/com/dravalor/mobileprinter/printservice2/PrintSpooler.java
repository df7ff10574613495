/*
 * Plays the print system's side of MyPrintService under Robolectric. The constructor starts the
 * service, binds its IPrintService binder and registers this object as the client. discover opens
 * a discovery session and collects the printers the service adds into printers. print builds a
 * PrintJobInfo, queues it and polls until the service moves the job to completed or failed. The
 * service calls back through the client methods to read the job, set its state and pull the PDF
 * bytes, so job, document and message are shared between print and those callbacks.
 */
package com.dravalor.mobileprinter.printservice2;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.os.ParcelFileDescriptor;
import android.print.PrintDocumentInfo;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.IPrintService;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintService;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static com.dravalor.Idle.once;
import static com.dravalor.Idle.until;

/**
 * The Android print spooler's side of MyPrintService: binds it, runs discovery, queues a PDF job
 * and records how the job ends.
 */
public class PrintSpooler extends IPrintServiceClient.Stub
{
	public final MyPrintService service;
	public final IPrintService binder;
	/**
	 * Only appended to by onPrintersAdded and never cleared here, so callers clear it before
	 * discovering again.
	 */
	public final List<PrinterInfo> printers = new ArrayList<>();
	private PrintJobInfo job;
	private File document;
	/**
	 * The error text from the last setPrintJobState call, which result reports for a failed job.
	 */
	private String message;

	public PrintSpooler() throws Exception
	{
		service = Robolectric.setupService(MyPrintService.class);
		binder = IPrintService.Stub.asInterface(service.onBind(new Intent(PrintService.SERVICE_INTERFACE)));
		// The client is set before any other binder call so the service can report back; once then
		// runs the work these calls posted.
		binder.setClient(this);
		once();
	}

	public List<PrinterInfo> discover() throws Exception
	{
		binder.createPrinterDiscoverySession();
		once();
		// A null priority list asks for no particular printers first.
		binder.startPrinterDiscovery(null);
		once();
		// Returns the shared list itself, not a copy.
		return printers;
	}

	/**
	 * As the print dialog does, discovers the printers first; then queues the PDF for the printer
	 * and waits until the job has ended and its toast, if any, is shown. Returns the job's final
	 * state.
	 */
	public int print(File pdf, String printerLocalId, int copies, long timeoutMs) throws Exception
	{
		discover();
		// Resets the toasts so the wait below can only see this job's toast.
		ShadowToast.reset();
		document = pdf;
		job = new PrintJobInfo();
		job.setId(new PrintJobId());
		job.setLabel("job");
		// The local id picks the printer: one-character USB ids such as "1", or a MAC or host
		// address.
		job.setPrinterId(new PrinterId(new ComponentName(service, MyPrintService.class), printerLocalId));
		job.setCopies(copies);
		job.setDocumentInfo(new PrintDocumentInfo.Builder("job.pdf").build());
		job.setState(PrintJobInfo.STATE_QUEUED);

		binder.onPrintJobQueued(job);
		// Waits for a final state; for ids longer than one character it also waits for a toast, so
		// result has text to read.
		until(() -> ended() && (printerLocalId.length() == 1 || ShadowToast.getLatestToast() != null), timeoutMs);
		return job.getState();
	}

	private boolean ended()
	{
		// Only completed and failed end the wait; queued, started or blocked keep it polling.
		return job.getState() == PrintJobInfo.STATE_COMPLETED || job.getState() == PrintJobInfo.STATE_FAILED;
	}

	/** The failure message of the job, or the toast that told its result. */
	public String result()
	{
		// A completed job's result is the latest toast, which is null when none was shown.
		return job.getState() == PrintJobInfo.STATE_FAILED ? message : ShadowToast.getTextOfLatestToast();
	}

	/** A PDF of small pages, each with a black bar across its top half. */
	public static File pdf(File file, int pages) throws IOException
	{
		try (PDDocument pdf = new PDDocument())
		{
			for(int i=0; i<pages; i++)
			{
				// Pages are 96 by 48 points; the filled rectangle runs from y 24 to 48, the top
				// half, because PDF y grows upwards.
				PDPage page = new PDPage(new PDRectangle(96, 48));
				pdf.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(pdf, page))
				{
					content.addRect(0, 24, 96, 24);
					content.fill();
				}
			}
			pdf.save(file);
		}
		return file;
	}

	@Override
	public List<PrintJobInfo> getPrintJobInfos()
	{
		List<PrintJobInfo> active = new ArrayList<>();
		// Only a queued, started or blocked job is listed; once completed or failed, the list is
		// empty.
		if(job != null && (job.getState() == PrintJobInfo.STATE_QUEUED || job.getState() == PrintJobInfo.STATE_STARTED
				|| job.getState() == PrintJobInfo.STATE_BLOCKED))
			active.add(job);
		return active;
	}

	@Override
	public PrintJobInfo getPrintJobInfo(PrintJobId id)
	{
		// One job at a time, so the id is not checked.
		return job;
	}

	@Override
	public boolean setPrintJobState(PrintJobId id, int state, String error)
	{
		// Accepts every state the service sets, so the poll in print sees completion or failure.
		job.setState(state);
		message = error;
		return true;
	}

	@Override
	public boolean setPrintJobTag(PrintJobId id, String tag)
	{
		return true;
	}

	@Override
	public void writePrintJobData(ParcelFileDescriptor fd, PrintJobId id)
	{
		// Copies the whole PDF into the descriptor the service passes; an IOException is rethrown
		// unchecked because this override cannot declare it.
		try (InputStream in = new FileInputStream(document);
			 OutputStream out = new FileOutputStream(fd.getFileDescriptor()))
		{
			in.transferTo(out);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void setProgress(PrintJobId id, float progress)
	{
	}

	@Override
	public void setStatus(PrintJobId id, CharSequence status)
	{
	}

	@Override
	public void setStatusRes(PrintJobId id, int res, CharSequence packageName)
	{
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onPrintersAdded(ParceledListSlice list)
	{
		// Appends without dropping duplicates.
		printers.addAll(list.getList());
	}

	@Override
	public void onPrintersRemoved(ParceledListSlice list)
	{
	}

	@Override
	public void onCustomPrinterIconLoaded(PrinterId id, android.graphics.drawable.Icon icon)
	{
	}
}
