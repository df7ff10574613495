/*
 * Lets the user view and change print settings and keeps each one as decimal text in its own small
 * file under a temp directory. The settings are paper width preset or custom width, resolution,
 * scale, compression, printer emulation, media type, timeout and ESC/POS cutting option. onCreate
 * binds the views, then loadSettingFile reads each file into fields, writing defaults for missing
 * files, and only then are the spinners, switch and edit boxes filled from those fields. Listeners
 * change the fields in memory only; nothing reaches disk until the Save button runs
 * saveSettingFile, which writes all nine fields back.
 */
package com.dravalor.mobileprinter.printservice;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.dravalor.mobileprinter.printservice.assist.ResourceInstaller;
import com.dravalor.mobileprinter.printservice2.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

/**
 * Extends the platform Activity directly, so SetCheckPermission calls the Activity's own
 * permission methods, which exist from API 23.
 */
public class SettingActivity extends Activity {

    private static final String TAG = "BluetoothConnectMenu";
    /**
     * Scratch holder for the raw text of whichever config file was read last; each section of
     * loadSettingFile overwrites it, so it means nothing outside that method.
     */
    private String lastConfig;

    private static final int PERMISSIONS_REQUEST = 1;
    /**
     * API level 22 is the last level without runtime permissions; SetCheckPermission only asks on
     * levels above it.
     */
    private static final int TARGET_VERSION = 22;
    /**
     * Requested together as one batch, although only the read-storage grant is checked before
     * asking.
     */
    private static String[] PERMISSIONS_LIST = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION"
    };

    private Button paper_saveButton;
    private TextView textSettingsCompressText;
    private TextView text_setting_media_esc;
    private Switch switchSettingCompress;
    private LinearLayout linear_setting_cutting;
    /**
     * Custom width entry; loadSettingFile and onCreate both fill it, and saveSettingFile parses
     * it.
     */
    private EditText txtCustomSize;
    /**
     * Timeout entry, parsed only when Save is pressed.
     */
    private EditText txtTimeout;

    /**
     * Any value above 0 turns on the Log calls guarded throughout; at 0 only the unguarded error
     * logs remain.
     */
    private int debugLevel = 0;
    /**
     * Set in onCreate to 0 for the exact locale ko_KR and to 1 for any other.
     */
    private int language = 0;
    private int printingwidth = 576;    // portable printer set to 80 mm
    private int currentWidth = 1;       //0->58mm 1->80mm 2->82.5mm 3->custom
    private int currentDPI = 1;         //0->203dpi 1->300dpi
    /**
     * Numeric custom width, updated from the box on Save when its text parses.
     */
    private int printCustomwidth = 576;
    /**
     * Scale spinner position; the listener only sets 0 or 1, while the loader accepts any integer
     * in the file.
     */
    private int currentScale = 0;
    /**
     * 1 means compression on; any stored text other than exactly "0" loads as 1.
     */
    private int currentCompress = 0;
    /**
     * Holds ESC_POS, CPCL or ZPL; the same number is the emulation spinner position.
     */
    private int printerEmulation = 0;
    /**
     * One of CONTINUOUS, GAP or BLACKMARK, equal to the media spinner position.
     */
    private int printerMedia = 0;
    /**
     * Read from and written back as plain integer text; 10 is used when the file is missing or
     * empty.
     */
    private int settingTimeout = 10;
    /**
     * Cutting spinner position, reusing the media constants for its three values.
     */
    private int currentCuttingOption = 0;

    /**
     * Raw text for the custom width box, kept as a string so the box shows exactly what was
     * loaded.
     */
    private String printCustomWidthString;
    /**
     * Default location under the external storage root. On API 30 and above loadSettingFile
     * replaces this and all nine paths below before anything is read, so saveSettingFile relies on
     * loadSettingFile having run first.
     */
    private String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "//temp";
    private String configWidthFileName = dir + "//ConfigWebWidth";
    private String configDpiFileName = dir + "//ConfigWebDpi";
    private String configCustomWidthFileName = dir + "//ConfigWebCustomWidth";
    private String configScaleFileName = dir + "//ConfigWebScale";
    private String configCompressCheck = dir + "//ConfigCompressCheck";
    private String configEmulation = dir + "//ConfigEmulation";
    private String configMediaType = dir + "//ConfigMediaType";
    private String configTimeout = dir + "//ConfigTimeout";
    private String configCutting = dir + "//ConfigCuttingOption";

    private Spinner spinnerSettingsWidthButton;
    private Spinner spinnerSettingsResolButton;
    private Spinner spinnerSettingsSizeButton;
    private Spinner spinnerSettingsCutting;
    private Spinner spinnerSettingsEmulation;
    private Spinner spinnerSettingsMedia;

    /**
     * Set to this activity in onCreate and passed to Toast in saveSettingFile.
     */
    private Context context;

    //Print Emulation
    private static final int ESC_POS = 0;
    /**
     * These values are both stored settings and the case labels the emulation listener matches
     * against spinner positions, so they must equal the positions of the entries in the emulation
     * string array.
     */
    private static final int CPCL = 1;
    private static final int ZPL = 2;

    //Print Media - Cutting option
    private static final int CONTINUOUS = 0;
    /**
     * Shared by the media and cutting spinners; both listeners map positions 0, 1 and 2 to these
     * three in order.
     */
    private static final int GAP = 1;
    private static final int BLACKMARK = 2;

    /**
     * Reads the nine config files in a fixed order, each in its own try block so one failure does
     * not stop the rest. Each file gets a single read into a 128-char buffer, so only its first
     * 128 chars count. A missing file gets its default written back, creating the directory first,
     * so the next load finds it. Must run after txtCustomSize is bound, because the custom width
     * section writes into that box.
     */
    private void loadSettingFile() {
        // From Android 11 the config files live in the app-specific external directory.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
            dir = getExternalFilesDir(null).getPath() + "/temp";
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

        // One buffer serves all sections; len bounds each String, so after reading "576" a later
        // one-char file reading "1" yields "1" and not "176".
        char[] buf = new char[128];
        try {
            // ========== Width setting.
            FileReader reader = new FileReader(configWidthFileName);
            // read returns -1 for an empty file, which skips the match and leaves currentWidth at
            // its field value, 1 unless changed.
            int len = reader.read(buf);
            if (len > 0) {
                lastConfig = new String(buf, 0, len);
                // Only the exact strings "0" to "3" pick a preset; text with a newline, such as
                // "3\n", misses every match and falls back to 80 mm.
                if (lastConfig.compareTo("0") == 0) {
                    currentWidth = 0;
                } else if (lastConfig.compareTo("1") == 0) {
                    currentWidth = 1;
                } else if (lastConfig.compareTo("2") == 0) {
                    currentWidth = 2;
                } else if (lastConfig.compareTo("3") == 0) {
                    currentWidth = 3;
                } else {
                    currentWidth = 1; //for WEB default 80mm
                }
            }
            if (debugLevel > 0)
                Log.e(TAG, "currentWidth=" + currentWidth);
            reader.close();
        } catch (FileNotFoundException e) {
            // File absent: fall back to 80 mm and create the file holding "1" so later loads take
            // the normal path.
            currentWidth = 1;
            File wDir = new File(dir);
            if (!wDir.exists()) {
                // mkdir creates only the last directory level and its result is not checked; if it
                // fails, the FileWriter below throws and the inner catch prints the trace.
                wDir.mkdir();
            }

            FileWriter fileWriter;
            try {
                fileWriter = new FileWriter(configWidthFileName);
                fileWriter.write(String.valueOf(currentWidth));
                fileWriter.flush();
                fileWriter.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            if (debugLevel > 0)
                Log.i(TAG, "Connection history not exists.");

        } catch (IOException e) {
            // Other read errors keep whatever value the field already had and are only logged.
            Log.e(TAG, e.getMessage(), e);
        }

        // ==========DPI Setting.
        try {
            FileReader reader = new FileReader(configDpiFileName);
            int len = reader.read(buf);
            // An empty file or any text other than "0" selects 1, so a stored "0" is the only way
            // to load the other resolution.
            if (len > 0) {
                lastConfig = new String(buf, 0, len);
                if (lastConfig.compareTo("0") == 0) {
                    currentDPI = 0;
                } else if (lastConfig.compareTo("1") == 0) {
                    currentDPI = 1;
                } else {
                    currentDPI = 1;
                }
            } else {
                currentDPI = 1;
            }
            if (debugLevel > 0)
                Log.e(TAG, "currentDPI(0)=" + currentDPI);
            reader.close();
        } catch (FileNotFoundException e) {
            currentDPI = 1;
            File wDir = new File(dir);
            if (!wDir.exists()) {
                wDir.mkdir();
            }

            FileWriter fileWriter;
            try {
                fileWriter = new FileWriter(configDpiFileName);
                fileWriter.write(String.valueOf(currentDPI));
                fileWriter.flush();
                fileWriter.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            if (debugLevel > 0)
                Log.i(TAG, "Connection history not exists.");

        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // ========== Custom width setting.
        try {
            FileReader reader = new FileReader(configCustomWidthFileName);
            int len = reader.read(buf);
            if (len > 0) {
                printCustomWidthString = new String(buf, 0, len);
                // The file must hold only a decimal integer. Anything else, including a trailing
                // newline, throws NumberFormatException and falls back to 576 below.
                printCustomwidth = Integer.parseInt(printCustomWidthString);
            } else {
                // An empty file gives 576 both as text and as number.
                printCustomWidthString = "576";
                printCustomwidth = 576;
            }
            if (debugLevel > 0)
                Log.e(TAG, "printCustomwidth=" + printCustomWidthString);
            // Reached only when parsing succeeded or the file was empty; on NumberFormatException
            // the catch below sets "576" and onCreate's later setText shows it.
            txtCustomSize.setText(printCustomWidthString);
            reader.close();
        } catch (FileNotFoundException e) {
            printCustomWidthString = "576";
            printCustomwidth = 576;

            File wDir = new File(dir);
            if (!wDir.exists()) {
                wDir.mkdir();
            }

            FileWriter fileWriter;
            try {
                fileWriter = new FileWriter(configCustomWidthFileName);
                // Writes the string form, so the file and the box hold identical text.
                fileWriter.write(printCustomWidthString);
                fileWriter.flush();
                fileWriter.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            if (debugLevel > 0)
                Log.i(TAG, "Connection history not exists.");

        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (NumberFormatException e) {
            // A file holding text such as "abc" lands here: text and number both reset to 576, but
            // the file keeps its content and fails the same way on the next load unless Save
            // overwrites it.
            printCustomWidthString = "576";
            printCustomwidth = 576;
        }

        // ========== Scale setting.
        try {
            FileReader reader = new FileReader(configScaleFileName);
            int len = reader.read(buf);
            if (len > 0) {
                lastConfig = new String(buf, 0, len);
                // Any integer is accepted here, not only 0 or 1; the value goes straight to the
                // scale spinner's setSelection in onCreate.
                currentScale = Integer.parseInt(lastConfig);
            } else {
                currentScale = 0;
            }
            if (debugLevel > 0)
                Log.e(TAG, "currentScale=" + currentScale);
            reader.close();
        } catch (FileNotFoundException e) {
            currentScale = 0;
            File wDir = new File(dir);
            if (!wDir.exists()) {
                wDir.mkdir();
            }

            FileWriter fileWriter;
            try {
                fileWriter = new FileWriter(configScaleFileName);
                fileWriter.write(String.valueOf(currentScale));
                fileWriter.flush();
                fileWriter.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            if (debugLevel > 0)
                Log.i(TAG, "Connection history not exists.");

        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (NumberFormatException e) {
            // Non-numeric scale text resets to 0.
            currentScale = 0;
        }

        // ========== Compress setting.
        try {
            FileReader reader = new FileReader(configCompressCheck);
            int len = reader.read(buf);
            if (len > 0) {
                lastConfig = new String(buf, 0, len);
                // Compression is on for any non-empty content except exactly "0", so "0\n" loads
                // as on.
                if (lastConfig.compareTo("0") == 0) {
                    currentCompress = 0;
                } else {
                    currentCompress = 1;
                }
            } else {
                currentCompress = 0;
            }
            reader.close();
        } catch (FileNotFoundException e) {
            currentCompress = 0;
            File wDir = new File(dir);
            if (!wDir.exists()) {
                wDir.mkdir();
            }

            FileWriter fileWriter;
            try {
                fileWriter = new FileWriter(configCompressCheck);
                fileWriter.write(String.valueOf(currentCompress));
                fileWriter.flush();
                fileWriter.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // ========== Printer Emulation setting.
        try {
            FileReader reader = new FileReader(configEmulation);
            int len = reader.read(buf);
            if (len > 0) {
                lastConfig = new String(buf, 0, len);
                // The parsed number later becomes the emulation spinner position in onCreate as
                // is.
                printerEmulation = Integer.parseInt(lastConfig);
            } else {
                printerEmulation = 0;
            }
            reader.close();
        } catch (FileNotFoundException e) {
            printerEmulation = 0;
            File wDir = new File(dir);
            if (!wDir.exists()) {
                wDir.mkdir();
            }

            FileWriter fileWriter;
            try {
                fileWriter = new FileWriter(configEmulation);
                fileWriter.write(String.valueOf(printerEmulation));
                fileWriter.flush();
                fileWriter.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (NumberFormatException e) {
            // Non-numeric emulation text resets to ESC/POS.
            printerEmulation = 0;
        }

        // ========== Printer Media setting.
        try {
            FileReader reader = new FileReader(configMediaType);
            int len = reader.read(buf);
            if (len > 0) {
                lastConfig = new String(buf, 0, len);
                // The same integer is later the media spinner position.
                printerMedia = Integer.parseInt(lastConfig);
            } else {
                printerMedia = 0;
            }
            reader.close();
        } catch (FileNotFoundException e) {
            printerMedia = 0;
            File wDir = new File(dir);
            if (!wDir.exists()) {
                wDir.mkdir();
            }

            FileWriter fileWriter;
            try {
                fileWriter = new FileWriter(configMediaType);
                fileWriter.write(String.valueOf(printerMedia));
                fileWriter.flush();
                fileWriter.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // ========== Timeout setting.
        try {
            FileReader reader = new FileReader(configTimeout);
            int len = reader.read(buf);
            if (len > 0) {
                lastConfig = new String(buf, 0, len);
                // Stored as whole-number text; onCreate copies it into the timeout box.
                settingTimeout = Integer.parseInt(lastConfig);
            } else {
                settingTimeout = 10;
            }
            reader.close();
        } catch (FileNotFoundException e) {
            settingTimeout = 10;
            File wDir = new File(dir);
            if (!wDir.exists()) {
                wDir.mkdir();
            }

            FileWriter fileWriter;
            try {
                fileWriter = new FileWriter(configTimeout);
                fileWriter.write(String.valueOf(settingTimeout));
                fileWriter.flush();
                fileWriter.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // ========== Printer Cutting option setting.
        try {
            FileReader reader = new FileReader(configCutting);
            int len = reader.read(buf);
            if (len > 0) {
                lastConfig = new String(buf, 0, len);
                // The stored cutting value is later the cutting spinner position.
                currentCuttingOption = Integer.parseInt(lastConfig);
            } else {
                currentCuttingOption = 0;
            }
            reader.close();
        } catch (FileNotFoundException e) {
            currentCuttingOption = 0;
            File wDir = new File(dir);
            if (!wDir.exists()) {
                wDir.mkdir();
            }

            FileWriter fileWriter;
            try {
                fileWriter = new FileWriter(configCutting);
                fileWriter.write(String.valueOf(currentCuttingOption));
                fileWriter.flush();
                fileWriter.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Writes each field back to its file, one try block per setting, so a failure in one still
     * lets the rest be written. Values come from the fields the listeners keep current; only the
     * custom width and timeout are read from their edit boxes here. Each FileWriter replaces the
     * file's previous content, and the directory check is repeated before each write.
     */
    private void saveSettingFile() {
        FileWriter fileWriter;

        try {
            File wDir = new File(dir);
            if (!wDir.exists()) {
                wDir.mkdir();
            }
            fileWriter = new FileWriter(configWidthFileName);
            if (debugLevel > 0)
                Log.e(TAG, "currentWidth=" + currentWidth);
            fileWriter.write(String.valueOf(currentWidth));
            fileWriter.flush();
            fileWriter.close();
        } catch (FileNotFoundException e) {
            if (debugLevel > 0) {
                Log.e(TAG, "FileNotFoundException=" + e.toString());
                Log.e(TAG, e.getMessage(), e);
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        try {

            File wDir = new File(dir);
            if (!wDir.exists()) {
                wDir.mkdir();
            }
            fileWriter = new FileWriter(configDpiFileName);

            // Any value other than 1 is saved as "0", matching how loadSettingFile reads only "0"
            // as the non-default resolution.
            if (currentDPI == 1) {
                fileWriter.write("1");
            } else {
                fileWriter.write("0");
            }
            fileWriter.flush();
            fileWriter.close();
        } catch (FileNotFoundException e) {
            if (debugLevel > 0)
                Log.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        try {

            File wDir = new File(dir);
            if (!wDir.exists()) {
                wDir.mkdir();
            }
            // The custom width is written as typed once it parses. If the box is empty, the file
            // is empty, the next load's read returns -1, and the value falls back to 576. Text
            // that is not an integer throws before the file is opened and keeps the saved width.
            if (!txtCustomSize.getText().toString().equals("")) {
                printCustomwidth = Integer.parseInt(txtCustomSize.getText().toString());
            }
            fileWriter = new FileWriter(configCustomWidthFileName);
            fileWriter.write(txtCustomSize.getText().toString());
            fileWriter.flush();
            fileWriter.close();
        } catch (FileNotFoundException e) {
            if (debugLevel > 0)
                Log.e(TAG, e.getMessage(), e);
        } catch (IOException | NumberFormatException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        try {

            File wDir = new File(dir);
            if (!wDir.exists()) {
                wDir.mkdir();
            }
            fileWriter = new FileWriter(configScaleFileName);

            fileWriter.write(String.valueOf(currentScale));
            fileWriter.flush();
            fileWriter.close();

            // The saved toast is shown only from this block, so it appears when the scale file is
            // written, whatever happened to the width, resolution and custom width files before it
            // and whatever happens to the files after it.
            Toast.makeText(context, getResources().getString(R.string.setting_paper_save), Toast.LENGTH_SHORT).show();
        } catch (FileNotFoundException e) {
            if (debugLevel > 0)
                Log.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        try {
            File wDir = new File(dir);
            if (!wDir.exists()) {
                wDir.mkdir();
            }
            fileWriter = new FileWriter(configCompressCheck);
            fileWriter.write(String.valueOf(currentCompress));
            fileWriter.flush();
            fileWriter.close();
        } catch (FileNotFoundException e) {
            if (debugLevel > 0) {
                Log.e(TAG, "FileNotFoundException=" + e.toString());
                Log.e(TAG, e.getMessage(), e);
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // ESC_POS/CPCL/ZPL Emulation
        try {
            File wDir = new File(dir);
            if (!wDir.exists()) {
                wDir.mkdir();
            }
            fileWriter = new FileWriter(configEmulation);
            fileWriter.write(String.valueOf(printerEmulation));
            fileWriter.flush();
            fileWriter.close();
        } catch (FileNotFoundException e) {
            if (debugLevel > 0) {
                Log.e(TAG, "FileNotFoundException=" + e.toString());
                Log.e(TAG, e.getMessage(), e);
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        try {
            File wDir = new File(dir);
            if (!wDir.exists()) {
                wDir.mkdir();
            }
            fileWriter = new FileWriter(configMediaType);
            fileWriter.write(String.valueOf(printerMedia));
            fileWriter.flush();
            fileWriter.close();
        } catch (FileNotFoundException e) {
            if (debugLevel > 0) {
                Log.e(TAG, "FileNotFoundException=" + e.toString());
                Log.e(TAG, e.getMessage(), e);
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        try {
            File wDir = new File(dir);
            if (!wDir.exists()) {
                wDir.mkdir();
            }
            // If the box is empty, the value loaded earlier is kept. Parsing happens before the
            // file is opened. A parse failure therefore leaves the old timeout file untouched.
            if (!txtTimeout.getText().toString().equals("")) {
                settingTimeout = Integer.parseInt(txtTimeout.getText().toString());
            }
            fileWriter = new FileWriter(configTimeout);
            fileWriter.write(String.valueOf(settingTimeout));
            fileWriter.flush();
            fileWriter.close();
        } catch (FileNotFoundException e) {
            if (debugLevel > 0) {
                Log.e(TAG, "FileNotFoundException=" + e.toString());
                Log.e(TAG, e.getMessage(), e);
            }
        } catch (IOException | NumberFormatException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // ESC/POS cutter option
        try {
            File wDir = new File(dir);
            if (!wDir.exists()) {
                wDir.mkdir();
            }
            fileWriter = new FileWriter(configCutting);

            if (debugLevel > 0)
                Log.e(TAG, "currentCuttingOption=" + currentCuttingOption);
            // The cutting value is saved even when the emulation is not ESC/POS and its row is
            // hidden.
            fileWriter.write(String.valueOf(currentCuttingOption));
            fileWriter.flush();
            fileWriter.close();
        } catch (FileNotFoundException e) {
            if (debugLevel > 0) {
                Log.e(TAG, "FileNotFoundException=" + e.toString());
                Log.e(TAG, e.getMessage(), e);
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Only the read-storage grant is tested; if it is missing, all four permissions in
     * PERMISSIONS_LIST are requested under code 1. requestPermissions returns at once and the
     * user's answer comes later, so onCreate goes on to load settings before the user responds.
     */
    public void SetCheckPermission() {
        if(Build.VERSION.SDK_INT > TARGET_VERSION) {
            int hasPermission = checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(PERMISSIONS_LIST, PERMISSIONS_REQUEST);
            }
        }
    }

    /**
     * Order matters here: views are bound before loadSettingFile because it writes to the custom
     * width box, and each spinner's selection is set from loaded fields before its listener is
     * attached.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set View
        setContentView(R.layout.layout_activity_paper_setting);

        // Hands the asset manager and the path "temp/test" to ResourceInstaller.copyAssets before
        // any settings are read.
        ResourceInstaller myResourceInstaller = new ResourceInstaller();
        myResourceInstaller.copyAssets(getAssets(), "temp/test");

        // request runtime permissions
        SetCheckPermission();

        // Locale.toString gives language_COUNTRY, so only Korean with the KR region sets 0; plain
        // "ko" or "ko_KP" sets 1.
        if (Locale.getDefault().toString().compareTo("ko_KR") == 0) {
            language = 0;
        } else {
            language = 1;
        }
        linear_setting_cutting = findViewById(R.id.linear_setting_cutting);
        paper_saveButton = findViewById(R.id.ButtonSaveSetting);

        switchSettingCompress = findViewById(R.id.switch_setting_compress);
        textSettingsCompressText = findViewById(R.id.text_setting_compress_text);

        spinnerSettingsWidthButton = findViewById(R.id.spinnerSettingsWidth);
        spinnerSettingsResolButton = findViewById(R.id.spinnerSettingsResol);
        spinnerSettingsSizeButton = findViewById(R.id.spinnerSettingsSize);
        spinnerSettingsCutting = findViewById(R.id.spinnerSettingsCutting);
        spinnerSettingsEmulation = findViewById(R.id.spinnerSettingsEmulation);
        spinnerSettingsMedia = findViewById(R.id.spinnerSettingsMedia);

        txtCustomSize = findViewById(R.id.EditCustomSize);
        txtTimeout = findViewById(R.id.EditTimeout);
        text_setting_media_esc = findViewById(R.id.text_setting_media_esc);
        // Must be set before the Save button can run saveSettingFile, which passes it to Toast.
        context = this;

        // load config file
        loadSettingFile();

        // Shows the loaded or default timeout; on Save a non-empty box replaces settingTimeout.
        txtTimeout.setText(Integer.toString(settingTimeout));

        if (debugLevel > 0) {
            Log.e("PrintService", "currentWidth=" + currentWidth);
            Log.e("PrintService", "currentDPI=" + currentDPI);
            Log.e("PrintService", "printCustomwidth=" + printCustomwidth);
            Log.e("PrintService", "currentScale=" + currentScale);

        }

        // ====== Create an ArrayAdapter using the string array and a default spinner layout ***[Width spinner]****
        ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(this, R.array.printWidth_arrays, R.layout.layout_spinner_setting_normal);
// Specify the layout to use when the list of choices appears
        arrayAdapter.setDropDownViewResource(R.layout.layout_spinner_setting_dropdown);
// Apply the adapter to the spinner
        spinnerSettingsWidthButton.setAdapter(arrayAdapter);
        // setSelection comes before the listener is attached; the spinner still reports its
        // selection to the listener once laid out, which sets the custom box's enabled state to
        // match.
        spinnerSettingsWidthButton.setSelection(currentWidth);

        // Tints the spinner background with the settings text color; the same tint is applied to
        // each spinner below.
        spinnerSettingsWidthButton.getBackground().setColorFilter(getResources().getColor(R.color.color_setting_text_color), PorterDuff.Mode.SRC_ATOP);

        spinnerSettingsWidthButton.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The custom box is editable only for position 3; for the other presets its text
                // is kept but disabled and greyed.
                switch (position) {
                    case 0: // 58 mm
                        currentWidth = 0;
                        txtCustomSize.setEnabled(false);
                        txtCustomSize.setTextColor(getResources().getColor(R.color.color_setting_text_color_disabled));
                        break;
                    case 1:// 80 mm
                        currentWidth = 1;
                        txtCustomSize.setEnabled(false);
                        txtCustomSize.setTextColor(getResources().getColor(R.color.color_setting_text_color_disabled));
                        break;
                    case 2:// 82.5 mm
                        currentWidth = 2;
                        txtCustomSize.setEnabled(false);
                        txtCustomSize.setTextColor(getResources().getColor(R.color.color_setting_text_color_disabled));
                        break;
                    case 3:// Custom
                        currentWidth = 3;
                        txtCustomSize.setEnabled(true);
                        txtCustomSize.setTextColor(getResources().getColor(R.color.color_setting_text_color));
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // ====== Create an ArrayAdapter using the string array and a default spinner layout ***[Resolution spinner]****
        ArrayAdapter<CharSequence> arrayAdapter2 = ArrayAdapter.createFromResource(this, R.array.printDpi_arrays, R.layout.layout_spinner_setting_normal);
// Specify the layout to use when the list of choices appears
        arrayAdapter2.setDropDownViewResource(R.layout.layout_spinner_setting_dropdown);
// Apply the adapter to the spinner
        spinnerSettingsResolButton.setAdapter(arrayAdapter2);
        spinnerSettingsResolButton.setSelection(currentDPI);

        spinnerSettingsResolButton.getBackground().setColorFilter(getResources().getColor(R.color.color_setting_text_color), PorterDuff.Mode.SRC_ATOP);
        spinnerSettingsResolButton.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        currentDPI = 0;
                        break;
                    case 1:
                        currentDPI = 1;
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // ====== Create an ArrayAdapter using the string array and a default spinner layout ***[ scale spinner ]****
        ArrayAdapter<CharSequence> arrayAdapterSize = ArrayAdapter.createFromResource(this, R.array.scale_arrays, R.layout.layout_spinner_setting_normal);
// Specify the layout to use when the list of choices appears
        arrayAdapterSize.setDropDownViewResource(R.layout.layout_spinner_setting_dropdown);
// Apply the adapter to the spinner
        spinnerSettingsSizeButton.setAdapter(arrayAdapterSize);
        spinnerSettingsSizeButton.setSelection(currentScale);
        spinnerSettingsSizeButton.getBackground().setColorFilter(getResources().getColor(R.color.color_setting_text_color), PorterDuff.Mode.SRC_ATOP);
        spinnerSettingsSizeButton.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only positions 0 and 1 change currentScale; any other position leaves the last
                // value.
                switch (position) {
                    case 0:
                        currentScale = 0;
                        break;
                    case 1:
                        currentScale = 1;
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // ====== Create an ArrayAdapter using the string array and a default spinner layout ***[Emulation spinner]****
        if (printerEmulation == ESC_POS) {
            spinnerSettingsMedia.setEnabled(false);
        }

        ArrayAdapter<CharSequence> arrayAdapter5 = ArrayAdapter.createFromResource(this, R.array.printEmualtion_arrays, R.layout.layout_spinner_setting_normal);
// Specify the layout to use when the list of choices appears
        arrayAdapter5.setDropDownViewResource(R.layout.layout_spinner_setting_dropdown);
// Apply the adapter to the spinner
        spinnerSettingsEmulation.setAdapter(arrayAdapter5);
        spinnerSettingsEmulation.setSelection(printerEmulation);

        spinnerSettingsEmulation.getBackground().setColorFilter(getResources().getColor(R.color.color_setting_text_color), PorterDuff.Mode.SRC_ATOP);
        spinnerSettingsEmulation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Besides storing the emulation, each case swaps the ESC/POS-only cutting row and
                // label against the media spinner. The cutting row becomes INVISIBLE rather than
                // GONE, so it still takes up its space in the layout.
                switch (position) {
                    case ESC_POS: // ESC/POS
                        printerEmulation = ESC_POS;
                        linear_setting_cutting.setVisibility(View.VISIBLE);
                        text_setting_media_esc.setVisibility(View.VISIBLE);
                        spinnerSettingsMedia.setVisibility(View.GONE);

                        break;
                    case CPCL:// CPCL
                        printerEmulation = CPCL;
                        linear_setting_cutting.setVisibility(View.INVISIBLE);
                        text_setting_media_esc.setVisibility(View.GONE);
                        spinnerSettingsMedia.setVisibility(View.VISIBLE);
                        break;
                    case ZPL:// ZPL
                        printerEmulation = ZPL;
                        linear_setting_cutting.setVisibility(View.INVISIBLE);
                        text_setting_media_esc.setVisibility(View.GONE);
                        spinnerSettingsMedia.setVisibility(View.VISIBLE);
                        break;
                }

                // While ESC/POS is selected the media spinner is moved back to position 0 and
                // locked; CPCL and ZPL unlock it.
                if (printerEmulation == ESC_POS) {
                    spinnerSettingsMedia.setSelection(0);
                    spinnerSettingsMedia.setEnabled(false);
                } else {
                    spinnerSettingsMedia.setEnabled(true);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // ====== Create an ArrayAdapter using the string array and a default spinner layout ***[Media Type spinner]****
        ArrayAdapter<CharSequence> arrayAdapter6 = ArrayAdapter.createFromResource(this, R.array.printMedia_arrays, R.layout.layout_spinner_setting_normal);
// Specify the layout to use when the list of choices appears
        arrayAdapter6.setDropDownViewResource(R.layout.layout_spinner_setting_dropdown);
// Apply the adapter to the spinner
        spinnerSettingsMedia.setAdapter(arrayAdapter6);
        // The selection comes from the loaded printerMedia and is applied after the emulation
        // listener has been attached.
        spinnerSettingsMedia.setSelection(printerMedia);

        spinnerSettingsMedia.getBackground().setColorFilter(getResources().getColor(R.color.color_setting_text_color), PorterDuff.Mode.SRC_ATOP);
        spinnerSettingsMedia.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0: // Continuous
                        printerMedia = CONTINUOUS;
                        break;
                    case 1:// Gap/Hole
                        printerMedia = GAP;
                        break;
                    case 2:// Black mark
                        printerMedia = BLACKMARK;
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // ====== Create an ArrayAdapter using the string array and a default spinner layout ***[ESC/POS Cutting spinner]****
        ArrayAdapter<CharSequence> arrayAdapterCutting = ArrayAdapter.createFromResource(this, R.array.cutting_arrays, R.layout.layout_spinner_setting_normal);
// Specify the layout to use when the list of choices appears
        arrayAdapterCutting.setDropDownViewResource(R.layout.layout_spinner_setting_dropdown);
// Apply the adapter to the spinner
        spinnerSettingsCutting.setAdapter(arrayAdapterCutting);
        spinnerSettingsCutting.setSelection(currentCuttingOption);

        spinnerSettingsCutting.getBackground().setColorFilter(getResources().getColor(R.color.color_setting_text_color), PorterDuff.Mode.SRC_ATOP);
        spinnerSettingsCutting.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        currentCuttingOption = CONTINUOUS;
                        break;
                    case 1:
                        currentCuttingOption = GAP;
                        break;
                    case 2:
                        currentCuttingOption = BLACKMARK;
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Sets printingwidth from the loaded preset: 384 for 58 mm, 576 for 80 mm and 832 for 82.5
        // mm. The custom case only enables the box and leaves printingwidth at its field value,
        // 576 by default. The box's enabled state is also applied here directly, without waiting
        // for the spinner callback.
        switch (currentWidth) {
            case 0:
                printingwidth = 384;    // portable printer set to 58 mm
                txtCustomSize.setEnabled(false);
                break;
            case 1:
                printingwidth = 576;    // portable printer set to 80 mm
                txtCustomSize.setEnabled(false);
                break;
            case 2:
                printingwidth = 832;
                txtCustomSize.setEnabled(false);
                break;
            case 3:
                txtCustomSize.setEnabled(true);
                break;
            default:
                break;
        }
        switch (currentDPI) {
            case 0:
                currentDPI = 0;
                break;
            case 1:
                currentDPI = 1;
                break;
            default:
                break;
        }

        // Sets the box again so a custom width that failed to parse in loadSettingFile shows the
        // "576" fallback.
        txtCustomSize.setText(printCustomWidthString);

        // The switch is set before its listener is attached, so this initial state does not pass
        // through the listener; the label is set by hand to match.
        if (currentCompress == 0) {
            switchSettingCompress.setChecked(false);
            textSettingsCompressText.setText("off");
        } else {
            switchSettingCompress.setChecked(true);
            textSettingsCompressText.setText("on");
        }

        switchSettingCompress.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Keeps the field and the on/off label in step; the value reaches disk only when
                // Save is pressed.
                if (isChecked) {
                    // ON
                    currentCompress = 1;
                    textSettingsCompressText.setText("on");
                } else {
                    // OFF
                    currentCompress = 0;
                    textSettingsCompressText.setText("off");
                }
            }
        });

        //listen Save button
        paper_saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving happens only here; leaving the screen without pressing Save drops all
                // changes made since the load.
                saveSettingFile();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Only logs when debugging is on; nothing is saved or released here.
        if (debugLevel > 0)
            Log.e(TAG, "onDestroy");
        super.onDestroy();
    }
}
