/*
 * Lets the user choose a Bluetooth printer, connect to it and print a test page in one of three
 * command languages. Bonded devices of the imaging major class are listed at start-up, and a timed
 * discovery can add more. The remoteDevices vector and the ConnectAdapter rows are filled
 * together, so a tapped row's position is also its vector index. Connect, search and disconnect
 * each run in an AsyncTask. The touch handlers, broadcast receivers and tasks coordinate through
 * shared flags. A successful connect starts a RequestHandler thread and saves the address.
 * Settings are read from small text files under a temp directory, and any missing file is created
 * holding its default value.
 */
package com.dravalor.mobileprinter.printservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dravalor.jpos.printer.CPCLPrinter;
import com.dravalor.jpos.printer.ESCPOSPrinter;
import com.dravalor.jpos.printer.ZPLPrinter;
import com.dravalor.mobileprinter.printservice.adapter.ConnectAdapter;
import com.dravalor.mobileprinter.printservice2.R;
import com.dravalor.port.android.BluetoothPort;
import com.dravalor.request.android.RequestHandler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class BluetoothConnectMenu extends Activity {

    private static final String  TAG = "BluetoothConnectMenu";
    private static final int   REQUEST_ENABLE_BT = 2;
    /**
     * Every Log call guarded by D > 0 runs only when this is raised above zero, and the code shown
     * never changes it from 0.
     */
    private int  D = 0;
    /**
     * Volatile because BTSearchTask's background loop increments it while the searchStart receiver
     * resets it on the main thread.
     */
    private volatile int nSerchTimeout;
    /**
     * The search loop counts one tick per 100 ms sleep, so discovery is cancelled after about 130
     * ticks, or 13 seconds.
     */
    private static final int SEARCH_TIMEOUT = 130; // 100ms*130 = 13sec

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothPort bluetoothPort;
    // Layout Vars. for connect method
    private LinearLayout linear_connection_print;
    private LinearLayout linear_connection_connect;
    private LinearLayout linear_connection_search;
    private LinearLayout linear_connection_listcover; // for device listview
    private ImageView img_connection_print;
    private ImageView img_connection_connect;
    private ImageView img_connection_search;
    private ImageView img_connection_warning;
    private EditText edit_connection_address;
    private ListView list_connection_device;
    private TextView text_connect_emulation_width;
    private TextView text_connect_media_dpi;
    ConnectAdapter btadapter;
    /**
     * Kept parallel to btadapter's rows: each add goes to both, and each clear empties both, so a
     * list position indexes this vector directly.
     */
    private Vector<BluetoothDevice> remoteDevices;

    private Context context;
    private Thread btThread;
    private boolean bConStatus;
    /**
     * Set by the searchFinish receiver or the dialog's Stop button on the main thread, and polled
     * by BTSearchTask.doInBackground on a worker thread, so it is volatile.
     */
    volatile boolean bSearchflags;
    /**
     * Set at the end of DisconnectDevice and polled by ExcuteDisconnectBT's background loop. It is
     * cleared again only when the disconnect was not caused by the back button.
     */
    boolean bDisconnectflags;
    /**
     * True once back is pressed while connected, telling ExcuteDisconnectBT.onPostExecute to skip
     * restoring this screen's buttons and tabs.
     */
    boolean bBackflags;
    /**
     * Gates the connect and search buttons so that a second tap does nothing while a task is
     * running. It is cleared by each task's onPostExecute, or at once when the typed address is
     * rejected.
     */
    boolean b_double_check;
    private ExcuteDisconnectBT BTdiscon;
    private BTSearchTask BTtask;
    private InputMethodManager imm;
    private BroadcastReceiver discoveryResult;
    private BroadcastReceiver searchStart;
    private BroadcastReceiver searchFinish;
    private BroadcastReceiver connectDevice;

    /**
     * Discovered and bonded devices are listed only when their major device class equals this
     * value.
     */
    private static final int  BT_PRINTER = BluetoothClass.Device.Major.IMAGING;
    private static final int  ENG               = 0;
    private static final int  KOR               = 1;
    /**
     * Default paper width in dots; it also seeds printCustomwidth before the custom-width file is
     * read.
     */
    private int printingwidth                   = 576;
    /**
     * Index 0 to 3 into the width label array, where 3 means the custom width; any other stored
     * value falls back to 1.
     */
    private int currentWidth                    = 1;
    /**
     * Index 0 or 1 into the DPI label array; unknown values fall back to 1.
     */
    private int currentDPI                      = 1;
    private String printCustomWidthString;
    private int printCustomwidth                = printingwidth;
    private int currentScale                    = 0;
    private int currentCompress                 = 0;
    private static final int  CONTINUOUS        = 0;
    private static final int  GAP               = 1;
    private static final int  BLACKMARK         = 2;

    /**
     * These three codes are the values stored in the emulation file and the indexes into the
     * emulation label array.
     */
    private static final int  ESC_POS           = 0;
    private static final int  CPCL              = 1;
    private static final int  ZPL               = 2;
    /**
     * The default emulation if the emulation file is missing, empty or not a number.
     */
    private int printerEmulation                = ESC_POS;
    private int printerMedia                    = 0;
    private int settingTimeout                  = 10;

    private final char ESC = 27;
    private final char LF = '\n';

    private String fileName;
    private String configWidthFileName;
    private String configDpiFileName;
    private String configCustomWidthFileName;
    private String configScaleFileName;
    private String configCompressCheck;
    private String configEmulation;
    private String configMediaType;
    private String configTimeout;
    private String lastConfig;
    /**
     * Filled with the connected device's address on a successful connect, then written to fileName
     * by saveSettingFile.
     */
    private String str_SavedBT                   = "";

    protected ESCPOSPrinter posPtr;
    protected CPCLPrinter cpclPrinter;
    protected ZPLPrinter zplPrinter;

    private String lastConnAddr                 = null;
    /**
     * Built at field initialisation from shared external storage; on API 30 and later,
     * loadSettingFile replaces it with the app's own external files directory.
     */
    private String dir = Environment.getExternalStorageDirectory().getAbsolutePath()+"//temp";

    /**
     * Builds every settings path from dir at construction. On API 30 and later, loadSettingFile
     * rebuilds all of them before any file is opened.
     */
    public BluetoothConnectMenu() {
        fileName              = dir + "//BTWebPrinter";
        configWidthFileName   = dir + "//ConfigWebWidth";
        configDpiFileName     = dir + "//ConfigWebDpi";
        configCustomWidthFileName = dir + "//ConfigWebCustomWidth";
        configScaleFileName   = dir + "//ConfigWebScale";
        configCompressCheck   = dir + "//ConfigCompressCheck";
        configEmulation       = dir + "//ConfigEmulation";
        configMediaType       = dir + "//ConfigMediaType";
        configTimeout         = dir + "//ConfigTimeout";
    }

    // BT adapter connecting
    private void bluetoothSetup() {
        // Starts with an empty device vector, so addPairedDevices, which setInit's caller runs
        // later, appends to a list that matches the freshly cleared adapter.
        clearBtDevData(); // initialize remoteDevices vector

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without a Bluetooth adapter, the method returns leaving mBluetoothAdapter null.
        if (mBluetoothAdapter == null) return;

        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The enable request is asynchronous: this method returns before the user answers the
            // system dialog.
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    // Load setting config file
    private void loadSettingFile() {
        // Recomputes dir and every path together, so all the reads and default writes below use
        // the app-specific directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            dir                   = getExternalFilesDir(null).getPath() + "/temp";
            fileName              = dir + "/BTWebPrinter";
            configWidthFileName   = dir + "/ConfigWebWidth";
            configDpiFileName     = dir + "/ConfigWebDpi";
            configCustomWidthFileName = dir + "/ConfigWebCustomWidth";
            configScaleFileName   = dir + "/ConfigWebScale";
            configCompressCheck   = dir + "/ConfigCompressCheck";
            configEmulation       = dir + "/ConfigEmulation";
            configMediaType       = dir + "/ConfigMediaType";
            configTimeout         = dir + "/ConfigTimeout";
        }
        int count;
        // Each file is read with a single read into this 128-char buffer, so only the first 128
        // characters, or fewer if read returns less, are used.
        char[] temp = new char[128];
        try {
            FileReader reader = new FileReader(fileName);
            count = reader.read(temp);
            if (count > 0) {
                // The saved address pre-fills the address box, so views must already be bound
                // before this runs.
                lastConnAddr = new String(temp, 0, count);
                edit_connection_address.setText(lastConnAddr);
            }
            reader.close();
        } catch (FileNotFoundException e) {
            if (D > 0) Log.i(TAG, "Connection history not exists.");
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        try {
            FileReader reader = new FileReader(configWidthFileName);
            count = reader.read(temp);
            if (count > 0) {
                lastConfig = new String(temp, 0, count);
                // Maps the stored text to a width index. For example, "2" gives 2, while "7" or
                // "2\n" gives 1. An empty file leaves the field's initial value of 1.
                if (lastConfig.compareTo("0") == 0) {
                    currentWidth = 0;
                } else if (lastConfig.compareTo("1") == 0) {
                    currentWidth = 1;
                } else if (lastConfig.compareTo("2") == 0) {
                    currentWidth  = 2;
                } else if (lastConfig.compareTo("3") == 0) {
                    currentWidth  = 3;
                } else {
                    currentWidth  = 1;
                }
            }
            if (D > 0) Log.e("BluetoothConnectMenu", "currentWidth=" + currentWidth);
            reader.close();
        } catch (FileNotFoundException e) {
            // A missing width file resets to index 1, creates the directory if needed, and writes
            // "1" so the file exists on the next launch.
            currentWidth = 1;
            File file = new File(dir);
            // File.mkdir creates only the last path element, so this succeeds only when the parent
            // directory already exists.
            if (!file.exists()) {
                file.mkdir();
            }

            try {
                FileWriter fwStream = new FileWriter(configWidthFileName);
                fwStream.write(String.valueOf(currentWidth));
                fwStream.flush();
                fwStream.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            if (D > 0)
                Log.i(TAG, "Connection history not exists.");
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        try {
            FileReader reader = new FileReader(configDpiFileName);
            count = reader.read(temp);
            if (count > 0) {
                lastConfig = new String(temp, 0, count);
                // Only an exact "0" or "1" is kept; every other content, and an empty file, gives
                // index 1.
                if (lastConfig.compareTo("0") == 0) {
                    currentDPI  = 0;
                } else if (lastConfig.compareTo("1") == 0) {
                    currentDPI  = 1;
                } else {
                    currentDPI  = 1;
                }
            } else {
                currentDPI  = 1;
            }
            if (D > 0) Log.e("BluetoothConnectMenu", "currentDPI(0)=" + currentDPI);
            reader.close();
        } catch (FileNotFoundException e) {
            currentDPI  = 1;
            File file = new File(dir);
            if (!file.exists()) {
                file.mkdir();
            }
            try {
                FileWriter writer = new FileWriter(configDpiFileName);
                writer.write(String.valueOf(currentDPI));
                writer.flush();
                writer.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            if (D > 0)
                Log.i(TAG, "Connection history not exists.");
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        try {
            FileReader reader = new FileReader(configCustomWidthFileName);
            count = reader.read(temp);
            if (count > 0) {
                printCustomWidthString = new String(temp, 0, count);
                // Text such as "640" becomes 640, and non-numeric text reaches the
                // NumberFormatException handler below, which falls back to 576.
                printCustomwidth = Integer.parseInt(printCustomWidthString);
            } else {
                printCustomWidthString = "576";
                printCustomwidth = 576;
            }

            if (D > 0) {
                Log.e("BluetoothConnectMenu", "printCustomwidth=" + printCustomWidthString);
            }
            reader.close();
        } catch (FileNotFoundException e) {
            printCustomWidthString = "576";
            printCustomwidth = 576;
            File file = new File(dir);
            if (!file.exists()) {
                file.mkdir();
            }

            try {
                FileWriter writer = new FileWriter(configCustomWidthFileName);
                // Writes the string form, so the file holds "576" after this default path.
                writer.write(printCustomWidthString);
                writer.flush();
                writer.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            if (D > 0)
                Log.i(TAG, "Connection history not exists.");
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (NumberFormatException e) {
            printCustomWidthString = "576";
            printCustomwidth = 576;
        }
        try {
            FileReader reader = new FileReader(configScaleFileName);
            count = reader.read(temp);
            if (count > 0) {
                lastConfig = new String(temp, 0, count);
                // Any integer is accepted as the scale, and non-numeric text falls back to 0 in
                // the handler below.
                currentScale = Integer.parseInt(lastConfig);
            } else {
                currentScale = 0;
            }

            if (D > 0) Log.e("BluetoothConnectMenu", "currentScale=" + currentScale);
            reader.close();
        } catch (FileNotFoundException e) {
            currentScale  = 0;
            File file = new File(dir);
            if (!file.exists()) {
                file.mkdir();
            }

            try {
                FileWriter writer = new FileWriter(configScaleFileName);
                writer.write(String.valueOf(currentScale));
                writer.flush();
                writer.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            if (D > 0)
                Log.i(TAG, "Connection history not exists.");
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (NumberFormatException e) {
            currentScale = 0;
        }

        try {
            FileReader reader = new FileReader(configCompressCheck);
            count = reader.read(temp);
            if (count > 0) {
                lastConfig = new String(temp, 0, count);
                // Compression is on for any non-empty content other than exactly "0"; for example,
                // "2" gives 1.
                if(lastConfig.compareTo("0") == 0)
                    currentCompress = 0;
                else
                    currentCompress = 1;
            } else {
                currentCompress = 0;
            }
            reader.close();
        } catch (FileNotFoundException e) {
            currentCompress = 0;
            File file = new File(dir);
            if (!file.exists()) {
                file.mkdir();
            }

            try {
                FileWriter writer = new FileWriter(configCompressCheck);
                writer.write(String.valueOf(currentCompress));
                writer.flush();
                writer.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        try {
            FileReader reader = new FileReader(configEmulation);
            count = reader.read(temp);
            if (count > 0) {
                lastConfig = new String(temp, 0, count);
                // Any integer is stored as read. setInit labels values other than 0 to 2 as the
                // first emulation, while printTestSample sends every value other than 0 and 1 down
                // the ZPL branch.
                printerEmulation = Integer.parseInt(lastConfig);
            }
            else {
                printerEmulation = ESC_POS;
            }
            reader.close();
        } catch (FileNotFoundException e) {
            printerEmulation = ESC_POS;
            File file = new File(dir);
            if (!file.exists()) {
                file.mkdir();
            }

            try {
                FileWriter writer = new FileWriter(configEmulation);
                writer.write(String.valueOf(printerEmulation));
                writer.flush();
                writer.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (NumberFormatException e) {
            printerEmulation = ESC_POS;
        }

        try {
            FileReader reader = new FileReader(configMediaType);
            count = reader.read(temp);
            if (count > 0) {
                lastConfig = new String(temp, 0, count);
                // The stored number is used as read; printTestSample treats every value other than
                // 0 and 1 like black mark.
                printerMedia = Integer.parseInt(lastConfig);
            } else {
                printerMedia = CONTINUOUS;
            }
            reader.close();
        } catch (FileNotFoundException e) {
            printerMedia = CONTINUOUS;
            File file = new File(dir);
            if (!file.exists()) {
                file.mkdir();
            }

            try {
                FileWriter writer = new FileWriter(configMediaType);
                writer.write(String.valueOf(printerMedia));
                writer.flush();
                writer.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        try {
            FileReader fileReader = new FileReader(configTimeout);
            count = fileReader.read(temp);
            if (count > 0) {
                lastConfig = new String(temp, 0, count);
                // Empty content falls back to 10, the same default as the field initialiser.
                settingTimeout = Integer.parseInt(lastConfig);
            } else {
                settingTimeout = 10;
            }
            fileReader.close();
        } catch (FileNotFoundException e) {
            settingTimeout = 10;
            File file = new File(dir);
            if (!file.exists()) {
                file.mkdir();
            }

            try {
                FileWriter fileWriter = new FileWriter(configTimeout);
                fileWriter.write(String.valueOf(settingTimeout));
                fileWriter.flush();
                fileWriter.close();
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    // Save setting file
    private void saveSettingFile() {
        // Overwrites the history file with the address from the latest successful connect,
        // creating the directory first if it does not exist.
        try {
            File file = new File(dir);
            if (!file.exists()) {
                file.mkdir();
            }

            BufferedWriter writer = new BufferedWriter(new FileWriter(fileName));
            writer.write(str_SavedBT);
            writer.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only replaces the vector; callers must clear btadapter themselves to keep positions aligned.
     */
    private void clearBtDevData() {
        remoteDevices = new Vector<BluetoothDevice>();
    }

    // add paired items
    private void addPairedDevices() {
        // Walks the bonded-device set, which lists only already-paired devices, so no discovery is
        // needed here.
        Iterator<BluetoothDevice> iterator      = mBluetoothAdapter.getBondedDevices().iterator();
        BluetoothDevice           remoteDevice  = null;
        String name    = null;
        String address = null;

        // Clears the rows but not remoteDevices, which relies on bluetoothSetup having just reset
        // the vector.
        btadapter.clear();

        while(iterator.hasNext()) {
            remoteDevice = iterator.next();

            // A device is kept only if bluetoothPort.isValidAddress accepts its address and its
            // major class is imaging. Each kept device is appended to both lists in the same
            // order.
            if ( bluetoothPort.isValidAddress(remoteDevice.getAddress()) ) {
                if (remoteDevice.getBluetoothClass().getMajorDeviceClass() == BT_PRINTER) { // only printers
                    remoteDevices.add(remoteDevice);
                    name = remoteDevice.getName() + " ";
                    // Bonded devices always carry the "[Paired]" suffix, matching the label
                    // discoveryResult gives bonded devices.
                    address = "["+ remoteDevice.getAddress() + "] [Paired]";
                    btadapter.add(name, address);
                    btadapter.notifyDataSetChanged();  
                }
            }
        }
    }

    // initialize
    public void setInit() {
        // Creates the three printer objects printTestSample chooses between, then loads settings
        // and sets up Bluetooth before the labels are built from those settings.
        posPtr = new ESCPOSPrinter();
        cpclPrinter = new CPCLPrinter();
        zplPrinter = new ZPLPrinter();
        // ExcuteDisconnectBT builds its ProgressDialog from this field; onBackPressed replaces it
        // before a disconnect.
        context = this;

        nSerchTimeout = 0;

        // Must run after the views are bound, because it writes into the address box, and before
        // the switches below read the loaded values.
        loadSettingFile();

        // The receivers registered here read bluetoothPort only when broadcasts arrive, which is
        // after the assignment just below.
        Init_BluetoothSet(); // init BT Set

        bSearchflags       = false;
        bDisconnectflags   = false;
        bBackflags         = false;
        b_double_check     = false;

        // A single shared port instance, so the connection outlives this screen's tasks and is
        // visible to the RequestHandler thread.
        bluetoothPort = BluetoothPort.getInstance();

        bluetoothPort.SetMacFilter(true); // set MAC filter 'on'

        // Starts in the disconnected state: print is disabled, and search and the device list are
        // enabled.
        setConnectButtonStatus(false);

        String[] printEmulation      = getResources().getStringArray(R.array.printEmualtion_arrays);
        String[] printMedia          = getResources().getStringArray(R.array.printMedia_arrays);
        String[] printWidth          = getResources().getStringArray(R.array.printWidth_arrays);
        String[] printDpi            = getResources().getStringArray(R.array.printDpi_arrays);

        String strEmulation;
        String strMedia;
        String strWidth;
        String strDpi;
        // Turns the numeric settings into display labels, with each default falling back to the
        // first or middle entry. For example, currentWidth 3 with a custom width of "640" shows
        // the fourth width label followed by ":640".
        switch(printerEmulation){
            case ESC_POS:
                strEmulation = printEmulation[0];
                break;
            case CPCL:
                strEmulation = printEmulation[1];
                break;
            case ZPL:
                strEmulation = printEmulation[2];
                break;
            default:
                strEmulation = printEmulation[0];
                break;
        }

        switch(printerMedia){
            case CONTINUOUS:
                strMedia = printMedia[0];
                break;
            case GAP:
                strMedia = printMedia[1];
                break;
            case BLACKMARK:
                strMedia = printMedia[2];
                break;
            default:
                strMedia = printMedia[0];
                break;
        }

        switch(currentWidth){
            case 0:
                strWidth = printWidth[0];
                break;
            case 1:
                strWidth = printWidth[1];
                break;
            case 2:
                strWidth = printWidth[2];
                break;
            case 3:
                strWidth = printWidth[3] + ":" + printCustomWidthString;
                break;
            default:
                strWidth = printWidth[1];
                break;
        }

        switch(currentDPI){
            case 0:
                strDpi = printDpi[0];
                break;
            case 1:
                strDpi = printDpi[1];
                break;
            default:
                strDpi = printDpi[1];
                break;
        }

        text_connect_emulation_width.setText(strEmulation + " [ " + strWidth + " ]");
        text_connect_media_dpi.setText("[ " + strMedia + " ] [ " + strDpi + " ]");
    }

    // set connection status
    public void setConnectButtonStatus(boolean bStatus) {
        // The language index chooses between the English images and the variants used when it
        // equals KOR.
        int nLang = GlobalArea.getInstance().getLanguage();

        // Print is enabled only while connected, while search and the device list are enabled only
        // while disconnected. Android delivers OnTouchListener events only to enabled views, so
        // this gates the touch handlers below.
        bConStatus = bStatus;
        linear_connection_print.setEnabled(bConStatus);
        linear_connection_search.setEnabled(!bConStatus);
        list_connection_device.setEnabled(!bConStatus);
        // The English images are set first and then overwritten when the language is KOR, so every
        // state always ends with a full image set.
        if (bConStatus) {
            img_connection_print.setImageResource(R.drawable.img_connection_print);
            img_connection_connect.setImageResource(R.drawable.img_connect_disconnect);
            img_connection_search.setImageResource(R.drawable.img_connect_btsearch_disable);
            linear_connection_listcover.setVisibility(View.VISIBLE);
            img_connection_warning.setImageResource(R.drawable.img_connection_warning);
            if (nLang == KOR) {
                img_connection_print.setImageResource(R.drawable.img_connection_print_kor);
                img_connection_connect.setImageResource(R.drawable.img_connection_disconnect_kor);
                img_connection_search.setImageResource(R.drawable.img_connection_btsearch_disable_kor);
                img_connection_warning.setImageResource(R.drawable.img_connection_warning_kor);
            }
        } else {
            img_connection_print.setImageResource(R.drawable.img_connection_print_disable);
            img_connection_connect.setImageResource(R.drawable.img_connect_connect);
            img_connection_search.setImageResource(R.drawable.img_connect_btsearch_normal);
            linear_connection_listcover.setVisibility(View.GONE);
            img_connection_warning.setImageResource(R.drawable.img_connection_warning);
            if (nLang == KOR) {
                img_connection_print.setImageResource(R.drawable.img_connection_print_disable_kor);
                img_connection_connect.setImageResource(R.drawable.img_connection_connect_kor);
                img_connection_search.setImageResource(R.drawable.img_connection_btsearch_normal_kor);
                img_connection_warning.setImageResource(R.drawable.img_connection_warning_kor);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AlertDialog.Builder alert;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth_menu);

        linear_connection_print = findViewById(R.id.linear_connection_print);
        linear_connection_connect  = findViewById(R.id.linear_connection_connect);
        linear_connection_search   = findViewById(R.id.linear_connection_search);
        linear_connection_listcover   = findViewById(R.id.linear_connection_listcover);
        img_connection_print = findViewById(R.id.img_connection_print);
        img_connection_connect = findViewById(R.id.img_connection_connect);
        img_connection_search = findViewById(R.id.img_connection_search);
        img_connection_warning = findViewById(R.id.img_connection_warning);
        edit_connection_address     = findViewById(R.id.edit_connection_address);
        list_connection_device    = findViewById(R.id.list_connection_device);
        text_connect_emulation_width	= findViewById(R.id.text_connect_emulation_width);
        text_connect_media_dpi	= findViewById(R.id.text_connect_media_dpi);

        // The adapter must exist before setInit runs, because addPairedDevices adds rows to it
        // right after.
        btadapter = new ConnectAdapter();
        list_connection_device.setAdapter(btadapter);

        // One builder is kept for the invalid-address alert and is reused on each failed tap.
        alert = new AlertDialog.Builder(this);

        setInit();

        // Depends on setInit having set mBluetoothAdapter; the bonded list is shown before any
        // search.
        addPairedDevices();

        // Connect button click event
        linear_connection_connect.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                String str_address = "";

                // ACTION_DOWN only highlights the button and ACTION_UP performs the action.
                // Returning true for every event keeps the gesture's later events coming here.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if  (!b_double_check) { 
                            v.setBackgroundResource(R.color.color_connect_btn_click);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        break;
                    case MotionEvent.ACTION_UP:
                        if  (!b_double_check) {
                            v.setBackgroundResource(R.color.color_connect_btn_normal);
                            // Set before any work starts so repeat taps are ignored until connTask
                            // or ExcuteDisconnectBT finishes and clears it.
                            b_double_check      = true;

                            try {
                                if (bConStatus) {
                                    ExcuteDisconnect();
                                } else {
                                    str_address = edit_connection_address.getText().toString();
                                    // BluetoothAdapter.checkBluetoothAddress accepts only the
                                    // colon-separated form with upper-case hex, so
                                    // "00:11:22:AA:BB:CC" passes while its lower-case form is
                                    // rejected.
                                    if (str_address.equals("") || !BluetoothAdapter.checkBluetoothAddress(str_address)) {
                                        alert.setTitle(getResources().getString(R.string.string_error))
                                                .setMessage(getResources().getString(R.string.string_error_null))
                                                .setPositiveButton(getResources().getString(R.string.string_ok), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                }).show();

                                        // Cleared right away because no task was started, so the
                                        // user can correct the address and tap again.
                                        b_double_check      = false;
                                    } else {
                                        // Builds a device object from the typed address and hands
                                        // it to connTask; the actual connect runs off the main
                                        // thread.
                                        btConn(mBluetoothAdapter.getRemoteDevice(str_address));
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }
                return true;
            }
        });

        // Print button click event
        linear_connection_print.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundResource(R.color.color_connect_btn_click);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        break;
                    case MotionEvent.ACTION_UP:
                        v.setBackgroundResource(R.color.color_connect_btn_normal);
                        // Sends the sample at once on the main thread; no double-tap gate is used
                        // here, only the enabled state.
                        printTestSample();
                        break;
                }
                return true;
            }
        });

        // Search Button Click Event
        linear_connection_search.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (!b_double_check) {
                            v.setBackgroundResource(R.color.color_connect_btn_click);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        break;
                    case MotionEvent.ACTION_UP:
                        if (!b_double_check) {
                            b_double_check = true;
                            v.setBackgroundResource(R.color.color_connect_btn_normal);

                            // A new task is created for each search because an AsyncTask instance
                            // can be executed only once.
                            BTtask = new BTSearchTask();
                            BTtask.execute();
                        }
                        break;
                }
                return true;
            }
        });

        list_connection_device.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The row position doubles as the vector index. There is no b_double_check gate
                // here, and the list is disabled while connected.
                BluetoothDevice device = remoteDevices.elementAt(position);
                try {
                    btConn(device);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Hides the soft keyboard about one second after creation; the task runs on the Timer's
        // own thread.
        Timer timer = new Timer();
        TimerTask hideMenu = new TimerTask() {
            public void run() {
                hideKeyBoard(edit_connection_address);
            }
        };
        timer.schedule(hideMenu, 1000);
    }

    public void Init_BluetoothSet(){
        bluetoothSetup(); // BT adapter connecting

        // Registered only after a successful connect. On ACL_DISCONNECTED while the port still
        // reports connected, it closes the port, unregisters itself and restores the disconnected
        // UI. Either way, it stops the RequestHandler thread if that thread is alive.
        connectDevice = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // A connect event needs no action, because connTask has already updated the UI.
                if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)){ 
                } else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)){ 
                    try {
                        if (bluetoothPort.isConnected()){ 
                            bluetoothPort.disconnect(); // BT disconnect
                            // The printer dropped the link: the tab shows it as a disconnect does.
                            unregisterReceiver(connectDevice);
                            setConnectButtonStatus(false);
                            GlobalArea.getInstance().setConStatus(false);
                            ((ConnectActivity)GlobalArea.getInstance().getTabActivity()).setEnabledTab(true);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Runs for every ACL disconnect, even when the port already reported not
                    // connected.
                    if (btThread != null && btThread.isAlive()) {
                        btThread.interrupt();
                        btThread = null;
                    }
                }
            } 
        };

        // Handles each ACTION_FOUND during discovery. It keeps imaging-class devices whose address
        // the port accepts, labels bonded ones with "[Paired]", and skips an address already in
        // remoteDevices, since discovery can report the same device more than once.
        discoveryResult = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                BluetoothDevice    remoteDevice = null;
                remoteDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                String str1, str2;
                if (remoteDevice != null ) {
                    if (remoteDevice.getBluetoothClass().getMajorDeviceClass() == BT_PRINTER) {
                        if (remoteDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                            str1 = remoteDevice.getName() + " ";
                            str2 = "["+ remoteDevice.getAddress() + "]";
                        } else {
                            str1 = remoteDevice.getName() + " ";
                            str2 = "["+ remoteDevice.getAddress() + "] [Paired]";
                        }

                        if ( bluetoothPort.isValidAddress(remoteDevice.getAddress()) ) {
                            boolean deviceFound = false;

                            // A linear scan by address string; for example, a second report of a
                            // device already at index 2 sets deviceFound and adds nothing.
                            for (int i = 0; i < remoteDevices.size(); i++) {
                                BluetoothDevice device = remoteDevices.elementAt(i);
                                if ((remoteDevice.getAddress()).equals(device.getAddress())) {
                                    deviceFound = true;
                                    break;
                                }
                            }

                            if (deviceFound == false) {
                                remoteDevices.add(remoteDevice); 
                                btadapter.add(str1, str2);
                                btadapter.notifyDataSetChanged(); 
                            }
                        }
                    } 
                } 
            } 
        };
        // Stays registered for the activity's lifetime and is removed in onDestroy with the other
        // two discovery receivers.
        registerReceiver(discoveryResult, new IntentFilter(BluetoothDevice.ACTION_FOUND));

        searchStart = new BroadcastReceiver() { 
            public void onReceive(Context context, Intent intent) { 
                // Restarts the timeout count when discovery really begins, so the 13 seconds are
                // measured from this broadcast and not from the tap.
                nSerchTimeout = 0 ; 
            } 
        };
        registerReceiver(searchStart, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));

        searchFinish = new BroadcastReceiver() { 
            public void onReceive(Context context, Intent intent) { 
                // Ends BTSearchTask's polling loop when the system finishes discovery before the
                // timeout.
                bSearchflags = true ; 
            } 
        };
        registerReceiver(searchFinish, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }
    
	/**
	 * Builds a fixed sample page with the printer object that matches printerEmulation: 0 uses
	 * ESC/POS, 1 uses CPCL, and any other value uses ZPL. Encoding and I/O exceptions are only
	 * printed, so a failed print shows nothing on screen.
	 */
	public void printTestSample()
    {
    	if (printerEmulation == ESC_POS) {
            try {
                posPtr.printNormal("Address : " + edit_connection_address.getText().toString() +"\n");
                posPtr.lineFeed(1);
                posPtr.printAndroidFont("True-Type Font", 384, 30, 0x00);
                posPtr.printAndroidFont("Receipt", 384, 100, 0x01);
                posPtr.printNormal("Barcode test"+ LF);
                posPtr.printBarCode("1234567890", ESCPOSPrinter.BARCODE_CODE39, 40, 2, 1, 2);
                posPtr.printBarCode("", ESCPOSPrinter.BARCODE_ITF, 40, 2, 1, 2);
                posPtr.printBarCode("", ESCPOSPrinter.BARCODE_EAN13, 40, 2, 1, 2);
                posPtr.printBarCode("{ACODE 128", ESCPOSPrinter.BARCODE_CODE128, 40, 2, 1, 2);
                posPtr.printBarCode("{BCode 128", ESCPOSPrinter.BARCODE_CODE128, 40, 2, 1, 2);
                posPtr.printBarCode("", ESCPOSPrinter.BARCODE_CODE128, 40, 2, 1, 2);
                posPtr.printBarCode("", ESCPOSPrinter.BARCODE_EAN8, 40, 2, 1, 2);
                posPtr.printQRCode("ACME LABS QR Code", 0x12, 5, 0, 1);
                posPtr.printNormal("");
                posPtr.lineFeed(3);
                posPtr.cutPaper();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    	else if (printerEmulation == CPCL) {
            // Maps the stored media setting to CPCL constants; black mark and any unknown value
            // share one case, so printerMedia 5 gives BLACK_MARK.
            int cpclMedia = 0;

            switch (printerMedia) {
                case CONTINUOUS:
                    cpclMedia = CPCLPrinter.CONTINUOUS;
                    break;
                case GAP:
                    cpclMedia = CPCLPrinter.GAP;
                    break;
                case BLACKMARK:
                default:
                    cpclMedia = CPCLPrinter.BLACK_MARK;
                    break;
            }
            try {
                // The form is set up first and printForm comes last; the text and barcode commands
                // in between are placed on that form.
                cpclPrinter.setForm(0, 200, 200, 406, 384, 1);
                cpclPrinter.setMedia(cpclMedia);
                cpclPrinter.printCPCLText(ENG, 5 , 1 , 1, 1, "", 0);
                cpclPrinter.printCPCLText(ENG, 0 , 2 , 1, 70, "Global leader in the mini-printer industry.", 0);
                cpclPrinter.printCPCLText(ENG, 0 , 2 , 1, 110, "Total Printing Solution", 0);
                cpclPrinter.printCPCLText(ENG, 0 , 2 , 1, 150, "Diverse innovative and reliable products", 0);
                cpclPrinter.printCPCLText(ENG, 7 , 0 , 1, 200, "", 0);
                cpclPrinter.printCPCL2DBarCode(0, "QRCODE", 0, 250, 4, 0, 1, 0, "http://www.printer-maker.example");
                cpclPrinter.printCPCLText(ENG, 7 , 0 , 130, 250, "www.printer-maker.example", 0);
                cpclPrinter.printCPCLText(ENG, 1 , 0 , 130, 300, "<-- Check This.", 0);
                cpclPrinter.printForm();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        else {
            int zplHwidth = 2;
            int zplVwidth = 3;
            int zplHeight = 40; // barcode height
            // Holds zplHwidth, zplVwidth and zplHeight as strings in that order, and is passed to
            // setBarcodeField before the barcodes are printed.
            ArrayList<String> zplCodabarParam  = new ArrayList<String>();
            zplCodabarParam.add(String.valueOf(zplHwidth));
            zplCodabarParam.add(String.valueOf(zplVwidth));
            zplCodabarParam.add(String.valueOf(zplHeight));
            int zplMedia = 'N';
            int zplWidthZPL     = 384;

            // Chooses the media character passed to setupPrinter; black mark and unknown values
            // both give 'M'.
            switch (printerMedia) {
                case CONTINUOUS:
                    zplMedia = 'N';
                    break;
                case GAP:
                    zplMedia = 'Y';
                    break;
                case BLACKMARK:
                default:
                    zplMedia = 'M';
                    break;
            }
            try {
                // The sample is bracketed by setupPrinter, startPage and endPage(1), and every
                // field command sits between startPage and endPage.
                zplPrinter.setupPrinter('I', (char) zplMedia, zplWidthZPL, 480);
                zplPrinter.startPage();
                zplPrinter.printText('A', 'N', 15, 12, 0, 10, "FontA 0123");
                zplPrinter.printText('B', 'N', 15, 12, 0, 40, "FontB 0123");
                zplPrinter.printText('C', 'N', 15, 12, 0, 70, "FontC 0123");
                zplPrinter.setBarcodeField(zplCodabarParam);
                zplPrinter.printText('B', 'N', 10, 10, 0, 150, "Code128");
                zplPrinter.printBarcode("", null, 10, 100, "1234567890");

                zplPrinter.printText('B', 'N', 10, 10, 0, 250, "");
                zplPrinter.printBarcode("", null, 10, 200, "12345");
                
                zplPrinter.printPDF417(10, 300, 'N', 5, 5, 23, 'N', "ABCDEFGHIJKLMNOPQRSTUVWXTZ"); // 2D code
                zplPrinter.printQRCode(320, 290, 2, 5, 'L', "QA,1234567890_QRcode"); // 2D barcode
                zplPrinter.endPage(1);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }
    
    //----------------------------------------------
    public void hideKeyBoard(EditText mEdittext){
        imm.hideSoftInputFromWindow(mEdittext.getWindowToken(), 0);
    }

    //----------------------------------------------
    public void DisconnectDevice() {
        // Runs on ExcuteDisconnectBT's worker thread. It closes the port, removes the ACL receiver
        // and interrupts the RequestHandler thread.
        try {
            bluetoothPort.disconnect(); 
            unregisterReceiver(connectDevice);
            if (btThread != null && btThread.isAlive()) {
                btThread.interrupt(); 
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Set after the try block, so it is also set when disconnect throws, which lets the
        // waiting loop in ExcuteDisconnectBT end.
        bDisconnectflags = true;
    }

    public void ExcuteDisconnect() {
        // A fresh task is created for each disconnect, because an AsyncTask instance runs only
        // once.
        BTdiscon = new ExcuteDisconnectBT();
        BTdiscon.execute();
    }

    @Override
    public void onBackPressed() {
        // When the port is still connected, it marks the disconnect as back-initiated and
        // disconnects before the activity finishes.
        if (bluetoothPort.isConnected()) {
            bBackflags = true;
            // Must change before ExcuteDisconnect builds the task, because the task's
            // ProgressDialog field captures context at construction.
            context = GlobalArea.getInstance().getMenuContext();
            ExcuteDisconnect();
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the RequestHandler thread if it is alive, then removes the three receivers
        // registered in Init_BluetoothSet.
        if (btThread != null && btThread.isAlive()) {
            btThread.interrupt(); 
            btThread = null;
        }
        unregisterReceiver(searchFinish);
        unregisterReceiver(searchStart);
        unregisterReceiver(discoveryResult);
    }

    //----------------------------------------------
    private void btConn(BluetoothDevice device) throws IOException {
        // Only starts connTask; the result arrives later in its onPostExecute on the main thread.
        connTask task = new connTask();
        task.execute(device);
    }

    private void SearchingBTDevice(){
        // Empties both lists before discovery so new results start at position 0 in each.
        btadapter.clear(); 
        btadapter.notifyDataSetChanged(); 

        clearBtDevData(); 

        // Discovery is asynchronous; results come through discoveryResult, and completion through
        // searchFinish.
        mBluetoothAdapter.startDiscovery(); // BT search
    }

    /**
     * Connects on a worker thread behind a spinner that cannot be dismissed. doInBackground
     * returns 0 on success and -1 on IOException, and onPostExecute applies the result on the main
     * thread.
     */
    class connTask extends AsyncTask<BluetoothDevice, Void, Integer> {
        private final ProgressDialog dialog = new ProgressDialog(BluetoothConnectMenu.this);
        AlertDialog.Builder alert = new AlertDialog.Builder(BluetoothConnectMenu.this);
        String str_temp = "";

        @Override
        protected void onPreExecute() {
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage(getResources().getString(R.string.connecting_msg));
            dialog.setCancelable(false);
            dialog.show();
            super.onPreExecute();
        }

        @Override 
        protected Integer doInBackground(BluetoothDevice... device) { 
            Integer retVal = Integer.valueOf(0); 
            try
            
            {
                bluetoothPort.connect(device[0]);

                // Set only after connect returns without throwing, so str_temp stays empty on
                // failure.
                str_temp = device[0].getAddress();
            } catch (IOException e) {
                e.printStackTrace();

                retVal = Integer.valueOf(-1);
            }
          return retVal;
        }

        protected void onPostExecute(Integer result) { 
            if(dialog.isShowing()){
                dialog.dismiss();
            }

          if (result.intValue() == 0) { // success
              // On success, it starts the RequestHandler thread over the shared port, saves and
              // shows the address, and switches the UI to connected. It then registers
              // connectDevice for both ACL actions and locks the tabs.
              RequestHandler rh  = new RequestHandler();
              btThread            = new Thread(rh);
              btThread.start();

              str_SavedBT = str_temp;
              edit_connection_address.setText(str_SavedBT);
              saveSettingFile();

              setConnectButtonStatus(true);
              GlobalArea.getInstance().setConStatus(true);
              registerReceiver(connectDevice, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
              registerReceiver(connectDevice, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
              ((ConnectActivity)GlobalArea.getInstance().getTabActivity()).setEnabledTab(false);
          } else { // fail
              // On failure, it shows an error alert and restores the disconnected state, with the
              // tabs re-enabled.
              alert.setTitle(getResources().getString(R.string.string_error))
                      .setMessage(getResources().getString(R.string.string_error_bt_fail))
                      .setNegativeButton(getResources().getString(R.string.string_cancel), new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int which) {
                              dialog.dismiss();
                          }
                      }).show();
              
              setConnectButtonStatus(false);
              GlobalArea.getInstance().setConStatus(false);

              ((ConnectActivity)GlobalArea.getInstance().getTabActivity()).setEnabledTab(true);
          }
            // Cleared on both outcomes so the connect button responds again.
            b_double_check = false;

          super.onPostExecute(result);
        } 
    }

    /**
     * The search runs behind a dialog with a Stop button. onPreExecute starts discovery,
     * doInBackground polls bSearchflags every 100 ms with a 130-tick timeout, and onPostExecute
     * resets the shared search state.
     */
    private class BTSearchTask extends AsyncTask<Void, Void, Void> { // BT search task
        ProgressDialog asyncDialog = new ProgressDialog(BluetoothConnectMenu.this);
        protected void onPreExecute() {

            this.asyncDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.asyncDialog.setMessage(getResources().getString(R.string.string_bt_search));
            this.asyncDialog.setCancelable(false);
            this.asyncDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getResources().getString(R.string.string_stop), 
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Stop ends the polling loop directly and cancels discovery, without
                            // waiting for the finished broadcast.
                            bSearchflags = true ;
                            mBluetoothAdapter.cancelDiscovery();
                        }
                    });
            this.asyncDialog.show();

            // Discovery starts only after the dialog is shown, so found devices appear in the list
            // behind it.
            SearchingBTDevice(); 

            super.onPreExecute();
        }

      
        protected Void doInBackground(Void... unused) {

            try {
                while (!bSearchflags) {
                    // For example, after 130 sleeps with no start or finish broadcast, discovery
                    // is cancelled and the flag ends the loop on the next check.
                    if(nSerchTimeout >= SEARCH_TIMEOUT){// timeout
                        mBluetoothAdapter.cancelDiscovery();
                        bSearchflags = true ;
                    }
                    // The sleep also runs on the iteration that sets the flag, so the loop ends
                    // about 100 ms later.
                    Thread.sleep(100);
                    nSerchTimeout ++;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void onPostExecute(Void result) {

            if(asyncDialog.isShowing()){
                asyncDialog.dismiss();
            }

            // Resets the flag, the gate and the counter so the next search waits again from zero.
            bSearchflags = false ;
            b_double_check = false;
            nSerchTimeout = 0;

            super.onPostExecute(result);
        }

    }

    /**
     * Disconnects behind a spinner that cannot be dismissed: doInBackground calls DisconnectDevice
     * and waits for bDisconnectflags, then onPostExecute clears the connection status and the
     * gate.
     */
    private class ExcuteDisconnectBT extends AsyncTask<Void, Void, Void> { // disconnect device
        /**
         * Uses the context held when the task is built, which is this activity or, after back was
         * pressed, the menu context.
         */
        ProgressDialog asyncDialog = new ProgressDialog(context);
        protected void onPreExecute() {
            this.asyncDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.asyncDialog.setMessage(getResources().getString(R.string.disconnecting_msg));
            this.asyncDialog.setCancelable(false);
            this.asyncDialog.show();
            super.onPreExecute();
        }

        @Override 

        protected Void doInBackground(Void... unused) { 
            try {

                DisconnectDevice(); 

                // DisconnectDevice sets the flag before returning, so this loop usually exits
                // without sleeping.
                while (!bDisconnectflags) {
                    Thread.sleep(100); 
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void result) { 
        	
            asyncDialog.dismiss(); 
            GlobalArea.getInstance().setConStatus(false);
            b_double_check = false;
            // When back caused the disconnect, the activity is finishing, so the buttons and tabs
            // are left alone and bDisconnectflags stays true.
            if(!bBackflags){ 
                bDisconnectflags = false;
                setConnectButtonStatus(false);

                ((ConnectActivity)GlobalArea.getInstance().getTabActivity()).setEnabledTab(true);
            }

            super.onPostExecute(result);
        }
    }
}
