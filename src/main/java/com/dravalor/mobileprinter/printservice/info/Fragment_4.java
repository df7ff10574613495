/*
 * Shows the fourth info page as one image, picked in English or Korean from the language value in
 * GlobalArea. newInstance stores an int and a title in the fragment's argument bundle.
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
 * App Information 페이지 section 4을 위한 Fragment.
 */
public class Fragment_4 extends Fragment {
    /**
     * 앱 언어 : 한국어 / 영어
     */
    private static final int ENG = 0, KOR = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.layout_fragment_4, container, false);

        ImageView image_info_frag4 = view.findViewById(R.id.image_info_frag4);
        // A value of 0 shows the English image and 1 the Korean image. Other values change
        // nothing, so the layout's default image remains.
        if (GlobalArea.getInstance().getLanguage() == ENG) {
            image_info_frag4.setImageResource((R.drawable.img_info_fragment_menu2_eng));
        } else if (GlobalArea.getInstance().getLanguage() == KOR) {
            image_info_frag4.setImageResource((R.drawable.img_info_fragment_menu2_kor));
        }

        return view;
    }


    public static Fragment_4 newInstance(int someInt, String someTitle) {
        Fragment_4 fragment4 = new Fragment_4();
        Bundle args = new Bundle();
        args.putInt("someInt", someInt);
        args.putString("someTitle", someTitle);
        // The framework keeps these arguments and gives them back if the fragment is recreated.
        fragment4.setArguments(args);
        return fragment4;
    }
}
