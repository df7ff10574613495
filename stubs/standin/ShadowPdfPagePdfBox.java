package standin;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Stand-in for the platform part Robolectric lacks: a PdfRenderer.Page drawn by Apache PDFBox.
 * Width and height are the page box in points; render draws the page scaled to the bitmap.
 */
@Implements(PdfRenderer.Page.class)
public class ShadowPdfPagePdfBox
{
	private ShadowPdfRendererPdfBox document;
	private int index;

	@Implementation
	protected void __constructor__(PdfRenderer renderer, int index)
	{
		this.document = Shadow.extract(renderer);
		this.index = index;
	}

	private PDRectangle box()
	{
		return document.document.getPage(index).getMediaBox();
	}

	@Implementation
	protected int getIndex()
	{
		return index;
	}

	@Implementation
	protected int getWidth()
	{
		return Math.round(box().getWidth());
	}

	@Implementation
	protected int getHeight()
	{
		return Math.round(box().getHeight());
	}

	/**
	 * PDFBox fills the image's background first, so the page goes into a transparent layer that
	 * is then laid over the bitmap's own pixels.
	 */
	@Implementation
	protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode)
	{
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		BufferedImage layer;

		try
		{
			layer = document.renderer.renderImage(index, width / box().getWidth(), ImageType.ARGB);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}

		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

		for(int y=0; y<Math.min(height, layer.getHeight()); y++)
		{
			for(int x=0; x<Math.min(width, layer.getWidth()); x++)
			{
				int top = layer.getRGB(x, y), alpha = top >>> 24, under = pixels[y * width + x];
				int color = 0xff000000;

				for(int shift=0; shift<24; shift+=8)
				{
					int mixed = (((top >> shift) & 0xff) * alpha + ((under >> shift) & 0xff) * (255 - alpha)) / 255;
					color |= mixed << shift;
				}

				pixels[y * width + x] = color;
			}
		}

		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
	}

	@Implementation
	protected void close()
	{
	}
}
