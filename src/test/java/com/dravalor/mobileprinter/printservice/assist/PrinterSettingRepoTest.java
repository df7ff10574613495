/*
 * Checks that PrinterSettingRepo's printing width is 72 times a factor set by the DPI, and that
 * isAvailableBT depends on the stored address passing the shared BluetoothPort's MAC filter.
 */
package com.dravalor.mobileprinter.printservice.assist;

import com.dravalor.port.android.BluetoothPort;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PrinterSettingRepoTest
{
	@Test
	public void printingWidthFollowsTheDpiAndBluetoothNeedsAValidAddress()
	{
		PrinterSettingRepo repo = PrinterSettingRepo.getInstance();
		// 576 by default; after setDPI(180) it is 504.
		assertEquals(72 * 8, repo.getPrintingWidth());
		repo.setDPI(180);
		assertEquals(72 * 7, repo.getPrintingWidth());

		// With the filter on, the address "printer" fails while a colon-separated MAC passes.
		BluetoothPort.getInstance().SetMacFilter(true);
		assertFalse(repo.isAvailableBT());
		repo.setBluetoothAddress("00:11:22:33:44:55");
		assertTrue(repo.isAvailableBT());
		repo.setBluetoothAddress("printer");
		assertFalse(repo.isAvailableBT());
	}
}
