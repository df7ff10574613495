/*
 * Drives MenuActivity under Robolectric by sending raw touch events to its menu rows, then reads
 * which activity each tap started from the shadow's queue of started intents. The test shows that
 * once one entry has started a screen, a tap on another entry starts nothing until the activity
 * goes through pause and resume.
 */
package com.dravalor.mobileprinter.printservice;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dravalor.mobileprinter.printservice.info.InfoActivity;
import com.dravalor.mobileprinter.printservice2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest
{
	/** A finger down and up on the view, as the menu's touch listeners expect. */
	public static void tap(View view)
	{
		// Both events share one down time and event time, and both are at x 1, y 1 with meta state
		// 0.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private static String opened(MenuActivity menu)
	{
		// getNextStartedActivity removes the oldest started intent, so each call consumes one, and
		// null means nothing was started since the last read.
		Intent intent = shadowOf(menu).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void eachEntryOpensItsScreenAndASecondTapBeforeReturningNothing()
	{
		ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();
		MenuActivity menu = controller.get();
		// Drops whatever setup started, so the first read sees only the tap's intent.
		shadowOf(menu).clearNextStartedActivities();

		tap(menu.findViewById(R.id.linear_menu_paper_setting));
		assertEquals(SettingActivity.class.getName(), opened(menu));
		tap(menu.findViewById(R.id.linear_menu_connection));
		// A second tap before the opened screen returns starts nothing.
		assertNull(opened(menu));

		// Pausing and resuming, as on return from the opened screen, lets the next tap through.
		controller.pause().resume();
		tap(menu.findViewById(R.id.linear_menu_connection));
		assertEquals(ConnectActivity.class.getName(), opened(menu));

		controller.pause().resume();
		tap(menu.findViewById(R.id.linear_menu_guide));
		assertEquals(InfoActivity.class.getName(), opened(menu));
	}
}
