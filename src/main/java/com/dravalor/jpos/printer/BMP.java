/*
 * Turns an uncompressed BMP file into packed dot bytes, where each output byte is a column of 8
 * vertical pixels and dark pixels are 1 bits. bitmapHandling parses and validates the headers on a
 * fresh instance and maps each palette colour to black or white. It then reads the pixel rows and
 * flips them top-down into dData. ConvertBMPtoThermal expands the rows to one 0/1 int per pixel,
 * and tarnslateBits4Dot packs those band by band. The stages pass data only through instance
 * fields, so they must run in that order after the headers are parsed.
 */
package com.dravalor.jpos.printer;

import java.io.FileInputStream;
import java.io.IOException;

public class BMP
{
	/**
	 * Pixel bytes as unsigned ints with rows reordered top-down; each row is byteRequiredInWidth
	 * long.
	 */
	int[] dData;

	/**
	 * Raw pixel bytes exactly as stored in the file, bottom row first.
	 */
	byte[] bData;

	byte[] bitmapfileHeader = new byte[14];

	byte[] bitmapInfoHeader = new byte[40];

	byte[] palData;

	byte[] bitmapfilePalet;

	int bitmapfileoffset;

	int bitmapfilesize;

	int bitmapwidth, bitmapheight;

	short bitMapPlane;

	short bitMapBitCount;

	int width = 0;

	/**
	 * Row stride in bytes, taken from image size divided by height, so it includes the 4-byte row
	 * padding.
	 */
	int byteRequiredInWidth = 0;

	/**
	 * Number of 8-row bands: height rounded up to a multiple of 8, divided by 8.
	 */
	int byteRequiredInHeight = 0;

	int totalsize = 0;

	int height = 0;

	int index;

	int bitmapimageSize;

	int noOfPalBytes = 0;

	int RED, GREEN, BLUE;

	/**
	 * One entry per palette colour, BLACKPIX for dark colours and WHITEPIX otherwise; pixel values
	 * at bit counts below 24 index it.
	 */
	int[] palArray;

	int bitmapfilePaletSize;

	/**
	 * WHITEPIX 0 is also the default of a new int array, so pixels never written come out blank.
	 */
	int WHITEPIX = 0;

	int BLACKPIX = 1;

	int bitmapfileheaderlen = 14;

	int bitmapinfoheaderlen = 40;

	int[] lastArray;

	/**
	 * Width and height are written into bitmapargs[0] and [1], so the caller must pass at least
	 * two elements. All parsing runs on a new instance, and this object's fields are left as they
	 * were.
	 */
	public int[] bitmapHandling(String bitmap, int[] bitmapargs, boolean scale) throws Exception
	{
		BMP bmp = new BMP();

		FileInputStream fis = new FileInputStream(bitmap);

		try
		{
			fis.read(bmp.bitmapfileHeader, 0, bmp.bitmapfileheaderlen);
			fis.read(bmp.bitmapInfoHeader, 0, bmp.bitmapinfoheaderlen);
			fis.read(bmp.bitmapfilePalet, 0, bmp.bitmapfileheaderlen);

		}
		catch (Exception e)
		{

		}

		if (bmp.bitmapfileHeader[0] == 'B' && bmp.bitmapfileHeader[1] == 'M')
		{
			bmp.bitmapfilesize = bmp.constructInt(bmp.bitmapfileHeader, 2);
		}

		bmp.bitmapfileoffset = bmp.constructInt(bmp.bitmapfileHeader, 10);

		bmp.bitmapwidth = bitmapargs[0] = bmp.constructInt(bmp.bitmapInfoHeader, 4);
		bmp.bitmapheight = bitmapargs[1] = bmp.constructInt(bmp.bitmapInfoHeader, 8);

		bmp.bitMapPlane = constructShort(bmp.bitmapInfoHeader, 12);
		bmp.bitMapBitCount = constructShort(bmp.bitmapInfoHeader, 14);

		// Image size may be zero in the header; it is derived below in that case.
		bmp.bitmapimageSize = bmp.constructInt(bmp.bitmapInfoHeader, 20);
		bmp.bitmapfilePaletSize = bmp.constructInt(bmp.bitmapInfoHeader, 32);

		// The file length bounds the offset and image size checks below.
		long fileSize = fis.getChannel().size();

		// An uncompressed bitmap may leave the image size 0: rows are then the bits padded to 4 bytes.
		if (bmp.bitmapimageSize == 0)
			bmp.bitmapimageSize = (bmp.bitmapwidth * bmp.bitMapBitCount + 31) / 32 * 4 * bmp.bitmapheight;

		// Rejects non-positive sizes and pixel data that would run past the end of the file; the
		// stream is closed before throwing.
		if (bmp.bitmapheight <= 0 || bmp.bitmapwidth <= 0 || bmp.bitMapBitCount <= 0
				|| bmp.bitmapfileoffset < 54 || bmp.bitmapfileoffset > fileSize
				|| bmp.bitmapimageSize < 0 || bmp.bitmapimageSize > fileSize - bmp.bitmapfileoffset)
		{
			fis.close();
			throw new IOException("Invalid bitmap header");
		}

		// Example: width 10 at 1 bit and height 5 with image size 20 give a stride of 4 bytes.
		bmp.byteRequiredInWidth = bmp.bitmapimageSize / bmp.bitmapheight;

		// Long arithmetic keeps large widths from overflowing; a row's bits must fit in the
		// stride, e.g. width 100 at 24 bits needs 2400 bits, 300 bytes.
		if ((long) bmp.bitmapwidth * bmp.bitMapBitCount > (long) bmp.byteRequiredInWidth * 8)
		{
			fis.close();
			throw new IOException("Invalid bitmap header");
		}
		// Rounds height up to whole 8-dot bands: height 20 gives 3.
		bmp.byteRequiredInHeight = bmp.bitmapheight / 8;
		if (bmp.bitmapheight % 8 != 0)
		{
			bmp.byteRequiredInHeight += 1;
		}

		System.out.println("bmp.byteRequiredInWidth=" + bmp.byteRequiredInWidth + " bmp.byteRequiredInHeight=" + bmp.byteRequiredInHeight);

		// Bytes between the 54 header bytes and the pixel data hold the palette, 4 per entry; an
		// offset of exactly 54 gives an empty palette.
		bmp.noOfPalBytes = bmp.bitmapfileoffset - 54;

		bmp.palData = new byte[bmp.noOfPalBytes];
		fis.read(bmp.palData, 0, bmp.noOfPalBytes);


		bmp.palArray = new int[bmp.noOfPalBytes / 4];
		for (int i = 0; i < (bmp.noOfPalBytes / 4); i++)
		{
			// Palette entries are stored blue, green, red, then a reserved byte.
			bmp.RED = bmp.palData[i * 4 + 2] & 0xff;
			bmp.GREEN = bmp.palData[i * 4 + 1] & 0xff;
			bmp.BLUE = bmp.palData[i * 4 + 0] & 0xff;

			// Percent weights summing to 100 against 128 times 100: grey 128,128,128 sums to 12800
			// and stays white, 127,127,127 gives 12700 and turns black.
			if ((bmp.RED * 30) + (bmp.GREEN * 59) + (bmp.BLUE * 11) < 12800)
				bmp.palArray[i] = bmp.BLACKPIX;
			else
				bmp.palArray[i] = bmp.WHITEPIX;
		}


		bmp.totalsize = bmp.byteRequiredInWidth * bmp.byteRequiredInHeight * 8;
		bmp.width = bmp.byteRequiredInWidth * 8;
		bmp.height = bmp.byteRequiredInHeight * 8;

		// Reads bitmapheight full rows, padding included.
		bmp.bData = new byte[bmp.bitmapheight * bmp.byteRequiredInWidth];
		bmp.dData = new int[bmp.bitmapheight * bmp.byteRequiredInWidth];


		fis.read(bmp.bData, 0, bmp.bData.length);
		fis.close();

		bmp.index = 0;

		for (int i = 0; i < bmp.bitmapheight; i++)
		{
			for (int j = 0; j < bmp.byteRequiredInWidth; j++)
			{
				// The index reduces to (bitmapheight - 1 - i) * byteRequiredInWidth + j, reversing
				// the row order: with height 3, file row 0 lands in row 2.
				bmp.dData[(i * bmp.byteRequiredInWidth) + j - ((bmp.byteRequiredInWidth * 2) * i) + (bmp.byteRequiredInWidth * bmp.bitmapheight - bmp.byteRequiredInWidth)] = ((bmp.bData[bmp.index]) & 0xff);
				bmp.index++;
			}
		}

		// Sized for every padded row and band; rows past bitmapheight stay 0, which is WHITEPIX.
		int pixels[] = new int[bmp.byteRequiredInHeight * 8 * bmp.byteRequiredInWidth * 8];

		bmp.lastArray = new int[bmp.byteRequiredInHeight * bmp.byteRequiredInWidth];

		// Needs dData, palArray, width and bit count set above; tarnslateBits4Dot then reads the
		// filled pixels.
		bmp.ConvertBMPtoThermal(pixels);

		// That method ignores its two int arguments and reads the instance fields instead.
		bmp.lastArray = bmp.tarnslateBits4Dot(bmp.height, bmp.width, pixels);

		return bmp.lastArray;

	}

	/**
	 * Writes one 0/1 value per pixel into pixelArray, row after row, including pixels decoded from
	 * row padding. Below 24 bits each output row holds wByteLength*8/bitMapBitCount entries.
	 */
	public void ConvertBMPtoThermal(int pixelArray[])
	{
		int byteIndex = 0;
		int wByteLength = 0;

		// Masks of the low 1 to 8 bits, picked by bit count minus one.
		short[] array = { 0x01, 0x03, 0x07, 0x0F, 0x1F, 0x3F, 0x7F, 0xFF };


		// Row length in bytes, padded to a 4-byte boundary
		wByteLength = (bitmapwidth * bitMapBitCount) / 8;

		if ((bitmapwidth * bitMapBitCount) % 8 != 0)
			wByteLength++;

		// Example: width 10 at 1 bit needs 2 bytes, padded here to 4.
		int remainder = wByteLength % 4;

		if (remainder != 0)
			wByteLength += (4 - remainder);

		byteIndex = 0;

		// Bit counts below 24 are palette indexes; 24 and above are direct colour.
		if (bitMapBitCount < 24)
		{
			for (int y = 0; y < bitmapheight; y++)
			{
				// Each step covers bitMapBitCount bytes, which hold exactly 8 pixels at this
				// depth.
				for (int x = 0; x < wByteLength; x += bitMapBitCount)
				{
					for (int j = 0; j < 8; j++)
					{
						if ((x + (j * bitMapBitCount / 8)) < wByteLength)
						{

							// j*bitMapBitCount/8 is the byte holding pixel j within the group: at
							// 4 bits, pixels 0 to 7 fall in bytes 0,0,1,1,2,2,3,3.
							byte tmpByte = (byte) dData[y * wByteLength + x + ((j * bitMapBitCount / 8) % 8)];
							// The shift moves pixel j to the low bits, leftmost pixel first: at 1
							// bit j=0 shifts by 7 and j=7 by 0; at 4 bits j=0 shifts by 4 and j=1
							// by 0.
							pixelArray[byteIndex++] = palArray[((tmpByte & 0xff) >> ((8 - ((j + 1) * bitMapBitCount % 8)) % 8)) & array[bitMapBitCount - 1]];

						}
					}

				}
			}
			return;
		}

		for (int y = 0; y < bitmapheight; y++)
		{
			for (int x = 0; x < wByteLength; x += bitMapBitCount)
			{
				for (int j = 0; j < 8; j++)
				{
					// At 24 bits pixel j starts 3*j bytes into its 24-byte group, at 32 bits 4*j
					// bytes into its 32-byte group.
					int pos = y * wByteLength + x + (bitMapBitCount * j / 8 % bitMapBitCount);

					// Stops where a whole pixel no longer fits before the row end, so padding
					// bytes are not read as colour.
					if ((pos - y * wByteLength) + bitMapBitCount / 8 <= wByteLength)
					{
						// Weighted sum of the three colour bytes, stored blue, green, red, decides black or white
						if ((dData[pos] * 11) + (dData[pos + 1] * 59) + (dData[pos + 2] * 30) < 12800)
							pixelArray[byteIndex++] = BLACKPIX;
						else
							pixelArray[byteIndex++] = WHITEPIX;
					}
				}
			}
		}

	}

	/**
	 * Writes the low 8 bits of data into out, most significant first, mapping 1 bits to
	 * palArray[1] and 0 bits to palArray[0].
	 */
	public int[] BytesToBits(int data, int noOfBytesRequired, int inc)
	{
		int out[] = new int[8];
		int index = 0;

		int remainder = 0;
		while ((data != 0) || (index != 8))
		{
			remainder = data % 2;
			data = data / 2;
			if (remainder == 1)
				out[7 - index] = palArray[1];
			else
				out[7 - index] = palArray[0];

			index += 1;
		}

		if (index < 8)
		{
			int loc_index = index;
			while ((7 - loc_index) > 0)
			{
				out[0] = palArray[0];
				loc_index += 1;
			}

		}
		return out;
	}

	/**
	 * Same packing as tarnslateBits4Dot but column first: for each pixel column it emits one byte
	 * per band. Its two int arguments are not used.
	 */
	public int[] tarnslateBits(int bytesInWidth, int byteInHeight, int[] data)
	{
		int out[] = new int[8];
		int no_windexBytes = byteRequiredInWidth * 8;
		no_windexBytes = no_windexBytes / bitMapBitCount;

		int loc_windex = bitmapwidth / 8;
		if (bitmapwidth % 8 != 0)
		{
			loc_windex += 1;
		}

		int CPCLbitmappixels[] = new int[loc_windex * byteRequiredInHeight * 8];

		int k = 0;
		for (int i = 0; i < bitmapwidth; i++)
		{
			for (int j = 0; j < byteRequiredInHeight * 8; j = j + 8)
			{
				for (int v = 0; v < 8; v++)
				{
					// no_windexBytes is the input row length; v steps down the 8 rows of the band
					// starting at row j.
					out[v] = data[(j * no_windexBytes) + i + (v * no_windexBytes)];
				}
				CPCLbitmappixels[k] = convertToDecimal(out);
				k++;
			}
		}
		return CPCLbitmappixels;
	}

	/**
	 * Packs 0/1 pixels into bytes band by band: for each 8-row band, one byte per column with the
	 * top row in the high bit. Columns are padded to a multiple of 8, and padding columns stay 0.
	 */
	public int[] tarnslateBits4Dot(int bytesInWidth, int byteInHeight, int[] data)
	{
		int out[] = new int[8];
		int no_windexBytes = byteRequiredInWidth * 8;
		// Pixels per padded input row, matching what ConvertBMPtoThermal wrote: a 4-byte stride at
		// 1 bit gives 32.
		no_windexBytes = no_windexBytes / bitMapBitCount;
		int loc_windex = bitmapwidth / 8;
		if (bitmapwidth % 8 != 0)
		{
			loc_windex += 1;
		}

		// Example: width 10 gives 16 columns per band, the last 6 left as 0.
		loc_windex = loc_windex * 8;

		int CPCLbitmappixels[] = new int[loc_windex * byteRequiredInHeight];

		int k = 0;

		for (int j = 0; j < byteRequiredInHeight * 8; j = j + 8)
		{
			for (int i = 0; i < loc_windex; i++)
			{
				if (i < bitmapwidth)
				{
					for (int v = 0; v < 8; v++)
					{
						out[v] = data[(j * no_windexBytes) + i + (v * no_windexBytes)];
					}
					CPCLbitmappixels[k] = convertToDecimal(out);
				}
				// k advances for padding columns too, so every band is exactly loc_windex bytes
				// long.
				k++;
			}
		}
		return CPCLbitmappixels;
	}

	/**
	 * Expects 0/1 entries with element 0 as the high bit, so {1,0,0,0,0,0,0,1} gives 129.
	 */
	public int convertToDecimal(int[] outbits)
	{
		return (outbits[0] * 128) + (outbits[1] * 64) + (outbits[2] * 32) + (outbits[3] * 16) + (outbits[4] * 8) + (outbits[5] * 4) + (outbits[6] * 2) + (outbits[7] * 1);
	}

	/**
	 * Little-endian 32-bit read: bytes 0x36,0,0,0 give 54; a set top bit in the last byte makes
	 * the result negative.
	 */
	public int constructInt(byte[] header, int start)
	{
		int result = 0;

		result = (header[start + 3] & 0xff);
		result = (result << 8) | (header[start + 2] & 0xff);
		result = (result << 8) | (header[start + 1] & 0xff);
		result = (result << 8) | (header[start + 0] & 0xff);

		return result;
	}

	/**
	 * Little-endian 16-bit read: bytes 0x18,0x00 give 24.
	 */
	public static short constructShort(byte[] header, int start)
	{
		short result = 0;

		result = (short) (header[start + 1] & 0xff);
		result = (short) (result << 8);
		result = (short) (result | (header[start + 0] & 0xff));

		return result;
	}
}
