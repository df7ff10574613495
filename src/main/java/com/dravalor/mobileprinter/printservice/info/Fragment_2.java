/*
 * Shows the second info page as a single image, chosen by the app language read from GlobalArea.
 * newInstance creates the fragment with an int and a title stored in its argument bundle.
 */
package com.dravalor.mobileprinter.printservice.info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.dravalor.mobileprinter.printservice.GlobalArea;
import com.dravalor.mobileprinter.printservice2.R;

/**
 * App Information 페이지 section 2을 위한 Fragment.
 */
public class Fragment_2 extends Fragment {
    /**
     * 앱 언어 : 한국어 / 영어
     */
    private static final int ENG = 0, KOR = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.layout_fragment_2, container, false);

        ImageView image_info_frag2 = view.findViewById(R.id.image_info_frag2);
        // A language value of 0 picks the English image and 1 the Korean one. Any other value
        // leaves the image the layout defines.
        if (GlobalArea.getInstance().getLanguage() == ENG) {
            image_info_frag2.setImageResource((R.drawable.img_info_fragment_menu1_eng));
        } else if (GlobalArea.getInstance().getLanguage() == KOR) {
            image_info_frag2.setImageResource((R.drawable.img_info_fragment_menu1_kor));
        }

        return view;
    }


    public static Fragment_2 newInstance(int someInt, String someTitle) {
        Fragment_2 fragment2 = new Fragment_2();
        Bundle args = new Bundle();
        args.putInt("someInt", someInt);
        args.putString("someTitle", someTitle);
        // The framework keeps this bundle and returns it to the fragment when it is recreated.
        fragment2.setArguments(args);
        return fragment2;
    }
}
