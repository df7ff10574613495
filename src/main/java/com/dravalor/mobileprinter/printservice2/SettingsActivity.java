/*
 * Shows the bluetooth_menu layout when created and adds no logic of its own.
 */
package com.dravalor.mobileprinter.printservice2;

import android.app.Activity;
import android.os.Bundle;

public class SettingsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth_menu);
    }
}
