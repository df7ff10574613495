package com.dravalor.mobileprinter.printservice;

import android.app.Activity;
import android.content.Context;

/**
 * 프로그램에 전체로 사용하는 변수들을 한 번에 관리하기 위해 만든 클래스이다.
 */
public class GlobalArea {

	//한글 설정인지 다른 언어 설정인지 판단한다.
	private int language = 0;
	//연결된 상태인지 판단한다.
	private boolean conStatus = false;
	//현재 메뉴의 Context를 가져온다.
	private Context context;
	//탭 화면의 Activity
	private Activity tabActivity;

	//단일 인스턴스
	private static GlobalArea instance;
	/**
	 * The instance is created lazily under the class lock and lives for the whole process. The
	 * Context and Activity it holds stay reachable until they are replaced.
	 */
	public static synchronized GlobalArea getInstance() {
		if(instance == null) {
			instance = new GlobalArea();
		}
		return instance;
	}

	public void setLanguage(int language) {
		this.language = language;
	}

	public int getLanguage() {
		return language;
	}

	public void setConStatus(boolean conStatus) {
		this.conStatus = conStatus;
	}

	public boolean getConStatus() {
		return conStatus;
	}

	public void setMenuContext(Context context) {
		this.context = context;
	}

	public Context getMenuContext() {
		return context;
	}

	public void setTabActivity(Activity activity) {
		this.tabActivity = activity;
	}

	public Activity getTabActivity() {
		return tabActivity;
	}
}
