/*
 * Accepts Android print jobs, sends each PDF page as a bitmap to a receipt or label printer, and
 * reports the printer's status in a toast. The printer's local id picks the transport: "1" or "2"
 * selects USB, a dotted IPv4 address selects Wi-Fi, and anything else is handed to the Bluetooth
 * port. onPrintJobQueued reloads the settings files through loadSettingFile, connects, and starts
 * an AsyncTask on the serial executor. That task's onPreExecute copies the document to a fixed PDF
 * file, doInBackground renders and sends it through the ESC/POS, CPCL or ZPL printer object chosen
 * by the emulation setting, and onPostExecute completes or fails the job and disconnects. The
 * steps share fields such as isConnectable, isErrorStatus, settingTimeout, bitmap_resized and the
 * static printer objects, so each job's steps read what earlier steps wrote.
 */
package com.dravalor.mobileprinter.printservice2;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.print.PrintJobInfo;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;
import android.util.Log;
import android.widget.Toast;

import com.dravalor.jpos.printer.CPCLPrinter;
import com.dravalor.jpos.printer.ESCPOSPrinter;
import com.dravalor.jpos.printer.ZPLPrinter;
import com.dravalor.mobileprinter.printservice.MenuActivity;
import com.dravalor.port.android.BluetoothPort;
import com.dravalor.port.android.USBPort;
import com.dravalor.port.android.USBPortConnection;
import com.dravalor.port.android.WiFiPort;
import com.dravalor.request.android.RequestHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Several fields are static, so the ports, printer objects and the isConnectable and isErrorStatus
 * flags are shared by every instance and every job, and a later job overwrites them.
 */
public class MyPrintService extends PrintService {
    private static final String TAG = MyPrintService.class.getSimpleName();
    /**
     * At 0, every log call guarded by debugLevel > 0 is skipped; the unguarded Log.e calls in the
     * IOException handlers still log.
     */
    private static int debugLevel = 0;

    /**
     * Set only on the USB path, and used there for the toast shown when closing the USB connection
     * is interrupted.
     */
    private Context context;
    /**
     * Scratch text reused by loadSettingFile for each settings file in turn, so after loading it
     * holds whichever file was read last.
     */
    private String lastConfig;
    /**
     * Holds up to 128 characters read from the connection history file, and is left unchanged when
     * that file is missing or empty.
     */
    private String lastConnAddr;
    private static final int BLACKMARK = 2;
    private final char ESC = 0x1b;
    private final char LF = 0x0a;
    private int language = 0;
    /**
     * Replaced each time a discovery session is created; only the enabled check in
     * onCreatePrinterDiscoverySession reads it.
     */
    private static BluetoothAdapter mBluetoothAdapter;

    @Override
    protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {

        // The locale is captured here, and onPostExecute later compares its toString form with
        // "ko_KR" to choose the language of the status prefixes and of the completion text.
        locale = Locale.getDefault();
        // Loading the settings here also sets dir and the settings file paths for API 30 and
        // later, and creates any missing settings file with its default value.
        loadSettingFile();

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // When Bluetooth is off, the system's enable request is started. FLAG_ACTIVITY_NEW_TASK is
        // required because a Service context, not an Activity, starts the activity. The session is
        // still created without waiting for the user's answer.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(enableIntent);
        }

        if(debugLevel>0)Log.d(TAG, "onCreatePrinterDiscoverySession()");
        // The session gets this service so it can reach the service's context.
        return new MyPrinterDiscoverySession(this);
    }

    @Override
    protected void onRequestCancelPrintJob(PrintJob printJob) {

        if(debugLevel>0){
            Log.e(TAG, "onRequestCancelPrintJob");
            Log.d(TAG, "onRequestCancelPrintJob(printer id = " + printJob.getInfo()
                    .getPrinterId()
                    .getLocalId() + ", job id = " + printJob.getId());
        }
    }

    /**
     * Index read from the DPI file: 0 or 1 picks one of the two width tables in doInBackground,
     * and any other file text is stored as 1.
     */
    private int currentDPI;
    /**
     * Index read from the width file, 0 to 3, where 3 selects printCustomwidth; doInBackground
     * maps it, together with currentDPI, to realWidth in dots.
     */
    private int currentWidth;

    /**
     * Rebuilt for every USB job, together with mUsbManager.
     */
    private USBPort port;
    private UsbManager mUsbManager;
    /**
     * Kept between jobs until onPostExecute closes it and sets it back to null; the connect loop
     * in onPrintJobQueued runs only while it is null.
     */
    private USBPortConnection connection;
    /**
     * Static singletons taken from BluetoothPort.getInstance() and WiFiPort.getInstance() in
     * onPrintJobQueued, and disconnected in onPostExecute.
     */
    private static BluetoothPort bluetoothPort;
    private static WiFiPort wifiPort;
    /**
     * Holds the last RequestHandler thread started, after a Bluetooth connect attempt or a
     * successful Wi-Fi connect; each new start replaces the reference.
     */
    private static Thread hThread;
    /**
     * Created while the service is constructed, so it posts to the Looper of that thread; toast()
     * relies on it to show toasts from any thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Replaced for every job: on USB they wrap the connection, and on Wi-Fi and Bluetooth they are
     * built with no arguments.
     */
    private static ESCPOSPrinter posPtr;
    private static CPCLPrinter cpclPrinter;
    private static ZPLPrinter zplPrinter;
    /**
     * 1 on the Bluetooth path and 0 otherwise; onPostExecute uses it to choose which port to
     * disconnect.
     */
    private int IsBluetooth = 0;
    /**
     * With usbConnected and IsBluetooth, picks the disconnect path in onPostExecute; connTask also
     * sets it from the connect result.
     */
    private boolean wifiConnected = false;
    /**
     * True only on the USB path. It makes doInBackground skip the status check before printing and
     * the check after sending, and makes onPostExecute skip the status decoding.
     */
    private boolean usbConnected = false;
    /**
     * 1 when the current job's transport connected and 0 when it did not. The onPrintJobQueued
     * branches and connTask write it; doInBackground returns early on 0, and onPostExecute then
     * shows a connection-failure toast.
     */
    private static int isConnectable = 0;
    /**
     * 0 means no printer error. doInBackground sets 1 when the ESC/POS status check before
     * printing is nonzero, and 3 for the -4 result. The Wi-Fi and Bluetooth paths reset it to 0,
     * but the USB path does not.
     */
    private static int isErrorStatus = 0;
    private static String SETUP_TYPE = "WiFi_Setup";
    /**
     * Paper width in dots that doInBackground takes from the DPI and width tables; scaled pages
     * are resized to it, and the CPCL and ZPL forms are set to it.
     */
    private int realWidth = 576;
    /**
     * Used when currentWidth is 3, and read as an integer from its own file; text that is not a
     * number gives 576.
     */
    private int printCustomwidth = 576;
    /**
     * Returned by getBluetoothAddress; nothing in this class assigns it.
     */
    public static String myAddress;
    private String printCustomWidthString;
    /**
     * 0 (CONTINUOUS) scales each page to realWidth, and 1 (GAP) resizes to the page's own width in
     * points. Each emulation's switch has cases only for these two values, so any other value
     * sends no pages.
     */
    private int currentScale = 0;
    /**
     * 0 or 1, passed as the last argument of every printBitmap and printImage call; any file text
     * other than "0" counts as 1.
     */
    private int currentCompress = 0;
    /**
     * 0 sends through posPtr and 1 through cpclPrinter; any other value goes to the ZPL branch.
     */
    private int printerEmulation = 0;
    /**
     * 0 maps to continuous media and 1 to gap media, and any other value maps to black mark, for
     * both CPCL and ZPL.
     */
    private int printerMedia = 0;
    /**
     * Taken from the job info in onPrintJobQueued; doInBackground sends the whole document once
     * for each copy.
     */
    private int copies = 1;
    /**
     * Read from its file in seconds, default 10. doInBackground then overwrites it with that job's
     * value times 1000, so for the rest of the job it holds milliseconds: 10 becomes 10000.
     */
    private int settingTimeout = 10;
    /**
     * 0 never cuts, 1 cuts after each page and 2 cuts after each copy; only the ESC/POS path cuts.
     */
    private int currentCuttingOption = 0;

    /**
     * Values of printerEmulation; doInBackground tests only ESC_POS and CPCL, and sends everything
     * else as ZPL.
     */
    private static final int ESC_POS = 0;
    private static final int CPCL = 1;
    private static final int ZPL = 2;

    /**
     * Printer local ids that select USB instead of Wi-Fi or Bluetooth; "1" connects with USB type
     * 0 and "2" with USB type 2.
     */
    private static final String USB_POS = "1";
    private static final String USB_MOBILE = "2";

    /**
     * These two values serve both as currentScale modes and as printerMedia types; in printerMedia
     * any other value means black mark.
     */
    private static final int CONTINUOUS = 0;
    private static final int GAP = 1;


    /**
     * Values of currentCuttingOption.
     */
    private static final int CUT_DISABLED = 0;
    private static final int CUT_END_OF_PAGE = 1;
    private static final int CUT_END_OF_DOCUMENT = 2;

    /**
     * Waiting for the printer's result happens on pages whose index is a multiple of this count,
     * starting at page 0: with 30, pages 0, 30, 60 and so on.
     */
    private static final int PT_CHECK_COUNT = 30;
    /**
     * Upper limit, in pixels, for each side of the bitmap a page is rendered into, before
     * resizing.
     */
    private static final int BITMAP_MAX = 8200;
    /**
     * Form or label height passed with realWidth to cpclPrinter.setForm and
     * zplPrinter.setupPrinter for every page.
     */
    private static final int COMMON_HEIGHT = 2000;

    static final String[] paperInfoArray = new String[]{
            "56 x 297 mm","80 x 297 mm","104 x 297 mm"};

    private static final int REQUEST_ENABLE_BT = 2;

    private Locale locale;

    /**
     * Before API 30 these paths sit under the external storage root and keep the doubled slash;
     * loadSettingFile rewrites all of them for API 30 and later. Each file holds one setting as
     * plain text.
     */
    private String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "//temp";
    private String fileName = dir + "//BTWebPrinter";
    private String configWidthFileName = dir + "//ConfigWebWidth";
    private String configDpiFileName = dir + "//ConfigWebDpi";
    private String configCustomWidthFileName = dir + "//ConfigWebCustomWidth";
    private String configScaleFileName = dir + "//ConfigWebScale";
    private String configCompressCheck = dir + "//ConfigCompressCheck";
    private String configEmulation = dir + "//ConfigEmulation";
    private String configMediaType = dir + "//ConfigMediaType";
    private String configTimeout = dir + "//ConfigTimeout";
    private String configCutting = dir + "//ConfigCuttingOption";

    /**
     * Reads each setting from its own small file with one read of at most 128 characters. A
     * missing file gets its default written back, and the directory is created with mkdir, which
     * makes only the last level. An empty file keeps the default, or the current field value for
     * width and DPI. A custom width, scale or emulation that is not an integer is taken as an
     * empty file; the other files read with Integer.parseInt must hold only digits.
     */
    private void loadSettingFile() {

        // Each file is read with a single read() of at most 128 characters, so the text compared
        // or parsed is only what that one call returned.
        char[] iBuffer = new char[128];
        int readSize;
        FileReader reader=null;

        // Switches every path to the app's own external files directory before any file is opened,
        // so reads and default writes both use the new location.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            dir = getExternalFilesDir(null).getPath() + "/temp";
            fileName = dir + "/BTWebPrinter";
            configWidthFileName = dir + "/ConfigWebWidth";
            configDpiFileName = dir + "/ConfigWebDpi";
            configCustomWidthFileName = dir + "/ConfigWebCustomWidth";
            configScaleFileName = dir + "/ConfigWebScale";
            configCompressCheck = dir + "/ConfigCompressCheck";
            configEmulation = dir + "/ConfigEmulation";
            configMediaType = dir + "/ConfigMediaType";
            configTimeout = dir + "/ConfigTimeout";
            configCutting = dir + "/ConfigCuttingOption";
        }

        // FileNotFoundException is caught before IOException in each block because it is a
        // subclass, and only that case writes a default file.
        try{
            reader = new FileReader(fileName);
            readSize = reader.read(iBuffer);
            if (readSize > 0) {
                lastConnAddr = String.valueOf(iBuffer, 0, readSize);
            }

            reader.close();
            if(debugLevel>0)Log.e("loadSettingFile", "lastConnAddr="+lastConnAddr);
        } catch (FileNotFoundException e) {
            if(debugLevel>0)Log.i(TAG, "Connection history not exists.");
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        try{
            reader = new FileReader(configWidthFileName);
            readSize = reader.read(iBuffer);

            if (readSize > 0) {
                lastConfig = String.valueOf(iBuffer, 0, readSize);

                // The whole text must equal "0" to "3" exactly; anything else, such as "1\n" or
                // "5", falls back to 1. Example: "3" gives 3 and selects the custom width, but "3
                // " gives 1.
                if(lastConfig.compareTo("0") == 0){
                    currentWidth = 0;
                }
                else if(lastConfig.compareTo("1") == 0) {
                    currentWidth = 1;
                }
                else if(lastConfig.compareTo("2") == 0){
                    currentWidth = 2;
                }
                else if(lastConfig.compareTo("3") == 0){
                    currentWidth = 3;
                }
                else{
                    currentWidth = 1;
                }
                if(debugLevel>0)Log.e("loadSettingFile", "Width="+lastConfig);

            }
            else {
                if(debugLevel>0)Log.e("loadSettingFile", "Width read error");
            }

            reader.close();
        } catch (FileNotFoundException e) {

            // Logs the value the field had before the default is assigned on the next step.
            if(debugLevel>0)Log.e(TAG, "printWidth(FileNotFoundException)="+currentWidth);

            currentWidth = 1;
            // mkdir creates only the last directory, so when its parent is missing the following
            // FileWriter fails and the IOException is only printed.
            File fdir = new File(dir);

            if(!fdir.exists()){
                fdir.mkdir();
            }

            FileWriter writer;
            try {
                writer = new FileWriter(configWidthFileName);
                writer.write(String.valueOf(currentWidth));
                writer.flush();
                writer.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            if(debugLevel>0)Log.i(TAG, "Connection history not exists.");
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        try{
            reader = new FileReader(configDpiFileName);
            readSize = reader.read(iBuffer);

            if (readSize > 0) {
                lastConfig = String.valueOf(iBuffer, 0, readSize);

                // Same exact-match rule as the width: only "0" keeps 0, and every other text, "1"
                // included, gives 1.
                if(lastConfig.compareTo("0") == 0){
                    currentDPI = 0;
                }
                else if(lastConfig.compareTo("1") == 0) {
                    currentDPI = 1;
                }
                else{
                    currentDPI = 1;
                }
                if(debugLevel>0)Log.e("loadSettingFile", "DPI="+lastConfig);
            }
            else {
                if(debugLevel>0)Log.e("loadSettingFile", "DPI read error");
            }

            reader.close();
        } catch (FileNotFoundException e) {
            currentDPI = 1;
            File fdir = new File(dir);

            if(!fdir.exists()){
                fdir.mkdir();
            }

            FileWriter writer;
            try {
                writer = new FileWriter(configDpiFileName);
                writer.write(String.valueOf(currentDPI));
                writer.flush();
                writer.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            if(debugLevel>0)Log.i(TAG, "Connection history not exists.");
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // Unlike the other integer settings, a value that is not a number is caught below and
        // replaced with 576.
        try{
            reader = new FileReader(configCustomWidthFileName);
            readSize = reader.read(iBuffer);

            if (readSize > 0) {
                printCustomWidthString = String.valueOf(iBuffer, 0, readSize);
                // Example: a file holding "640" gives 640, which doInBackground uses as realWidth
                // when currentWidth is 3.
                printCustomwidth = Integer.parseInt(printCustomWidthString);
                if(debugLevel>0)Log.e(TAG, "printCustomwidth(success)="+printCustomwidth);

            }
            else {
                // An empty file gives the same 576 as a missing one, but unlike a missing one no
                // file is written.
                printCustomWidthString = "576";
                printCustomwidth = Integer.parseInt(printCustomWidthString);
                if(debugLevel>0)Log.e(TAG, "printCustomwidth(fail)="+printCustomwidth);
            }


            reader.close();
        } catch (FileNotFoundException e) {
            printCustomWidthString = "576";
            printCustomwidth = Integer.parseInt(printCustomWidthString);

            if(debugLevel>0)Log.e(TAG, "printCustomwidth(FileNotFoundException)="+printCustomwidth);

            File fdir = new File(dir);

            if(!fdir.exists()){
                fdir.mkdir();
            }

            FileWriter writer;
            try {
                writer = new FileWriter(configCustomWidthFileName);
                writer.write(printCustomWidthString);
                writer.flush();
                writer.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            if(debugLevel>0)Log.i(TAG, "Connection history not exists.");
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (NumberFormatException e) {
            printCustomWidthString = "576";
            printCustomwidth = Integer.parseInt(printCustomWidthString);
        }

        try{
            reader = new FileReader(configScaleFileName);
            readSize = reader.read(iBuffer);

            if (readSize > 0) {
                lastConfig = String.valueOf(iBuffer, 0, readSize);
                // Example: "1" selects GAP, which keeps each page's own width in points.
                currentScale = Integer.parseInt(lastConfig);
            }
            else {
                currentScale = 0;
            }

            reader.close();
        } catch (FileNotFoundException e) {
            currentScale = 0;
            File fdir = new File(dir);

            if(!fdir.exists()){
                fdir.mkdir();
            }

            FileWriter writer;
            try {
                writer = new FileWriter(configScaleFileName);
                writer.write(String.valueOf(currentScale));
                writer.flush();
                writer.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            if(debugLevel>0)Log.i(TAG, "Connection history not exists.");
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (NumberFormatException e) {
            currentScale = 0;
        }

        try{
            reader = new FileReader(configCompressCheck);
            readSize = reader.read(iBuffer);

            if (readSize > 0) {
                lastConfig = String.valueOf(iBuffer, 0, readSize);
                // Only the exact text "0" gives 0; anything else, even "0\n", turns compression
                // on.
                if (lastConfig.compareTo("0") == 0) {
                    currentCompress = 0;
                } else {
                    currentCompress = 1;
                }
            }
            else {
                currentCompress = 0;
            }

            reader.close();
        } catch (FileNotFoundException e) {
            currentCompress = 0;

            File fdir = new File(dir);

            if(!fdir.exists()){
                fdir.mkdir();
            }

            FileWriter writer;
            try {
                writer = new FileWriter(configCompressCheck);
                writer.write(String.valueOf(currentCompress));
                writer.flush();
                writer.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        try{
            reader = new FileReader(configEmulation);
            readSize = reader.read(iBuffer);

            if (readSize > 0) {
                lastConfig = String.valueOf(iBuffer, 0, readSize);
                // Example: "2" gives 2, which matches neither ESC_POS nor CPCL, so pages go to the
                // ZPL printer.
                printerEmulation = Integer.parseInt(lastConfig);
            }
            else {
                printerEmulation = 0;
            }

            reader.close();
        } catch (FileNotFoundException e) {
            printerEmulation = 0;
            File fdir = new File(dir);

            if(!fdir.exists()){
                fdir.mkdir();
            }

            FileWriter writer;
            try {
                writer = new FileWriter(configEmulation);
                writer.write(String.valueOf(printerEmulation));
                writer.flush();
                writer.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (NumberFormatException e) {
            printerEmulation = 0;
        }

        try{
            reader = new FileReader(configMediaType);
            readSize = reader.read(iBuffer);

            if (readSize > 0) {
                lastConfig = String.valueOf(iBuffer, 0, readSize);
                // Read as an integer; doInBackground maps 0 and 1 to continuous and gap media and
                // treats any other number as black mark.
                printerMedia = Integer.parseInt(lastConfig);
            }
            else {
                printerMedia = 0;
            }

            reader.close();
        } catch (FileNotFoundException e) {
            printerMedia = 0;
            File fdir = new File(dir);

            if(!fdir.exists()){
                fdir.mkdir();
            }

            FileWriter writer;
            try {
                writer = new FileWriter(configMediaType);
                writer.write(String.valueOf(printerMedia));
                writer.flush();
                writer.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        try{
            reader = new FileReader(configTimeout);
            readSize = reader.read(iBuffer);

            if (readSize > 0) {
                lastConfig = String.valueOf(iBuffer, 0, readSize);
                // Stored in seconds here: "10" gives 10, which doInBackground turns into 10000 ms.
                // "0" gives 0, which makes the CPCL path poll the printer's status until it is
                // idle.
                settingTimeout = Integer.parseInt(lastConfig);
            }
            else {
                settingTimeout = 10;
            }

            reader.close();
        } catch (FileNotFoundException e) {
            settingTimeout = 10;
            File fdir = new File(dir);

            if(!fdir.exists()){
                fdir.mkdir();
            }

            FileWriter writer;
            try {
                writer = new FileWriter(configTimeout);
                writer.write(String.valueOf(settingTimeout));
                writer.flush();
                writer.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        try{
            reader = new FileReader(configCutting);
            readSize = reader.read(iBuffer);

            if (readSize > 0) {
                lastConfig = String.valueOf(iBuffer, 0, readSize);
                // Example: "2" cuts once at the end of each copy, and only on ESC/POS printers.
                currentCuttingOption = Integer.parseInt(lastConfig);
            }
            else {
                currentCuttingOption = 0;
            }

            reader.close();
        } catch (FileNotFoundException e) {
            currentCuttingOption = 0;
            File fdir = new File(dir);

            if(!fdir.exists()){
                fdir.mkdir();
            }

            FileWriter writer;
            try {
                writer = new FileWriter(configCutting);
                writer.write(String.valueOf(currentCuttingOption));
                writer.flush();
                writer.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Output of ResizeImage, read by the page loops right after each call. The loops recycle it
     * before the next page and after the last one, so it must not be kept past that point.
     */
    Bitmap bitmap_resized;
    /**
     * Scales to new_width and keeps the aspect ratio, with the height truncated to an int.
     * Example: a 3570 x 5052 render resized to 576 gives 576 x (576 / 3570 x 5052) = 576 x 815.
     */
    public void ResizeImage(Bitmap bitmap, int new_width) {
        int wd = bitmap.getWidth();
        int ht = bitmap.getHeight();
        bitmap_resized = Bitmap.createScaledBitmap(bitmap,  new_width,  (int)((double)new_width/(double)wd*(double)ht),  true);
    }

    /**
     * Repeats printerResults, of the ESC/POS printer or else of the CPCL one as the ZPL pages also
     * use, until it returns 0 or 256, or the job's timeout has passed. Returns the last result.
     */
    private int waitForPrinterResult() {
        int result;
        // By the time the page loops call this, settingTimeout already holds milliseconds, so a
        // 10-second setting waits at most about 10000 ms.
        long waitEnd = System.currentTimeMillis() + settingTimeout;
        do {
            // Each query passes settingTimeout as its own timeout as well, so one query may use up
            // the whole window and leave no time for a retry.
            result = printerEmulation == ESC_POS ? posPtr.printerResults(settingTimeout) : cpclPrinter.printerResults(settingTimeout);
        } while (result != 0 && result != ESCPOSPrinter.STS_NO_RESPONSE && System.currentTimeMillis() < waitEnd);
        return result;
    }

    /**
     * Returns the static myAddress as it stands; the print path calls it only for debug logging.
     */
    public static String getBluetoothAddress()
    {
        if(debugLevel>0)Log.e(TAG,"getBluetoothAddress="+myAddress);
        return myAddress;
    }

    /**
     * Opens MenuActivity in a new task; FLAG_ACTIVITY_NEW_TASK is required when a Service starts
     * an activity.
     */
    private void openSettingIntent(){
        if(debugLevel>0)Log.d(TAG, "openSettingIntent()");

        Intent intent = new Intent(this, MenuActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * execute() only schedules connTask, so no IOException comes out of this call. The caller sets
     * isConnectable to 1 before it; connTask's doInBackground clears it when the connect fails.
     * Both connTask and the print task use AsyncTask's serial executor, so the connect attempt
     * finishes before the print task's doInBackground starts sending.
     */
    private void wifiConn(String address) throws IOException {
        // The AsyncTask's execute() uses the same serial executor that the print task names
        // explicitly.
        connTask mTask = new connTask();
        mTask.execute(address);
    }

    @Override
    protected void onPrintJobQueued(final PrintJob printJob) {

        if(debugLevel>0){
            Log.d(TAG, "onPrintJobQueued(printer id = " + printJob.getInfo()
                    .getPrinterId()
                    .getLocalId() + ", job id = " + printJob.getId());
        }

        // Settings are reloaded for every job, so changes written to the settings files since the
        // last job apply to this one.
        loadSettingFile();

        copies = printJob.getInfo().getCopies();
        // The printer's local id is both the transport selector and the address handed to the
        // Wi-Fi or Bluetooth port.
        String address = printJob.getInfo()
                .getPrinterId()
                .getLocalId();

        if(address.equals(USB_POS) || address.equals(USB_MOBILE)) {
            int switchUSBtype = 0;


            if (address.equals(USB_POS)) {
                switchUSBtype = 0;
            }
            if (address.equals(USB_MOBILE)) {
                switchUSBtype = 2;
            }

            //USB
            IsBluetooth = 0;
            wifiConnected = false;
            // The application context is kept in the field because the USB close error toast in
            // onPostExecute reads it.
            context = getApplicationContext();

            mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            port = new USBPort(mUsbManager, context);
            // Up to 10 connect attempts in a row, with no pause between them. If a connection
            // survives from an earlier job, no attempt is made and that connection is reused.
            int trycount = 0;
            while (trycount < 10 && connection == null) {
                connection = port.connect_device(switchUSBtype);
                trycount++;
            }
            // When all attempts return null, isConnectable is 0 and doInBackground returns before
            // touching any printer object.
            isConnectable = connection != null ? 1 : 0;
            // Set regardless of the connect result, so this job never runs the network status
            // checks.
            usbConnected = true;

            if (connection != null) {
                posPtr = new ESCPOSPrinter(connection);
                cpclPrinter = new CPCLPrinter(connection);
                zplPrinter = new ZPLPrinter(connection);
            }
        }
        else if(Pattern.matches("((\\d|[1-9]\\d|1\\d\\d|2[0-4]\\d|25[0-5])([.](?!$)|$)){4}", address)) {
            //WIFI

            posPtr = new ESCPOSPrinter();
            cpclPrinter = new CPCLPrinter();
            zplPrinter = new ZPLPrinter();

            // Set before the connect is tried; connTask resets it to false if the connect fails.
            wifiConnected = true;
            IsBluetooth = 0;
            usbConnected = false;
            // Clears the error flag left by an earlier job, so onPostExecute adds the
            // printer-error prefix only for a status error found in this job.
            isErrorStatus = 0;
            wifiPort = WiFiPort.getInstance();

            try {
                isConnectable = 1;
                wifiConn(address);
                if(debugLevel>0)Log.e(TAG, "wifiPort.connect success");
            } catch (IOException e) {
                isConnectable = 0;
                if(debugLevel>0){
                    Log.e(TAG, "wifiPort.connect FAILED");
                    e.printStackTrace();
                }
            }
        }
        else {
            //Bluetooth

            posPtr = new ESCPOSPrinter();
            cpclPrinter = new CPCLPrinter();
            zplPrinter = new ZPLPrinter();

            if(debugLevel>0)Log.e(TAG, "address=" + printJob.getInfo()
                    .getPrinterId()
                    .getLocalId());

            // Unlike the Wi-Fi path, the Bluetooth connect runs here, on the calling thread,
            // before the print task is created.
            bluetoothPort = BluetoothPort.getInstance();
            IsBluetooth = 1;
            usbConnected = false;
            wifiConnected = false;
            isErrorStatus = 0;
            try {
                bluetoothPort.connect(printJob.getInfo()
                        .getPrinterId()
                        .getLocalId());
                // Reached only when connect returns without an exception; a failure leaves
                // isConnectable at 0 and the job ends with the connection-failure toast.
                isConnectable = 1;
                if(debugLevel>0)Log.e(TAG, "bluetoothPort.connect success");
            } catch (IOException e) {
                isConnectable = 0;

                if(debugLevel>0){
                    Log.e(TAG, "bluetoothPort.connect FAILED");
                    e.printStackTrace();
                }
            }
            // IsBluetooth was set to 1 a few steps above, so a RequestHandler thread is started
            // whether or not the connect succeeded.
            if (IsBluetooth > 0) {
                RequestHandler rh = new RequestHandler();
                hThread = new Thread(rh);
                hThread.start();
            }
        }

        // executeOnExecutor runs onPreExecute at once on the calling thread, so the PDF copy
        // finishes before onPrintJobQueued returns; doInBackground then waits its turn on the
        // serial executor behind connTask and earlier jobs.
        new AsyncTask<Void, Void, PrintStatus>() {

            private File tempFile;
            // Set when the copy fails, so doInBackground marks its result as an error.
            private boolean isPreExecuteError = false;
            // This job's timeout in seconds, as loadSettingFile read it when the job was queued.
            private final int timeoutSeconds = settingTimeout;
            // The printer's answer to the check after sending, made by doInBackground.
            private int afterCheck;

            @Override
            protected void onPreExecute() {

                // Moves the job to the started state before the document is read.
                printJob.start();

                PrintJobInfo info = printJob.getInfo();

                // The label-based path is only logged; the copy below goes to a fixed file name
                // instead.
                File fileDest = new File(getFilesDir(), info.getLabel() + ".pdf");
                if(debugLevel>0)Log.e(TAG, "fileDest=" + fileDest.toString());


                FileInputStream in = null;
                FileOutputStream out = null;
                try {
                    if(debugLevel>0){
                        Log.d(TAG, "copy start");
                    }
                    in = new FileInputStream(printJob.getDocument()
                            .getData()
                            .getFileDescriptor());

                    byte[] buf = new byte[8192];
                    int c;

                    // This location must match the one doInBackground computes, because
                    // doInBackground reopens the copied file by the same path and does not receive
                    // a reference to it.
                    String path = Environment.getExternalStorageDirectory().toString();

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                        path = getExternalFilesDir(null).getPath();
                    }

                    File file1 = new File(path+"/saved_pdf_files");

                    // mkdirs also creates missing parent directories; its result is not checked,
                    // and a failure shows up later when the file is created.
                    file1.mkdirs();

                    // Every job uses the same file name, so the file always holds the document of
                    // the job copied most recently.
                    File file = new File(file1, "printservice.pdf");

                    if(debugLevel>0){
                        Log.e(TAG, "file="+file);
                    }

                    // The old file is deleted first because createNewFile returns false for an
                    // existing file, and then no output stream would be opened.
                    if(file.isFile()){
                        if(debugLevel>0){
                            Log.e(TAG, "Delete file");
                        }
                        file.delete();
                    }
                    try {
                        if(debugLevel>0){
                            Log.e(TAG, "Create file");
                        }

                        // If the file cannot be created, out stays null, the first write below
                        // throws a NullPointerException, and the general catch fails the job.
                        if(file.createNewFile()) {
                            out = new FileOutputStream(file);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Copies in 8192-byte chunks until read returns -1 at the end of the job's
                    // document.
                    while ((c = in.read(buf)) != -1) {
                        out.write(buf, 0, c);
                    }

                    if(debugLevel>0){
                        Log.e(TAG, "onPrintJobQueued = "+getBluetoothAddress());
                        Log.d(TAG, "copy end");
                        Log.e(TAG, "btConn after = "+getBluetoothAddress());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    printJob.fail(e.getMessage());
                    isPreExecuteError = true;
                    tempFile = null;
                } finally {
                    if(debugLevel>0){
                        Log.e(TAG, "copy complete");
                        Log.d(TAG, "copy complete");
                    }

                    // Both streams are closed whatever happened, and exceptions from closing are
                    // ignored so that one failed close does not skip the other.
                    if (out != null) {
                        try {
                            out.flush();
                            out.close();
                        } catch (Exception e) {
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception e) {
                        }
                    }

                }
            }

            @Override
            protected MyPrintService.PrintStatus doInBackground(Void... unused) {
                if(debugLevel>0){
                    Log.e(TAG,"doInBackground-----");
                    Log.d(TAG, "send start.");
                }

                PrintStatus returnValue = new PrintStatus();

                // Holds the status read before printing, for the decoding below and for the later
                // -4 comparison; on USB it stays 0.
                int printerCheck = 0;

                if (isPreExecuteError) {
                    returnValue.setMessage("doInBackground:PreExecuteError");
                    returnValue.setError(true);
                }

                // Maps the DPI and width indexes to dots. DPI 0 gives 340, 512 or 736, DPI 1 gives
                // 384, 576 or 832, and width index 3 gives printCustomwidth in both. Example: DPI
                // 1 with width 1 gives 576. Any other index leaves realWidth at its previous
                // value.
                switch (currentDPI) {
                    case 0:
                        switch (currentWidth) {
                            case 0:
                                realWidth = 340;
                                break;
                            case 1:
                                realWidth = 512;
                                break;
                            case 2:
                                realWidth = 736;
                                break;
                            case 3:
                                realWidth = printCustomwidth;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        switch (currentWidth) {
                            case 0:
                                realWidth = 384;
                                break;
                            case 1:
                                realWidth = 576;
                                break;
                            case 2:
                                realWidth = 832;
                                break;
                            case 3:
                                realWidth = printCustomwidth;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }

                // Converts this job's seconds to milliseconds, so 10 becomes 10000, however many
                // jobs were queued since.
                settingTimeout = timeoutSeconds * 1000;

                // A failed connection is returned as a non-error, so onPostExecute completes the
                // job and shows the device-check message with the connection-failure prefix
                // instead of failing it.
                if(isConnectable == 0){
                    returnValue.setMessage(getResources().getString(R.string.dev_check_msg));
                    returnValue.setError(false);
                    return returnValue;
                }

                if(debugLevel>0){
                    Log.e(TAG,"realWidth="+realWidth);
                }


                // Rebuilds the path that onPreExecute wrote the copy to; if the file is missing,
                // every case below skips its pages.
                String path = Environment.getExternalStorageDirectory().toString();

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                    path = getExternalFilesDir(null).getPath();
                }

                File dir = new File(path+"/saved_pdf_files");
                File file = new File(dir, "printservice.pdf");

                if(debugLevel>0){
                    Log.e(TAG,"file="+file);
                }

                int copy_idx = 0;

                try {
                    // The status is asked before any page is sent, and only over Wi-Fi and
                    // Bluetooth.
                    if(!usbConnected) {
                        if (printerEmulation == ESC_POS) {
                            try {
                                // An interrupted status query counts as 0, so printing goes ahead.
                                printerCheck = posPtr.printerSts();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                printerCheck = 0;
                            }

                            // A nonzero status stops the job before any page. isErrorStatus 1
                            // makes onPostExecute add the printer-error prefix. Returning with
                            // error false completes the job and shows the decoded message rather
                            // than failing it.
                            if (printerCheck != 0) {
                                isErrorStatus = 1;
                                if (debugLevel > 0) {
                                    Log.e(TAG, "printerCheck=" + printerCheck);
                                }

                                String strStatus = new String();

                                // Each set bit adds one line; bits 16 and 32 both add the
                                // paper-empty text. Example: 24 (16 + 8) gives paper empty and
                                // battery low. If none of these bits is set, the generic status
                                // error text is used.
                                if ((printerCheck & 16) > 0) {
                                    strStatus += getResources().getString(R.string.status_paper_empty) + "\r\n";
                                }
                                if ((printerCheck & 32) > 0) {
                                    strStatus += getResources().getString(R.string.status_paper_empty) + "\r\n";
                                }
                                if ((printerCheck & 8) > 0) {
                                    strStatus += getResources().getString(R.string.status_battery_low) + "\r\n";
                                }
                                if ((printerCheck & 128) > 0) {
                                    strStatus += getResources().getString(R.string.status_power_off) + "\r\n";
                                }
                                if ((printerCheck & ESCPOSPrinter.STS_NO_RESPONSE) > 0) {
                                    strStatus += getResources().getString(R.string.status_no_response) + "\r\n";
                                }

                                if (strStatus.equals("")) {
                                    returnValue.setMessage(String.format("%s", getResources().getString(R.string.status_error)));
                                } else {
                                    returnValue.setMessage(strStatus);
                                }
                                returnValue.setError(false);
                                return returnValue;
                            }
                        } else {
                            String strStatus = new String();
                            // CPCL and ZPL share this check. A negative answer within 5000 ms is
                            // reported as no response, and unlike the ESC/POS branch isErrorStatus
                            // is left at 0.
                            if (cpclPrinter.printerCheck(5000) < 0) {
                                returnValue.setMessage(getResources().getString(R.string.status_no_response));
                                returnValue.setError(false);
                                return returnValue;
                            } else {
                                // Bits 1, 2, 4 and 8 add busy, paper empty, cover open and battery
                                // low. Example: 6 gives paper empty and cover open.
                                printerCheck = cpclPrinter.status();
                                if (printerCheck != 0) {
                                    if ((printerCheck & 1) > 0) {
                                        strStatus += getResources().getString(R.string.status_busy) + "\r\n";
                                    }
                                    if ((printerCheck & 2) > 0) {
                                        strStatus += getResources().getString(R.string.status_paper_empty) + "\r\n";
                                    }
                                    if ((printerCheck & 4) > 0) {
                                        strStatus += getResources().getString(R.string.status_cover_open) + "\r\n";
                                    }
                                    if ((printerCheck & 8) > 0) {
                                        strStatus += getResources().getString(R.string.status_battery_low) + "\r\n";
                                    }

                                    returnValue.setMessage(strStatus);
                                    returnValue.setError(false);
                                    return returnValue;
                                }
                            }
                        }
                    }

                    // Holds the current page's full-size render; the previous one is recycled
                    // before each new allocation, so at most one render and one resized bitmap
                    // exist at a time.
                    Bitmap bm = null;

                    // Each copy reopens and renders the whole PDF again, so 3 copies of a 2-page
                    // file render 6 pages.
                    while(copy_idx < copies) {
                        if (printerEmulation == ESC_POS) {

                            switch (currentScale) {
                                case CONTINUOUS: // scaled to the paper width
                                    if (file.exists()) {
                                        ParcelFileDescriptor descriptor1 = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                                        PdfRenderer renderer1 = new PdfRenderer(descriptor1);

                                        final int pageCount1 = renderer1.getPageCount();
                                        for (int j = 0; j < pageCount1; j++) {

                                            PdfRenderer.Page page = renderer1.openPage(j);

                                            // Page sizes are in points (1/72 inch), so multiplying
                                            // by 6 renders at 432 dpi. Example: an A4 page of 595
                                            // x 842 points gives 3570 x 5052.
                                            int wd = page.getWidth() * 6;
                                            int ht = page.getHeight() * 6;

                                            // Each side is capped at BITMAP_MAX and the aspect
                                            // ratio kept, height first and then width. Example: a
                                            // 300 x 2000-point page gives 1800 x 12000, which
                                            // becomes 1230 x 8200.
                                            if (ht > BITMAP_MAX) {
                                                wd = (int) (((double) BITMAP_MAX / (double) ht) * (double) wd);
                                                ht = BITMAP_MAX;
                                            }

                                            if (wd > BITMAP_MAX) {
                                                ht = (int) (((double) BITMAP_MAX / (double) wd) * (double) ht);
                                                wd = BITMAP_MAX;
                                            }

                                            if (bm != null) {
                                                bm.recycle();
                                            }

                                            if (bitmap_resized != null) {
                                                bitmap_resized.recycle();
                                            }

                                            Bitmap mBitmap = Bitmap.createBitmap(wd, ht, Bitmap.Config.ARGB_8888);
                                            // A new ARGB_8888 bitmap starts transparent, so it is
                                            // filled with white first; areas the page does not
                                            // paint then print as white.
                                            mBitmap.eraseColor(Color.WHITE);
                                            bm = mBitmap;
                                            // With no clip and no transform the page is drawn over
                                            // the whole bitmap, whatever size the caps above gave
                                            // it.
                                            page.render(bm, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                                            // Scaled mode: the page always fills the paper width.
                                            // Example: 3570 x 5052 at realWidth 576 becomes 576 x
                                            // 815.
                                            ResizeImage(bm, realWidth);

                                            posPtr.printBitmap(bitmap_resized, 1, 0, 127, 0, currentCompress);
                                            // Cut option 1 cuts after every page here; option 2
                                            // cuts once per copy after the page loop.
                                            if (currentCuttingOption == CUT_END_OF_PAGE) {
                                                posPtr.feedAndCut();
                                            }

                                            // The printer's result is awaited only on pages 0, 30,
                                            // 60 and so on, not after every page, by
                                            // waitForPrinterResult. Any result but 0 stops the rest
                                            // of this copy's pages, but the copy loop still goes
                                            // on. The page is closed before the break because
                                            // PdfRenderer allows one open page at a time and
                                            // cannot be closed while a page is still open.
                                            if (j % PT_CHECK_COUNT == 0) {
                                                if (waitForPrinterResult() != 0) {
                                                    page.close();
                                                    break;
                                                }
                                            }
                                            page.close();
                                        }
                                        // The renderer is closed once per copy, after its page
                                        // loop ends or stops early.
                                        renderer1.close();

                                        // Releases the last page's bitmaps as soon as the copy is
                                        // sent, instead of keeping them until the next page or
                                        // copy.
                                        if (bm != null) {
                                            bm.recycle();
                                        }
                                        if (bitmap_resized != null) {
                                            bitmap_resized.recycle();
                                        }
                                    }
                                    break;
                                case GAP: // page width kept
                                    if (file.exists()) {
                                        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                                        PdfRenderer renderer = new PdfRenderer(descriptor);

                                        final int pageCount = renderer.getPageCount();
                                        for (int j = 0; j < pageCount; j++) {

                                            PdfRenderer.Page page = renderer.openPage(j);

                                            int wd = page.getWidth() * 6;
                                            int ht = page.getHeight() * 6;

                                            if (ht > BITMAP_MAX) {
                                                wd = (int) (((double) BITMAP_MAX / (double) ht) * (double) wd);
                                                ht = BITMAP_MAX;
                                            }

                                            if (wd > BITMAP_MAX) {
                                                ht = (int) (((double) BITMAP_MAX / (double) wd) * (double) ht);
                                                wd = BITMAP_MAX;
                                            }

                                            if (bm != null) {
                                                bm.recycle();
                                            }

                                            if (bitmap_resized != null) {
                                                bitmap_resized.recycle();
                                            }

                                            Bitmap mBitmap = Bitmap.createBitmap(wd, ht, Bitmap.Config.ARGB_8888);
                                            mBitmap.eraseColor(Color.WHITE);
                                            bm = mBitmap;
                                            page.render(bm, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                                            // Page-width mode resizes to the page width in points,
                                            // one point per dot, rather than to realWidth.
                                            // Example: a 595-point page prints 595 dots wide
                                            // whatever the paper width setting.
                                            ResizeImage(bm, page.getWidth());

                                            posPtr.printBitmap(bitmap_resized, 1, 0, 127, 0, currentCompress);
                                            if (currentCuttingOption == CUT_END_OF_PAGE) {
                                                posPtr.feedAndCut();
                                            }

                                            if (j % PT_CHECK_COUNT == 0) {
                                                if (waitForPrinterResult() != 0) {
                                                    page.close();
                                                    break;
                                                }
                                            }
                                            page.close();
                                        }
                                        renderer.close();

                                        if (bm != null) {
                                            bm.recycle();
                                        }
                                        if (bitmap_resized != null) {
                                            bitmap_resized.recycle();
                                        }
                                    }
                                    break;
                            }
                        } else if(printerEmulation == CPCL) {

                            switch (currentScale) {
                                case CONTINUOUS: // scaled to the paper width
                                    // The initial 3 is always replaced, because the three-way
                                    // branch below assigns in every case.
                                    int md = 3;

                                    if (printerMedia == CONTINUOUS) {
                                        md = CPCLPrinter.CONTINUOUS;
                                    } else if (printerMedia == GAP) {
                                        md = CPCLPrinter.GAP;
                                    } else {
                                        md = CPCLPrinter.BLACK_MARK;
                                    }

                                    if (file.exists()) {
                                        ParcelFileDescriptor descriptor1 = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                                        PdfRenderer renderer1 = new PdfRenderer(descriptor1);

                                        final int pageCount1 = renderer1.getPageCount();
                                        for (int j = 0; j < pageCount1; j++) {

                                            PdfRenderer.Page page = renderer1.openPage(j);

                                            int wd = page.getWidth() * 6;
                                            int ht = page.getHeight() * 6;

                                            if (ht > BITMAP_MAX) {
                                                wd = (int) (((double) BITMAP_MAX / (double) ht) * (double) wd);
                                                ht = BITMAP_MAX;
                                            }

                                            if (wd > BITMAP_MAX) {
                                                ht = (int) (((double) BITMAP_MAX / (double) wd) * (double) ht);
                                                wd = BITMAP_MAX;
                                            }

                                            if (bm != null) {
                                                bm.recycle();
                                            }

                                            if (bitmap_resized != null) {
                                                bitmap_resized.recycle();
                                            }

                                            Bitmap mBitmap = Bitmap.createBitmap(wd, ht, Bitmap.Config.ARGB_8888);
                                            mBitmap.eraseColor(Color.WHITE);
                                            bm = mBitmap;
                                            page.render(bm, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                                            ResizeImage(bm, realWidth);

                                            // Each page is sent as its own CPCL form of height
                                            // COMMON_HEIGHT and width realWidth, using the media
                                            // type chosen above, and printed by printForm.
                                            cpclPrinter.setForm(0, 200, 200, COMMON_HEIGHT, realWidth, 1);
                                            cpclPrinter.setMedia(md);
                                            cpclPrinter.printBitmap(bitmap_resized, 0, 0, currentCompress);
                                            cpclPrinter.printForm();

                                            // A stored timeout of 0 gives 0 ms here. Then, after
                                            // every page, the status is polled every 2 seconds and
                                            // printing goes on only once the printer answers with
                                            // status 0 or 1 (the busy bit). This loop has no other
                                            // way out.
                                            if (settingTimeout == 0) {
                                                while (true) {
                                                    if (cpclPrinter.printerCheck(5000) >= 0) {

                                                        int printerStatus = cpclPrinter.status();
                                                        if (printerStatus == 0 || printerStatus == 1)
                                                            break;
                                                    }
                                                    try {
                                                        Thread.sleep(2000);
                                                    } catch (InterruptedException e1) {
                                                        e1.printStackTrace();
                                                    }
                                                }
                                            } else {
                                                // With a nonzero timeout, CPCL uses the same
                                                // every-30th-page result wait as ESC/POS.
                                                if (j % PT_CHECK_COUNT == 0) {
                                                    if (waitForPrinterResult() != 0) {
                                                        page.close();
                                                        break;
                                                    }
                                                }
                                            }
                                            page.close();
                                        }
                                        renderer1.close();

                                        if (bm != null) {
                                            bm.recycle();
                                        }
                                        if (bitmap_resized != null) {
                                            bitmap_resized.recycle();
                                        }
                                    }
                                    break;
                                case GAP: // page width kept
                                    int pt = 3;

                                    if (printerMedia == CONTINUOUS) {
                                        pt = CPCLPrinter.CONTINUOUS;
                                    } else if (printerMedia == GAP) {
                                        pt = CPCLPrinter.GAP;
                                    } else {
                                        pt = CPCLPrinter.BLACK_MARK;
                                    }

                                    if (file.exists()) {
                                        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                                        PdfRenderer renderer = new PdfRenderer(descriptor);

                                        final int pageCount = renderer.getPageCount();

                                        for (int j = 0; j < pageCount; j++) {

                                            PdfRenderer.Page page = renderer.openPage(j);

                                            int wd = page.getWidth() * 6;
                                            int ht = page.getHeight() * 6;

                                            if (ht > BITMAP_MAX) {
                                                wd = (int) (((double) BITMAP_MAX / (double) ht) * (double) wd);
                                                ht = BITMAP_MAX;
                                            }

                                            if (wd > BITMAP_MAX) {
                                                ht = (int) (((double) BITMAP_MAX / (double) wd) * (double) ht);
                                                wd = BITMAP_MAX;
                                            }

                                            if (bm != null) {
                                                bm.recycle();
                                            }

                                            if (bitmap_resized != null) {
                                                bitmap_resized.recycle();
                                            }

                                            Bitmap mBitmap = Bitmap.createBitmap(wd, ht, Bitmap.Config.ARGB_8888);
                                            mBitmap.eraseColor(Color.WHITE);
                                            bm = mBitmap;
                                            page.render(bm, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                                            // Page-width mode here sends a bitmap as wide as the
                                            // page in points, while the form is still set to
                                            // realWidth.
                                            ResizeImage(bm, page.getWidth());

                                            cpclPrinter.setForm(0, 200, 200, COMMON_HEIGHT, realWidth, 1);
                                            cpclPrinter.setMedia(pt);
                                            cpclPrinter.printBitmap(bitmap_resized, 0, 0, currentCompress);
                                            cpclPrinter.printForm();

                                            if (settingTimeout == 0) {
                                                while (true) {
                                                    if (cpclPrinter.printerCheck(5000) >= 0) {

                                                        int printerStatus = cpclPrinter.status();

                                                        if (printerStatus == 0 || printerStatus == 1)
                                                            break;
                                                    }
                                                    try {
                                                        Thread.sleep(2000);
                                                    } catch (InterruptedException e1) {
                                                        e1.printStackTrace();
                                                    }
                                                }
                                            } else {
                                                if (j % PT_CHECK_COUNT == 0) {
                                                    if (waitForPrinterResult() != 0) {
                                                        page.close();
                                                        break;
                                                    }
                                                }
                                            }
                                            page.close();
                                        }
                                        renderer.close();

                                        if (bm != null) {
                                            bm.recycle();
                                        }
                                        if (bitmap_resized != null) {
                                            bitmap_resized.recycle();
                                        }
                                    }
                                    break;
                            }
                        } else {

                            switch (currentScale) {
                                case CONTINUOUS: // scaled to the paper width
                                    // For ZPL the media type is given as the letters 'N', 'Y' and
                                    // 'M' for continuous, gap and any other value.
                                    char md;

                                    if (printerMedia == CONTINUOUS) {
                                        md = 'N';
                                    } else if (printerMedia == GAP) {
                                        md = 'Y';
                                    } else {
                                        md = 'M';
                                    }

                                    if (file.exists()) {
                                        ParcelFileDescriptor descriptor1 = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                                        PdfRenderer renderer1 = new PdfRenderer(descriptor1);

                                        final int pageCount1 = renderer1.getPageCount();
                                        for (int j = 0; j < pageCount1; j++) {

                                            PdfRenderer.Page page = renderer1.openPage(j);

                                            int wd = page.getWidth() * 6;
                                            int ht = page.getHeight() * 6;

                                            if (ht > BITMAP_MAX) {
                                                wd = (int) (((double) BITMAP_MAX / (double) ht) * (double) wd);
                                                ht = BITMAP_MAX;
                                            }

                                            if (wd > BITMAP_MAX) {
                                                ht = (int) (((double) BITMAP_MAX / (double) wd) * (double) ht);
                                                wd = BITMAP_MAX;
                                            }

                                            if (bm != null) {
                                                bm.recycle();
                                            }

                                            if (bitmap_resized != null) {
                                                bitmap_resized.recycle();
                                            }

                                            Bitmap mBitmap = Bitmap.createBitmap(wd, ht, Bitmap.Config.ARGB_8888);
                                            mBitmap.eraseColor(Color.WHITE);
                                            bm = mBitmap;
                                            page.render(bm, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                                            ResizeImage(bm, realWidth);

                                            // Each page becomes its own ZPL label, set up with the
                                            // chosen media letter, realWidth and COMMON_HEIGHT,
                                            // then drawn and ended.
                                            zplPrinter.setupPrinter('I', md, realWidth, COMMON_HEIGHT);
                                            zplPrinter.startPage();
                                            zplPrinter.printImage(bitmap_resized, 0, 0, currentCompress);
                                            zplPrinter.endPage(1);

                                            // ZPL has no separate branch for a zero timeout: with
                                            // 0 ms, waitForPrinterResult makes one query and
                                            // returns its result.
                                            if (j % PT_CHECK_COUNT == 0) {
                                                if (waitForPrinterResult() != 0) {
                                                    page.close();
                                                    break;
                                                }
                                            }
                                            page.close();
                                        }
                                        renderer1.close();

                                        if (bm != null) {
                                            bm.recycle();
                                        }
                                        if (bitmap_resized != null) {
                                            bitmap_resized.recycle();
                                        }
                                    }
                                    break;
                                case GAP: // page width kept

                                    char pt;

                                    if (printerMedia == CONTINUOUS) {
                                        pt = 'N';
                                    } else if (printerMedia == GAP) {
                                        pt = 'Y';
                                    } else {
                                        pt = 'M';
                                    }

                                    if (file.exists()) {
                                        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                                        PdfRenderer renderer = new PdfRenderer(descriptor);

                                        final int pageCount = renderer.getPageCount();

                                        for (int j = 0; j < pageCount; j++) {

                                            PdfRenderer.Page page = renderer.openPage(j);

                                            int wd = page.getWidth() * 6;
                                            int ht = page.getHeight() * 6;

                                            if (ht > BITMAP_MAX) {
                                                wd = (int) (((double) BITMAP_MAX / (double) ht) * (double) wd);
                                                ht = BITMAP_MAX;
                                            }

                                            if (wd > BITMAP_MAX) {
                                                ht = (int) (((double) BITMAP_MAX / (double) wd) * (double) ht);
                                                wd = BITMAP_MAX;
                                            }

                                            if (bm != null) {
                                                bm.recycle();
                                            }

                                            if (bitmap_resized != null) {
                                                bitmap_resized.recycle();
                                            }

                                            Bitmap mBitmap = Bitmap.createBitmap(wd, ht, Bitmap.Config.ARGB_8888);
                                            mBitmap.eraseColor(Color.WHITE);
                                            bm = mBitmap;
                                            page.render(bm, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                                            ResizeImage(bm, page.getWidth());

                                            // Page-width mode still sets the label width to
                                            // realWidth, while the image itself is as wide as the
                                            // page in points.
                                            zplPrinter.setupPrinter('I', pt, realWidth, COMMON_HEIGHT);
                                            zplPrinter.startPage();
                                            zplPrinter.printImage(bitmap_resized, 0, 0, currentCompress);
                                            zplPrinter.endPage(1);

                                            if (j % PT_CHECK_COUNT == 0) {
                                                if (waitForPrinterResult() != 0) {
                                                    page.close();
                                                    break;
                                                }
                                            }
                                            page.close();
                                        }
                                        renderer.close();

                                        if (bm != null) {
                                            bm.recycle();
                                        }
                                        if (bitmap_resized != null) {
                                            bitmap_resized.recycle();
                                        }
                                    }
                                    break;
                            }
                        }

                        // End-of-document cutting happens after every copy, so 2 copies get 2
                        // cuts; CPCL and ZPL never cut here.
                        if(printerEmulation == ESC_POS) {
                            if (currentCuttingOption == CUT_END_OF_DOCUMENT) {
                                posPtr.feedAndCut();
                            }
                        }
                        copy_idx++;
                    }

                    if (printerCheck == -4)
                    {
                        isErrorStatus = 3;
                        if(debugLevel>0)Log.e(TAG, "printerResponse error");
                        returnValue.setMessage(getResources().getString(R.string.printer_support_status));
                        returnValue.setError(false);
                        return returnValue;
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                    returnValue.setMessage(e.getMessage());
                    returnValue.setError(true);
                }
                finally {
                    // The check after sending that onPostExecute reports, made here off the main
                    // thread whenever onPostExecute would report it.
                    if (!usbConnected && !returnValue.isError() && isErrorStatus == 0) {
                        afterCheck = printerEmulation == ESC_POS ? posPtr.printerResults(settingTimeout) : cpclPrinter.printerResults(settingTimeout);
                    }
                }

                return returnValue;
            }

            @Override
            protected void onPostExecute(PrintStatus result) {

                if(debugLevel>0)Log.e(TAG, "onPostExecute");

                // A cancelled job is neither completed nor failed here; only a toast is shown, and
                // no port is disconnected.
                if (printJob.isCancelled()) {
                    MyPrintService.this.toast("Printing cancelled");
                } else if (result.isError()) {
                    if(debugLevel>0)Log.e(TAG, "printJob.fail");
                    printJob.fail(result.getMessage());
                } else {
                    // Every non-error result completes the job, connection and printer problems
                    // included; those are reported only through the toast text.
                    printJob.complete();

                    // A failed connection gets a language-dependent prefix and an immediate toast.
                    // This branch skips the disconnect steps below.
                    if (isConnectable == 0)
                    {
                        if (locale.toString().compareTo("ko_KR") == 0) {
                            result.setMessage("[연결 실패]\r\n" + result.getMessage());
                        }
                        else {
                            result.setMessage("[Connection failure]\r\n" + result.getMessage());
                        }
                        result.setError(false);
                        MyPrintService.this.toast(result.getMessage());
                    }
                    else
                    {
                        // When the check before printing found a printer error, only a prefix is
                        // added to the message already built; no second status decoding is done.
                        if (isErrorStatus > 0)
                        {
                            if (locale.toString().compareTo("ko_KR") == 0) {
                                result.setMessage("[프린터 에러]\r\n" + result.getMessage());
                            }
                            else {
                                result.setMessage("[Printer error]\r\n" + result.getMessage());
                            }
                            result.setError(false);
                        }
                        else if(!usbConnected)
                        {
                            // Decoding happens only over Wi-Fi and Bluetooth. On USB the result
                            // message passes through unchanged, and the USB disconnect branch
                            // shows no toast.
                            if (printerEmulation == ESC_POS) {
                                // The second query, made after sending by doInBackground. 0 means
                                // printing finished, and any other value is decoded with the same
                                // bits as the check before printing.
                                int printerCheck = afterCheck;
                                if (printerCheck == 0) {
                                    if (locale.toString().compareTo("ko_KR") == 0) {
                                        result.setMessage("인쇄 완료");
                                    }
                                    else {
                                        result.setMessage("Printing complete");
                                    }
                                    result.setError(false);
                                }
                                else
                                {
                                    if (debugLevel > 0) {
                                        Log.e(TAG, "printerResults=" + printerCheck);
                                    }


                                    String strStatus = new String();

                                    // Same bit meanings as the check before printing. Example: 144
                                    // (128 + 16) gives paper empty and power off.
                                    if ((printerCheck & 16) > 0) {
                                        strStatus += getResources().getString(R.string.status_paper_empty) + "\r\n";
                                    }
                                    if ((printerCheck & 32) > 0) {
                                        strStatus += getResources().getString(R.string.status_paper_empty) + "\r\n";
                                    }
                                    if ((printerCheck & 8) > 0) {
                                        strStatus += getResources().getString(R.string.status_battery_low) + "\r\n";
                                    }
                                    if ((printerCheck & 128) > 0) {
                                        strStatus += getResources().getString(R.string.status_power_off) + "\r\n";
                                    }
                                    if ((printerCheck & ESCPOSPrinter.STS_NO_RESPONSE) > 0) {
                                        strStatus += getResources().getString(R.string.status_no_response) + "\r\n";
                                    }

                                    result.setMessage(strStatus);
                                    result.setError(false);
                                }
                            }
                            else
                            {
                                int printerCheck = afterCheck;
                                if (printerCheck == 0) {
                                    if (locale.toString().compareTo("ko_KR") == 0) {
                                        result.setMessage("인쇄 완료");
                                    }
                                    else {
                                        result.setMessage("Printing complete");
                                    }
                                    result.setError(false);
                                }
                                else
                                {
                                    String strStatus = new String();

                                    // Same bits as the CPCL check before printing, plus 256 for no
                                    // response. Example: 258 gives paper empty and no response.
                                    if((printerCheck&1) > 0){
                                        strStatus += getResources().getString(R.string.status_busy) + "\r\n";
                                    }
                                    if((printerCheck&2) > 0){
                                        strStatus += getResources().getString(R.string.status_paper_empty) + "\r\n";
                                    }
                                    if((printerCheck&4) > 0){
                                        strStatus += getResources().getString(R.string.status_cover_open) + "\r\n";
                                    }
                                    if((printerCheck&8) > 0){
                                        strStatus += getResources().getString(R.string.status_battery_low) + "\r\n";
                                    }
                                    if((printerCheck&256) > 0){
                                        strStatus += getResources().getString(R.string.status_no_response) + "\r\n";
                                    }
                                    result.setMessage(strStatus);
                                    result.setError(false);
                                }
                            }
                        }

                        //DISCONNECT
                        if (IsBluetooth > 0) {
                            // The Bluetooth port is disconnected after every job, so the next job
                            // connects again in onPrintJobQueued.
                            try {
                                bluetoothPort.disconnect();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            MyPrintService.this.toast(result.getMessage());
                        } else if(wifiConnected) {
                            // Disconnects Wi-Fi only when the port reports a live connection, so a
                            // failed connTask leaves nothing to close.
                            if(wifiPort.isConnected()){
                                try {
                                    wifiPort.disconnect();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            MyPrintService.this.toast(result.getMessage());
                        } else{
                            if(connection != null) {
                                try {
                                    // Setting connection to null lets the next USB job's connect
                                    // loop run again; if close is interrupted, the old connection
                                    // stays and is reused.
                                    connection.close();
                                    connection = null;
                                } catch (InterruptedException e) {
                                    // Uses the context stored by the USB branch of
                                    // onPrintJobQueued.
                                    Toast.makeText(context, e.toString() + " : " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                    Log.e(TAG, e.getMessage(), e);
                                }
                            }
                        }

                    }
                }
            }



        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Can be called from any thread: the toast is posted to mHandler, whose Looper is the one the
     * service was created on.
     */
    public void toast(final String msg) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if(debugLevel>0)Log.e(TAG, "Toast start "+msg);
                Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Result passed from doInBackground to onPostExecute. Error true fails the job with the
     * message. Error false completes it, and the message becomes the toast text. A new instance
     * has a null message and error false.
     */
    private static class PrintStatus {
        private String mMessage;
        private boolean isError;

        public PrintStatus() {
            super();
        }

        public String getMessage() {
            return mMessage;
        }

        public void setMessage(String message) {
            mMessage = message;
        }

        public boolean isError() {
            return isError;
        }

        public void setError(boolean isError) {
            this.isError = isError;
        }

    }

    /**
     * Runs the Wi-Fi connect off the calling thread. Because it shares the serial executor with
     * the print task, it finishes before that job's doInBackground starts sending.
     */
    class connTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            try {
                // The address is the printer local id that matched the IPv4 pattern in
                // onPrintJobQueued.
                wifiPort.connect(params[0]);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                // Cleared here, before the print task's doInBackground, which runs next and reads it.
                isConnectable = 0;
                return -1;
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs after doInBackground on the main thread. A RequestHandler thread is started
            // only after a successful connect, unlike the Bluetooth path, which starts one in
            // every case.
            if(result == 0) {
                RequestHandler rh = new RequestHandler();
                hThread = new Thread(rh);
                hThread.start();
                if(debugLevel>0)Log.e(TAG, "Connection success");
                wifiConnected = true;
                isConnectable = 1;
            }
            else {
                if(debugLevel>0)Log.e(TAG, "Connection failed");
                wifiConnected = false;
                // Repeats the failure state already set in doInBackground, so onPostExecute of the
                // print task sees the same values whichever step runs first.
                isConnectable = 0;
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Builds the path of the Wi-Fi printer list file next to the settings files. Before API 30 it
     * uses the dir field, for example the external root + "//temp//WFPrinter". From API 30 on, a
     * local dir under the app's external files directory shadows the field.
     */
    public String getPathIPListPath() {
        String fileName = dir + "//WFPrinter";

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            String dir = getExternalFilesDir(null).getPath() + "/temp";
            fileName = dir + "/WFPrinter";
        }

        return fileName;
    }
}
