package com.dravalor.mobileprinter.printservice;

import android.app.Activity;
import com.dravalor.mobileprinter.printservice.info.InfoActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void menu() { Robolectric.buildActivity(MenuActivity.class).setup(); }
    @Test public void setting() { Robolectric.buildActivity(SettingActivity.class).setup(); }
    @Test public void connect() {
        ConnectActivity a = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        System.out.println("TAB " + a.getCurrentActivity());
        a.getTabHost().setCurrentTab(1);
        System.out.println("TAB " + a.getCurrentActivity());
    }
    @Test public void info() { Robolectric.buildActivity(InfoActivity.class).setup(); }
    @Test public void settings2() { Robolectric.buildActivity(com.dravalor.mobileprinter.printservice2.SettingsActivity.class).setup(); }
}
