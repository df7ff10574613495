/*
 * Static helpers that build a dialog with a title, a message and an OK button, and show it at
 * once. The two-argument forms only supply the title "Error" or "Alert".
 */
package com.dravalor.mobileprinter.printservice.assist;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The Class AlertView.<br>
 * <br>
 * 프로그램 내에 필요한 Alert를 만들기 위한 클래스
 */
public class AlertView {

    public static void showError(String message, Context context) {
        showAlert("Error", message, context);
    }

    public static void showAlert(String message, Context context) {
        showAlert("Alert", message, context);
    }

    public static void showAlert(String title, String message, Context context) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(title);
        alert.setMessage(message);
        // The listener does nothing, so pressing OK just closes the dialog.
        alert.setPositiveButton("OK", new EmptyListener());
        alert.create().show();
    }

}
