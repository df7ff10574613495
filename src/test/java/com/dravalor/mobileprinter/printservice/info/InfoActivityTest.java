/*
 * Opens InfoActivity and checks three things: the pager has seven pages and the indicator one dot
 * per page; on the guide page, the top button appears after scrolling and brings the scroll back
 * to the top; and page two loads its menu image.
 */
package com.dravalor.mobileprinter.printservice.info;

import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.viewpager.widget.ViewPager;

import com.dravalor.Idle;
import com.dravalor.mobileprinter.printservice2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import me.relex.circleindicator.CircleIndicator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest
{
	@Test
	public void sevenPagesWithDotsTheGuideScrollsAndPageTwoShowsItsImage() throws Exception
	{
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
		ViewPager pager = info.findViewById(R.id.viewpager_info_viewpager);
		CircleIndicator indicator = info.findViewById(R.id.indicator_info_circleindicator);

		assertEquals(7, pager.getAdapter().getCount());
		assertEquals(7, indicator.getChildCount());

		ScrollView scroll = info.findViewById(R.id.scroll_info_info1);
		View top = info.findViewById(R.id.image_info_topbtn);
		// Scrolling 400 pixels down shows the top button once the idle work has run.
		scroll.scrollTo(0, 400);
		Idle.once();
		assertEquals(View.VISIBLE, top.getVisibility());
		top.performClick();
		// The click takes the guide back to y 0.
		assertEquals(0, scroll.getScrollY());

		// Index 1 is the second page; idling lets its view be built before the image is looked up.
		pager.setCurrentItem(1);
		Idle.once();
		ImageView image = info.findViewById(R.id.image_info_frag2);
		// Robolectric's drawable shadow records the resource id the image was created from.
		assertEquals(R.drawable.img_info_fragment_menu1_eng, shadowOf(image.getDrawable()).getCreatedFromResId());
	}
}
