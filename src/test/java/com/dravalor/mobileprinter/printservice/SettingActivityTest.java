/*
 * Checks that SettingActivity writes default settings on first open as plain-text files under temp
 * in the app's external files directory, one file per setting named after it. It also checks that
 * the save button writes the current widget values there, and that a newly opened activity reads
 * those files back into its spinners, switch and text boxes. Further cases cover an empty timeout,
 * numbers past int range and a width file that holds no integer.
 */
package com.dravalor.mobileprinter.printservice;

import android.os.Environment;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.dravalor.Idle;
import com.dravalor.mobileprinter.printservice2.BuildConfig;
import com.dravalor.mobileprinter.printservice2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest
{
	private static String read(String name) throws Exception
	{
		// read returns a file's whole contents, so a value saved with a trailing newline would
		// fail these string compares.
		File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "temp");
		return new String(Files.readAllBytes(new File(dir, name).toPath()));
	}

	@Test
	public void defaultsAreWrittenAndSavedChangesShowOnTheNextOpen() throws Exception
	{
		// setup runs create, start and resume, and the default files are checked only after it
		// returns.
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();

		// Defaults: width position 1, emulation 0, timeout 10 and custom width 576.
		assertEquals("1", read("ConfigWebWidth"));
		assertEquals("0", read("ConfigEmulation"));
		assertEquals("10", read("ConfigTimeout"));
		assertEquals("576", read("ConfigWebCustomWidth"));
		// The app's external files folder, as the platform builds it (Robolectric's own differs).
		File files = new File(Environment.getExternalStorageDirectory(), "Android/data/" + BuildConfig.APPLICATION_ID + "/files");
		// The sample file sits under the platform-built path, and its contents end with a newline.
		assertEquals("sample\n", new String(Files.readAllBytes(new File(files, "temp/test/sample.txt").toPath())));

		((Spinner) setting.findViewById(R.id.spinnerSettingsWidth)).setSelection(3);
		((Spinner) setting.findViewById(R.id.spinnerSettingsEmulation)).setSelection(2);
		((Spinner) setting.findViewById(R.id.spinnerSettingsCutting)).setSelection(1);
		((Switch) setting.findViewById(R.id.switch_setting_compress)).setChecked(true);
		((EditText) setting.findViewById(R.id.EditCustomSize)).setText("500");
		((EditText) setting.findViewById(R.id.EditTimeout)).setText("25");
		// Idles once after the spinner and text changes, before the click reads the widgets.
		Idle.once();
		setting.findViewById(R.id.ButtonSaveSetting).performClick();

		// Spinner choices are stored as their position, and the checked switch is stored as 1.
		assertEquals("3", read("ConfigWebWidth"));
		assertEquals("2", read("ConfigEmulation"));
		assertEquals("1", read("ConfigCuttingOption"));
		assertEquals("1", read("ConfigCompressCheck"));
		assertEquals("500", read("ConfigWebCustomWidth"));
		assertEquals("25", read("ConfigTimeout"));

		// A fresh activity shows what the save wrote, not what the widgets of the first activity
		// held.
		SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals(3, ((Spinner) again.findViewById(R.id.spinnerSettingsWidth)).getSelectedItemPosition());
		assertEquals(2, ((Spinner) again.findViewById(R.id.spinnerSettingsEmulation)).getSelectedItemPosition());
		assertTrue(((Switch) again.findViewById(R.id.switch_setting_compress)).isChecked());
		assertEquals("500", ((EditText) again.findViewById(R.id.EditCustomSize)).getText().toString());
		assertEquals("25", ((EditText) again.findViewById(R.id.EditTimeout)).getText().toString());

		// An empty timeout box keeps the saved timeout.
		((EditText) again.findViewById(R.id.EditTimeout)).setText("");
		again.findViewById(R.id.ButtonSaveSetting).performClick();
		assertEquals("25", read("ConfigTimeout"));

		// Numbers too large for an int keep the saved width and timeout; the cutting is still saved.
		((EditText) again.findViewById(R.id.EditCustomSize)).setText("99999999999");
		((EditText) again.findViewById(R.id.EditTimeout)).setText("99999999999");
		((Spinner) again.findViewById(R.id.spinnerSettingsCutting)).setSelection(0);
		// Idles again so the new spinner selection is in place before the save.
		Idle.once();
		again.findViewById(R.id.ButtonSaveSetting).performClick();
		// 99999999999 is past Integer.MAX_VALUE (2147483647), so both files keep 500 and 25, while
		// the cutting option goes from 1 to 0.
		assertEquals("500", read("ConfigWebCustomWidth"));
		assertEquals("25", read("ConfigTimeout"));
		assertEquals("0", read("ConfigCuttingOption"));

		// A width file that holds no integer opens with 576.
		Files.write(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "temp/ConfigWebCustomWidth").toPath(), "58.5".getBytes());
		SettingActivity third = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// 58.5 fails integer parsing, so the box falls back to 576, the same value the defaults
		// wrote.
		assertEquals("576", ((EditText) third.findViewById(R.id.EditCustomSize)).getText().toString());
	}
}
