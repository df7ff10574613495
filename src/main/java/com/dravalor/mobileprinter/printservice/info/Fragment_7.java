/*
 * Shows the seventh and last info page as one image, whose English or Korean version follows the
 * language kept by GlobalArea. newInstance builds the fragment with an int and a title as
 * arguments.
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
 * App Information 페이지 section 7을 위한 Fragment.
 */
public class Fragment_7 extends Fragment {
    /**
     * 앱 언어 : 한국어 / 영어
     */
    private static final int ENG = 0, KOR = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.layout_fragment_7, container, false);

        ImageView image_info_frag7 = view.findViewById(R.id.image_info_frag7);
        // With language 0 the English image is set and with 1 the Korean image. Other values leave
        // the layout's default image in place.
        if (GlobalArea.getInstance().getLanguage() == ENG) {
            image_info_frag7.setImageResource((R.drawable.img_info_fragment_caution_eng));
        } else if (GlobalArea.getInstance().getLanguage() == KOR) {
            image_info_frag7.setImageResource((R.drawable.img_info_fragment_caution_kor));
        }

        return view;
    }


    public static Fragment_7 newInstance(int someInt, String someTitle) {
        Fragment_7 fragment7 = new Fragment_7();
        Bundle args = new Bundle();
        args.putInt("someInt", someInt);
        args.putString("someTitle", someTitle);
        // The framework holds these arguments and passes them back when the fragment is rebuilt.
        fragment7.setArguments(args);
        return fragment7;
    }
}
