package com.dravalor.mobileprinter.printservice;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.dravalor.mobileprinter.printservice2.R;

/**
 * Bluetooth와 Wi-Fi 버튼을 가진 화면을 구성한 클래스이다.
 * TabHost로 구성한다.
 * Bluetooth를 선택했을 때와 Wi-Fi를 선택했을 경우에 완전히 다른 Activity가 실행된다.
 */
@SuppressWarnings("deprecation")
public class ConnectActivity extends TabActivity
{
	TabHost tabHost;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//전역 클래스에 현재 TabActivity를 등록한다.
		GlobalArea.getInstance().setTabActivity(this);
		tabHost = getTabHost();
		tabHost.getTabWidget().setDividerDrawable(null); // tab divider를 없앰.
		tabHost.addTab(tabHost.newTabSpec("Bluetooth").setIndicator("Bluetooth").setContent(
				new Intent(ConnectActivity.this, BluetoothConnectMenu.class)));
		tabHost.addTab(tabHost.newTabSpec("Wi-Fi").setIndicator("Wi-Fi").setContent(
				new Intent(ConnectActivity.this, WiFiConnectMenu.class)));
		
		tabHost.setCurrentTab(0);       
		// Every tab is first painted with color_connect_btn_click, then only the current one gets
		// color_connect_btn_normal.
		for (int i = 0; i<tabHost.getTabWidget().getChildCount(); i++) // Unselected Tab Color Change
		{
			tabHost.getTabWidget().getChildAt(i).setBackgroundColor(getResources().getColor(R.color.color_connect_btn_click)); // 비선택 상태
		}
		tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundColor(getResources().getColor(R.color.color_connect_btn_normal) ); // 선택 상태
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			// Tab Change Listener
			public void onTabChanged(String tabId)
			{
				// Change background color of tab
				for (int i = 0; i<tabHost.getTabWidget().getChildCount(); i++) // Unselected Tab Color Change
				{
					tabHost.getTabWidget().getChildAt(i).setBackgroundColor(getResources().getColor(R.color.color_connect_btn_click)); // 비선택 상태
				}
				tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundColor(getResources().getColor(R.color.color_connect_btn_normal) ); // 선택 상태
			}
		});
		
		// Tabs start enabled. Passing false to setEnabledTab blocks switching between them.
		setEnabledTab(true); // TabWidget 선택 Enable 상태로 만든다.	

	}

	// TabWidget 선택 활성화/비활성화
	public void setEnabledTab(boolean bEnabled)
	{
		tabHost.getTabWidget().setEnabled(bEnabled);
	}
}
