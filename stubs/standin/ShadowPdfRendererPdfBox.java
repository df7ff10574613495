/*
 * Loads the whole PDF into PDFBox for the page shadow to read; openPage checks neither the index
 * nor an already open page, unlike Android, which throws.
 */
package standin;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.IOException;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

/**
 * Stand-in for the platform part Robolectric lacks: android.graphics.pdf.PdfRenderer needs the
 * native pdfium library. This one hands the document on to Apache PDFBox.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRendererPdfBox
{
	@RealObject
	private PdfRenderer real;

	private ParcelFileDescriptor input;
	PDDocument document;
	PDFRenderer renderer;

	@Implementation
	protected void __constructor__(ParcelFileDescriptor input) throws IOException
	{
		this.input = input;
		document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
		renderer = new PDFRenderer(document);
	}

	@Implementation
	protected int getPageCount()
	{
		return document.getNumberOfPages();
	}

	@Implementation
	protected PdfRenderer.Page openPage(int index)
	{
		return ReflectionHelpers.callConstructor(PdfRenderer.Page.class, from(PdfRenderer.class, real), from(int.class, index));
	}

	@Implementation
	protected void close()
	{
		try
		{
			document.close();
			input.close();
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
