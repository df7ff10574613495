package com.dravalor.jpos.command;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Turns a bitmap into 1-bit dots: rows of bytes, the leftmost dot in the high bit, 1 for black.
 */
public class MonoImage
{
	public static final int DEFAULT_THRESHOLD = 127;

	public final int widthBytes;
	public final int height;
	public final byte[] rows;

	/**
	 * A pixel whose luminance (30/59/11 weights) is below threshold prints black; transparent
	 * pixels stay white. leftMargin blank dots come before each row.
	 */
	public MonoImage(Bitmap bitmap, int threshold, int leftMargin)
	{
		int width = bitmap.getWidth();
		height = bitmap.getHeight();
		widthBytes = (leftMargin + width + 7) / 8;
		rows = new byte[widthBytes * height];

		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

		for(int y=0; y<height; y++)
		{
			for(int x=0; x<width; x++)
			{
				int p = pixels[y * width + x];
				int luminance = (Color.red(p) * 30 + Color.green(p) * 59 + Color.blue(p) * 11) / 100;

				if(Color.alpha(p) >= 128 && luminance < threshold)
				{
					int dot = leftMargin + x;
					rows[y * widthBytes + dot / 8] |= (byte) (0x80 >> (dot % 8));
				}
			}
		}
	}
}
