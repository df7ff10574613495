/*
 * Shows the first info page, a scrolling view with a button that jumps back to the top. The scroll
 * listener shows that button only while the view can still scroll upward and hides it again at the
 * top. newInstance builds the fragment with two values in its argument bundle.
 */
package com.dravalor.mobileprinter.printservice.info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.dravalor.mobileprinter.printservice2.R;

/**
 * App Information 페이지 section 1을 위한 Fragment.
 */
public class Fragment_1 extends Fragment {
    ImageView image_info_topbtn;
    ScrollView scroll_info_info1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.layout_fragment_1, container, false);

        image_info_topbtn = view.findViewById(R.id.image_info_topbtn);
        // The click handler reads the scroll view field only when clicked, after the assignment
        // below has run, so setting up the button first still works.
        image_info_topbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scroll_info_info1.scrollTo(0, 0);
            }
        });

        scroll_info_info1 = view.findViewById(R.id.scroll_info_info1);
        scroll_info_info1.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // 위로 스크롤할 수 있을 때만 맨 위로 버튼 표시
                if (scroll_info_info1.canScrollVertically(-1)) {
                    // Any room left above, for example after scrolling down 200 pixels, makes the
                    // button visible; at the very top it becomes GONE and takes no layout space.
                    image_info_topbtn.setVisibility(View.VISIBLE);
                } else {
                    image_info_topbtn.setVisibility(View.GONE);
                }
            }
        });
        return view;
    }


    public static Fragment_1 newInstance(int someInt, String someTitle) {
        Fragment_1 fragment1 = new Fragment_1();
        Bundle args = new Bundle();
        args.putInt("someInt", someInt);
        args.putString("someTitle", someTitle);
        // The framework keeps this bundle and hands it back if it recreates the fragment.
        fragment1.setArguments(args);
        return fragment1;
    }
}
