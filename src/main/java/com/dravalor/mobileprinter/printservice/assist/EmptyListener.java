package com.dravalor.mobileprinter.printservice.assist;

import android.content.DialogInterface;

/**
 * The Class EmptyListener.<br>
 * <br>
 * EmptyListener 클래스
 */
class EmptyListener implements DialogInterface.OnClickListener {
    /*
     * (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    public void onClick(DialogInterface dialog, int which) {
    }
}
