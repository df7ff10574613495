/*
 * With native graphics mode, draw renders real pixels into an ARGB_8888 bitmap sized from the
 * decor view after setup's layout, and the PNG is written from that bitmap. The text walk then
 * descends the same view tree depth-first, in child index order.
 */
package com.dravalor.mobileprinter.start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravalor.mobileprinter.printservice.MenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its launcher does: opens MenuActivity, writes a picture of its screen to
 * target/menu.png and prints the screen's texts. Run with -Dtest=StartApp (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		View screen = menu.getWindow().getDecorView();
		// The size comes from the layout done during setup; a zero width or height would make
		// createBitmap throw.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));

		File png = new File("target/menu.png");
		try (FileOutputStream out = new FileOutputStream(png))
		{
			// PNG is lossless, so the quality argument of 100 has no effect.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		System.out.println("Screen: " + menu.getTitle() + " (" + png.getPath() + ")");
		printTexts(screen);
	}

	private static void printTexts(View view)
	{
		// isShown also requires every ancestor to be visible, so texts inside hidden groups are
		// skipped.
		if(view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());

		// A TextView that is also a ViewGroup is printed before its children.
		if(view instanceof ViewGroup)
			for(int i=0; i<((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
