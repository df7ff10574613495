package com.dravalor.mobileprinter.printservice;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dravalor.mobileprinter.printservice.info.InfoActivity;
import com.dravalor.mobileprinter.printservice2.R;

import java.util.Locale;

/*************************************************************
 *  Printer Utility의 메뉴를 구성한 클래스이다.
 *************************************************************/

public class MenuActivity extends Activity {
	// 이미지 레퍼런스 선언
	ImageView img_menu_connect, img_menu_info, img_menu_paper;
	LinearLayout linear_main_paper, linear_main_connect, linear_main_info;
	/**
	 * Set after the first menu launch so later touches do nothing until onResume clears it. This
	 * keeps repeated taps from starting a second screen.
	 */
	private boolean b_double_check;
	//설정한 언어에 따라 이미지 리소스를 변경하기 위한 상수
	private static final int ENG = 0;
	private static final int KOR = 1;
	//권한 승인을 위한 변수
	private static final int TARGET_VERSION = 22;
	private static final int PERMISSIONS_REQUEST = 1;
	private static String [] PERMISSIONS_LIST = {
			Manifest.permission.BLUETOOTH_CONNECT,
			Manifest.permission.BLUETOOTH_SCAN,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_activity_menu);
		//권한을 확인하고 승인 요청한다.
		SetCheckPermission();

		//화면 내의 이미지 상의 글자를 변경하기 위해 디바이스 로케일을 참조
		if(Locale.getDefault().toString().compareTo("ko_KR") == 0)
			GlobalArea.getInstance().setLanguage(KOR);
		else
			GlobalArea.getInstance().setLanguage(ENG);

		linear_main_paper = findViewById(R.id.linear_menu_paper_setting);
		linear_main_connect = findViewById(R.id.linear_menu_connection);
		linear_main_info = findViewById(R.id.linear_menu_guide);

		img_menu_paper = findViewById(R.id.img_menu_paper_setting);
		img_menu_connect = findViewById(R.id.img_menu_connection);
		img_menu_info = findViewById(R.id.img_menu_info);

		// This menu is stored as the current Context in GlobalArea before the touch listeners are
		// set.
		GlobalArea.getInstance().setMenuContext(this);

		//로케일에 따라 다른 글자들을 출력하기 위해 이미지 리소스를 재설정
		setViewResource();

		//각각의 리니어 레이아웃에 오버라이딩한 터치 리스너를 추가한다
		//Paper_Setting 리니어 레이아웃에 터치 리스너 추가
		linear_main_paper.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int action = event.getAction();
				if (!b_double_check) {
					switch (action) {
						case MotionEvent.ACTION_DOWN:
							// 버튼 터치
							v.setBackgroundResource(R.color.color_utility_empty_view); // 선택 색상
							break;
						case MotionEvent.ACTION_UP:
							// 버튼에서 손 떼는 경우
							v.setBackgroundResource(R.color.color_utility_border_view);

							Intent i1 = new Intent(MenuActivity.this, SettingActivity.class);
							MenuActivity.this.startActivity(i1);
							b_double_check = true;
							break;
						default:
							break;
					}
				}
				// The handler always returns true so the view keeps receiving ACTION_UP after
				// ACTION_DOWN. While b_double_check is set, events are consumed and ignored.
				return true;
			}
		});

		linear_main_connect.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int action = event.getAction();
				if (!b_double_check) {
					switch (action) {
						case MotionEvent.ACTION_DOWN:
							// 버튼 터치
							v.setBackgroundResource(R.color.color_utility_empty_view); // 선택 색상
							break;
						case MotionEvent.ACTION_UP:
							// 버튼에서 손 떼는 경우
							v.setBackgroundResource(R.color.color_utility_border_view);

							Intent i2 = new Intent(MenuActivity.this, ConnectActivity.class);
							MenuActivity.this.startActivity(i2);
							b_double_check = true;
							break;
						default:
							break;
					}
				}
				return true;
			}
		});

		linear_main_info.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int action = event.getAction();
				if (!b_double_check) {
					switch (action) {
						case MotionEvent.ACTION_DOWN:
							// 버튼 터치
							v.setBackgroundResource(R.color.color_utility_empty_view); // 선택 색상
							break;
						case MotionEvent.ACTION_UP:
							// 버튼에서 손 떼는 경우
							v.setBackgroundResource(R.color.color_utility_border_view);

							Intent i3 = new Intent(MenuActivity.this, InfoActivity.class);
							MenuActivity.this.startActivity(i3);
							b_double_check = true;
							break;
						default:
							break;
					}
				}
				return true;
			}
		});
	}

	/**
	 * 이미지 리소스를 로케일을 참조해 다르게 불러오기 위해 메소드 설계
	 */
	public void setViewResource() {
		if (GlobalArea.getInstance().getLanguage() == KOR) {
			img_menu_paper.setImageResource(R.drawable.img_menu_paper_setting_kor);
			img_menu_connect.setImageResource(R.drawable.img_menu_connection_kor);
			img_menu_info.setImageResource(R.drawable.img_menu_info_kor);
		} else {
			img_menu_paper.setImageResource(R.drawable.img_menu_paper_setting);
			img_menu_connect.setImageResource(R.drawable.img_menu_connection);
			img_menu_info.setImageResource(R.drawable.img_menu_info);
		}
	}

	/**
	 * 현재 디바이스가 Android 6.0 버전 이상인지 판단하여
	 * 필요한 권한들에 대한 사용자 동의를 한 번에 요청한다.
	 */
	public void SetCheckPermission()
	{
		if (Build.VERSION.SDK_INT > TARGET_VERSION) {
			requestPermissions(PERMISSIONS_LIST, PERMISSIONS_REQUEST);
		}
	}

	/**
	 * 다시 메뉴화면으로 돌아왔을 경우 파라미터를 초기화 해준다.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Cleared on return to the menu so a touch can open a screen again.
		b_double_check = false;
	}
}
