/*
 * Hosts the app information screen: a pager of seven pages with a circle indicator that follows
 * the current page. The pager adapter maps positions 0 to 6 onto Fragment_1 to Fragment_7. Each
 * page is made through its newInstance with the zero-based position and a "Page # n" title.
 */
package com.dravalor.mobileprinter.printservice.info;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dravalor.mobileprinter.printservice2.R;

import me.relex.circleindicator.CircleIndicator;

public class InfoActivity extends AppCompatActivity {
    FragmentPagerAdapter adapterViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_info);

        // 객체 참조
        ViewPager vpPager = findViewById(R.id.viewpager_info_viewpager);
        // 어댑터 장착
        adapterViewPager = new MyPagerAdapter(getSupportFragmentManager());
        // The adapter is set before the indicator is linked, so the indicator can read the page
        // count when attached.
        vpPager.setAdapter(adapterViewPager);

        /* 원형 인디케이터 설정 */
        CircleIndicator indicator = findViewById(R.id.indicator_info_circleindicator);
        indicator.setViewPager(vpPager);

    }

    /**
     * FragmentPagerAdapter keeps created page fragments in the fragment manager, so getItem runs
     * only for a page whose fragment does not exist yet.
     */
    public static class MyPagerAdapter extends FragmentPagerAdapter {
        /**
         * This count must match the cases in getItem; a larger value would make the pager request
         * a position that returns null.
         */
        private static int NUM_ITEMS = 7;

        /**
         * 생성자 public MyPagerAdapter(FragmentManager fragmentManager)
         *
         * @param fragmentManager the fragment manager
         */
        public MyPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        // 페이지 개수는 7개
        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        // 각각의 페이지를 프래그먼트로 표시
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0: // 첫 페이지
                    return Fragment_1.newInstance(0, "Page # 1");
                case 1: // 두번째 페이지
                    return Fragment_2.newInstance(1, "Page # 2");
                case 2: // 세번째 페이지
                    return Fragment_3.newInstance(2, "Page # 3");
                case 3: // 네번째 페이지
                    return Fragment_4.newInstance(3, "Page # 4");
                case 4: // 다섯번째 페이지
                    return Fragment_5.newInstance(4, "Page # 5");
                case 5: // 여섯번째 페이지
                    return Fragment_6.newInstance(5, "Page # 6");
                case 6: // 일곱번째 페이지
                    return Fragment_7.newInstance(6, "Page # 7");
                default:
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are zero-based, so position 0 gives "Page 0" while its fragment was created
            // with "Page # 1".
            return "Page " + position;
        }
    }
}
