/*
 * Publishes the printers this print service offers to the Android print framework each time
 * discovery starts. onStartPrinterDiscovery first calls loadSettingFile, which reads the width,
 * density, custom width, scale and emulation choices from small text files into fields. It then
 * builds one PrinterInfo for each target: two fixed USB entries, each bonded Bluetooth device
 * whose address the BluetoothPort accepts, and each valid IPv4 line in the service's IP list file.
 * Every entry gets the same capability set, derived from those fields, and is handed to
 * addPrinters on its own. The other session callbacks only log, so printers stay in the idle state
 * set at discovery.
 */
package com.dravalor.mobileprinter.printservice2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintAttributes.MediaSize;
import android.print.PrintAttributes.Resolution;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;
import android.util.Log;

import com.dravalor.port.android.BluetoothPort;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * 
 * Management of printer lists
 * 
 */
public class MyPrinterDiscoverySession extends PrinterDiscoverySession {
    private static final String TAG = MyPrinterDiscoverySession.class.getSimpleName();

    public static final int DRAVALOR_SETTINGS_ACTIVITY		= 1;

    /**
     * Static, so the port and adapter fetched in onStartPrinterDiscovery are shared by every
     * session object in the process; both are reassigned on each discovery start.
     */
    private static BluetoothPort bluetoothPort = null;
    private static BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Parallel arrays: USB_Devices[i] becomes the local printer id (as text, "1" or "2") and
     * USB_Names[i] the start of its display name, so both must keep the same length.
     */
    private static final int [] USB_Devices = {1,2};
    private static final String [] USB_Names = {"USB POS", "USB Mobile"};
    /**
     * Indexed by currentWidth, whose values 0 to 3 come from loadSettingFile, so the four entries
     * must stay in this order.
     */
    static final String[] paperInfoArray = {"56 x 297 mm", "80 x 297 mm", "104 x 297 mm", "Custom size"};
    /**
     * Page heights for the ESC/POS media list; entry j is labelled 2*j+4 inches, which equals the
     * entry divided by 1000 (4000 gives 4, 12000 gives 12).
     */
    private static int [] arr_paperHeight = new int[] {4000, 6000, 8000, 10000, 12000};
    /**
     * Compared with printerEmulation, which is read from the ConfigEmulation file; only ESC_POS
     * adds the extra page heights.
     */
    private static final int ESC_POS = 0;
    private static final int CPCL = 1;
    private static final int ZPL = 2;
    private static final int USB_POS = 1;
    private static final int USB_MOBILE = 2;
    /**
     * loadSettingFile moves these paths under the app-specific external directory on API 30 and
     * later, as the other classes do. Each config file holds a single value as plain text.
     */
    private String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "//temp";
    private String fileName = dir + "//BTWebPrinter";
    private String configWidthFileName = dir + "//ConfigWebWidth";
    private String configDpiFileName = dir + "//ConfigWebDpi";
    private String configCustomWidthFileName = dir + "//ConfigWebCustomWidth";
    private String configScaleFileName = dir + "//ConfigWebScale";
    private String configEmulation = dir + "//ConfigEmulation";

    /**
     * Used for generatePrinterId, the app-specific files directory and the IP list path; it must
     * be a MyPrintService because discovery casts it to that type.
     */
    private PrintService mPrintService;
    /**
     * Reused for each printer built in onStartPrinterDiscovery, whether USB, Bluetooth or WiFi;
     * each loop pass replaces the id, builders and list.
     */
    private PrinterId printerIdBT;
    private PrinterId printerIdWiFi;
    private PrinterId printerIdSetup;
    private PrinterInfo.Builder builderBT;
    private PrinterInfo.Builder builderWiFi;
    private PrinterInfo.Builder builderSetup;
    private PrinterCapabilitiesInfo.Builder capBuilderBT;
    private PrinterCapabilitiesInfo.Builder capBuilderWiFi;
    private PrinterCapabilitiesInfo.Builder capBuilderSetup;
    private List<PrinterInfo> addPrintersBT;
    private List<PrinterInfo> addPrintersWiFi;
    private List<PrinterInfo> addPrintersSetup;
    /**
     * Debug logs run only when this is above 0; at 0 only the missing IP list message and I/O
     * errors are logged.
     */
    private int logLevel 			            = 0;
    private Locale lc;
    /**
     * 0 for the exact locale ko_KR, 1 otherwise, set once in the constructor.
     */
    private int language 			            = 0;
    /**
     * Printer width in dots chosen from currentDPI and currentWidth; it keeps its last value when
     * currentWidth is 3, starting at 576.
     */
    private int realWidth 		                = 576;
    /**
     * Read from ConfigWebCustomWidth; falls back to 576 when that file is empty or not a number.
     */
    private int printCustomwidth                = 576;
    private String lastConnAddr 	            = null;
    private String lastConfig 		            = null;
    /**
     * Index 0 to 3 into paperInfoArray; 1 when the file is missing or holds any other non-empty
     * text.
     */
    private int currentWidth 		            = 0;
    /**
     * 0 selects the 340/512/736 widths and divisor 180, 1 the 384/576/832 widths and divisor 203.
     */
    private int currentDPI 			            = 0;
    private int currentScale 		            = 0;
    private byte [] solRequestCommand            = {0x2A,0x76,0x4E,0x01,0x10,0x01,0x01,0x00,0x00,0x00,0x00,0x00,0x00,
                                                    0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
                                                    0x00,0x00,0x00,0x00,0x00,0x00};
    private byte [] incRequestCommand            = {0x49,0x26,0x43,0x20,0x54,0x65,0x63,0x68,0x6E,0x6F,0x6C,0x6F,0x67,0x79,0x2E,0x2E};
    private byte [] quaRequestCommand            = {0x01,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x02,(byte)0xC0,(byte)0xA8,0x0A,0x04,0x05,0x71,0x01,
                                                    0x00,(byte)0xC0,0x01,0x01,0x00,0x01,0x00,0x01,0x00,0x02};
    /**
     * Width is set for each printer in the discovery loops as realWidth*1000 divided by 180 or
     * 203, e.g. 576*1000/203 = 2837 after integer division.
     */
    private MediaSize customPaper	            = null;
    private int customWidth 		            = 0;
    private int customHeight 		            = 0;
    private String[] strPrinterArray            = new String[100];
    private int iTotalPrinter 		            = 0;
    private int endSearchSollaeCnt 	            = 0;
    private int endSearchIncCnt 	            = 0;
    private int endSearchQuatechCnt             = 0;
    /**
     * 0 (ESC_POS) unless ConfigEmulation holds another integer; a non-number resets it to 0.
     */
    private int printerEmulation 			    = 0;

    /**
     * Only stores the service and reads the locale; the settings files are read later, at each
     * discovery start, so changes made between discoveries are picked up.
     */
    public MyPrinterDiscoverySession(PrintService service) {
        super();
        if(logLevel > 0) Log.e(TAG, "MyPrinterDiscoverySession");
        lc = Locale.getDefault();
        // Exact match on the locale string, so a plain "ko" or "ko_KP" gives 1.
        if(lc.toString().compareTo("ko_KR") == 0)
        {
            language = 0;
        } else {
            language = 1;
        }
        mPrintService = service;
    }

    /**
     * Fills the setting fields from six text files, each read with one read call into a 128-char
     * buffer, so longer content is cut off. Each file is handled on its own: a missing file keeps
     * the field's current value, except width and DPI, which fall back to 1; an I/O error is
     * logged and the later reads still run.
     */
    private void loadSettingFile() {
        // From API 30 (R) the paths are rebuilt under getExternalFilesDir, replacing the defaults
        // from the field initializers; this repeats on every call with the same result.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            dir = mPrintService.getExternalFilesDir(null).getPath() + "/temp";
            fileName = dir + "/BTWebPrinter";
            configWidthFileName = dir + "/ConfigWebWidth";
            configDpiFileName = dir + "/ConfigWebDpi";
            configCustomWidthFileName = dir + "/ConfigWebCustomWidth";
            configScaleFileName = dir + "/ConfigWebScale";
            configEmulation = dir + "/ConfigEmulation";
        }
        char[] buf = new char[128];
        try {
            FileReader readerAddr = new FileReader(fileName);
            int n = readerAddr.read(buf);
            // An empty file makes read return -1, which leaves lastConnAddr as it was.
            if (n > 0) {
                lastConnAddr = new String(buf, 0, n);
            }
            readerAddr.close();
            if(logLevel > 0) Log.e("loadSettingFile", "lastConnAddr="+lastConnAddr);
        } catch (FileNotFoundException e) {
            if(logLevel > 0) Log.i(TAG, "Connection history not exists.");
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        try {
            FileReader readerAddr = new FileReader(configWidthFileName);
            int n = readerAddr.read(buf);
            if (n > 0) {
                lastConfig = new String(buf, 0, n);
                // Text must equal the digit exactly; "2\n" or " 2" falls to the else branch and
                // becomes 1.
                if (lastConfig.compareTo("0") == 0) {
                    currentWidth = 0;
                } else if (lastConfig.compareTo("1") == 0) {
                    currentWidth = 1;
                } else if (lastConfig.compareTo("2") == 0) {
                    currentWidth = 2;
                } else if (lastConfig.compareTo("3") == 0) {
                    currentWidth = 3;
                } else {
                    currentWidth = 1;
                }
                if (logLevel > 0) Log.e("loadSettingFile", "Width=" + lastConfig);
            }
            else
            {
                // An empty width file keeps currentWidth unchanged, 0 on the first call.
                if(logLevel > 0) Log.e("loadSettingFile", "Width read error");
            }
            readerAddr.close();
        } catch (FileNotFoundException e) {
            // No width file means the default index 1.
            currentWidth = 1;
            if(logLevel > 0) Log.i(TAG, "Connection history not exists.");
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        try {
            FileReader readerAddr = new FileReader(configDpiFileName);
            int n = readerAddr.read(buf);
            if (n > 0) {
                lastConfig = new String(buf, 0, n);
                // Only the exact text "0" gives 0; any other content, or a missing file, gives 1.
                if (lastConfig.compareTo("0") == 0) {
                    currentDPI = 0;
                } else if (lastConfig.compareTo("1") == 0) {
                    currentDPI = 1;
                } else {
                    currentDPI = 1;
                }
                if (logLevel > 0) Log.e("loadSettingFile", "DPI=" + lastConfig);
            }
            else
            {
                if(logLevel > 0) Log.e("loadSettingFile", "DPI read error");
            }
            readerAddr.close();
        } catch (FileNotFoundException e) {
            currentDPI = 1;
            if(logLevel > 0) Log.i(TAG, "Connection history not exists.");
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        try {
            FileReader readerAddr = new FileReader(configCustomWidthFileName);
            int n = readerAddr.read(buf);
            if (n > 0) {
                lastConfig = new String(buf, 0, n);
                // A value that is not a bare integer, even one with a trailing newline, throws
                // NumberFormatException and is taken as an empty file below.
                printCustomwidth = Integer.parseInt(lastConfig);
            }
            else
            {
                // An empty file resets to 576, unlike a missing one, which keeps the previous
                // value.
                printCustomwidth = 576;
            }
            readerAddr.close();
        } catch (FileNotFoundException e) {
            if(logLevel > 0) Log.i(TAG, "Connection history not exists.");
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (NumberFormatException e) {
            printCustomwidth = 576;
        }

        try {
            FileReader readerAddr = new FileReader(configScaleFileName);
            int n = readerAddr.read(buf);
            if (n > 0) {
                lastConfig = new String(buf, 0, n);
                // Any integer is accepted without a range check; a non-number gives 0.
                currentScale = Integer.parseInt(lastConfig);
            }
            else
            {
                currentScale = 0;
            }
            readerAddr.close();
        } catch (FileNotFoundException e) {
            if(logLevel > 0) Log.i(TAG, "Connection history not exists.");
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (NumberFormatException e) {
            currentScale = 0;
        }

        try {
            FileReader readerAddr = new FileReader(configEmulation);
            int n = readerAddr.read(buf);
            if (n > 0) {
                lastConfig = new String(buf, 0, n);
                // Compared with ESC_POS (0) in discovery; any other integer skips the extra page
                // heights.
                printerEmulation = Integer.parseInt(lastConfig);
            }
            else
            {
                printerEmulation = 0;
            }
            readerAddr.close();
        } catch (FileNotFoundException e) {
            if(logLevel > 0) Log.i(TAG, "Connection history not exists.");
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (NumberFormatException e) {
            printerEmulation = 0;
        }
    }

    /**
     * Called by the framework when discovery begins; settings are reloaded first so every printer
     * built below reflects the current files.
     */
    @Override
    public void onStartPrinterDiscovery(List<PrinterId> priorityList) {
        if(logLevel > 0) Log.e(TAG, "onStartPrinterDiscovery");
        loadSettingFile();

        // Maps density and width index to a width in dots: with currentDPI 0, indexes 0/1/2 give
        // 340/512/736; with 1 they give 384/576/832. Index 3 and any other DPI keep realWidth's
        // previous value.
        if(currentDPI == 0)
        {
            if(currentWidth == 0)
            {
                realWidth = 340;
            }
            else if(currentWidth == 1)
            {
                realWidth = 512;
            }
            else if(currentWidth == 2)
            {
                realWidth = 736;
            }
        }
        else if(currentDPI == 1)
        {
            if(currentWidth == 0)
            {
                realWidth = 384;
            }
            else if(currentWidth == 1)
            {
                realWidth = 576;
            }
            else if(currentWidth == 2)
            {
                realWidth = 832;
            }
        }
        // currentWidth is 0 to 3 after loadSettingFile, matching the array's four entries;
        // paperString only feeds the debug log.
        String paperString = paperInfoArray[currentWidth];
        if(logLevel > 0) Log.e(TAG, "currentWidth="+currentWidth);
        if(logLevel > 0) Log.e(TAG, "currentDPI="+currentDPI);
        if(logLevel > 0) Log.e(TAG, "realWidth="+realWidth);
        if(logLevel > 0) Log.e(TAG, "paperString="+paperString);

        if(logLevel > 0) Log.e(TAG, "BluetoothPort.getInstance()");
        // The port instance supplies the address check used for bonded devices below;
        // SetMacFilter(true) is set before that check runs.
        bluetoothPort = BluetoothPort.getInstance();
        bluetoothPort.SetMacFilter(true);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Returning here adds no printer at all on a device without Bluetooth, not even the USB
        // entries.
        if (mBluetoothAdapter == null) {
            // Device does not support Bluetooth
            if(logLevel > 0) Log.e(TAG, "Device does not support bluetooth");
            return;
        }

        //USB Serial
        for (int i = 0; i < USB_Devices.length; i++) {
            // Adds the two fixed USB entries with local ids "1" and "2"; each goes to addPrinters
            // in its own fresh list.
            addPrintersBT = new ArrayList<PrinterInfo>();
            printerIdBT = mPrintService.generatePrinterId(Integer.toString(USB_Devices[i]));

            // Only the name suffix depends on the locale: "USB POS 프린터" for ko_KR, "USB POS
            // Printer" otherwise.
            if(lc.toString().compareTo("ko_KR") == 0) {
                builderBT = new PrinterInfo.Builder(printerIdBT, USB_Names[i] + " 프린터", PrinterInfo.STATUS_IDLE);
            } else {
                builderBT = new PrinterInfo.Builder(printerIdBT, USB_Names[i] + " Printer", PrinterInfo.STATUS_IDLE);
            }

            // Repeats the width lookup and also derives customWidth as realWidth*1000 over 180 or
            // 203, e.g. 512*1000/180 = 2844 and 384*1000/203 = 1891 after integer division.
            if (currentDPI == 0) {
                if (currentWidth == 0) {
                    realWidth = 340;
                } else if (currentWidth == 1) {
                    realWidth = 512;
                } else if (currentWidth == 2) {
                    realWidth = 736;
                }
                customWidth = realWidth * 1000 / 180;
                customHeight = 11688;
            } else if (currentDPI == 1) {
                if (currentWidth == 0) {
                    realWidth = 384;
                } else if (currentWidth == 1) {
                    realWidth = 576;
                } else if (currentWidth == 2) {
                    realWidth = 832;
                }
                customWidth = realWidth * 1000 / 203;
                customHeight = 11694;
            }

            // The standard sizes are offered to every printer, with portrait A4 as the default.
            capBuilderBT = new PrinterCapabilitiesInfo.Builder(printerIdBT);
            capBuilderBT.addMediaSize(MediaSize.ISO_A4.asPortrait(), true);
            capBuilderBT.addMediaSize(MediaSize.ISO_A6.asPortrait(), false);
            capBuilderBT.addMediaSize(MediaSize.PRC_2.asPortrait(), false);
            capBuilderBT.addMediaSize(MediaSize.NA_LETTER.asPortrait(), false);

            // Only ESC/POS emulation with width index 0 to 2 gets the five extra page heights;
            // index 3 does not.
            if(printerEmulation == ESC_POS) {
                if (currentWidth == 0 || currentWidth == 1 || currentWidth == 2) {
                    // Width indexes 0, 1 and 2 map to 2000, 3000 and 4000.
                    int iScale = 3000;
                    if (currentWidth == 0) {
                        iScale = 2000;
                    } else if (currentWidth == 1) {
                        iScale = 3000;
                    } else if (currentWidth == 2) {
                        iScale = 4000;
                    } else {
                        iScale = 3000;
                    }

                    // length/A4 width equals arr_paperHeight[j]/iScale, so each page keeps that
                    // ratio; with iScale 3000 the 4000 entry gives a page 4/3 of the A4 width
                    // tall.
                    float fScale = (float) MediaSize.ISO_A4.getWidthMils() / (float) iScale;
                    int nPaperWidth = MediaSize.ISO_A4.getWidthMils();

                    for (int j = 0; j < arr_paperHeight.length; j++) {
                        // paperIndex runs 2 to 6, so ids read Height 4" to Height 12", and
                        // one-digit labels get a leading space, as in Height  4".
                        int paperIndex = j + (4 - 2);
                        String id = "" + paperIndex * 2;
                        if (paperIndex * 2 < 10) {
                            id = " " + paperIndex * 2;
                        }
                        int length = (int) ((float) arr_paperHeight[j] * fScale);
                        MediaSize Height = new MediaSize("Height "+paperIndex * 2+"\"", "Height "+id+"\"", nPaperWidth, length);
                        capBuilderBT.addMediaSize(Height, false);
                    }
                }
            }
            // The resolution is 203 by 203 whatever currentDPI is.
            capBuilderBT.addResolution(new Resolution("Default", "default resolution", 203, 203),	true);
            // Both color modes are offered, with color as the default.
            capBuilderBT.setColorModes(PrintAttributes.COLOR_MODE_COLOR | PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.COLOR_MODE_COLOR);
            builderBT.setCapabilities(capBuilderBT.build());
            // Each printer goes out in its own addPrinters call, and the list is new for each
            // pass, so an earlier entry is not sent again.
            addPrintersBT.add(builderBT.build());
            addPrinters(addPrintersBT);
        }

        //BT real printer list
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : pairedDevices)
        {
            if(logLevel > 0) Log.e(TAG, device.getAddress());
            // Devices whose address the port rejects are skipped; accepted ones use the MAC
            // address as both local id and display name, in every locale.
            if(bluetoothPort.isValidAddress(device.getAddress()))
            {
                addPrintersBT = new ArrayList<PrinterInfo>();
                printerIdBT = mPrintService.generatePrinterId(device.getAddress());

                if(lc.toString().compareTo("ko_KR") == 0) {
                    builderBT = new PrinterInfo.Builder(printerIdBT, ""+device.getAddress(), PrinterInfo.STATUS_IDLE);
                } else {
                    builderBT = new PrinterInfo.Builder(printerIdBT, ""+device.getAddress(), PrinterInfo.STATUS_IDLE);
                }

                // Same width and capability setup as the USB entries.
                if (currentDPI == 0) {
                    if (currentWidth == 0) {
                        realWidth = 340;
                    } else if (currentWidth == 1) {
                        realWidth = 512;
                    } else if (currentWidth == 2) {
                        realWidth = 736;
                    }
                    customWidth = realWidth * 1000 / 180;
                    customHeight = 11688;
                } else if (currentDPI == 1) {
                    if (currentWidth == 0) {
                        realWidth = 384;
                    } else if (currentWidth == 1) {
                        realWidth = 576;
                    } else if (currentWidth == 2) {
                        realWidth = 832;
                    }
                    customWidth = realWidth * 1000 / 203;
                    customHeight = 11694;
                }

                capBuilderBT = new PrinterCapabilitiesInfo.Builder(printerIdBT);
                capBuilderBT.addMediaSize(MediaSize.ISO_A4.asPortrait(), true);
                capBuilderBT.addMediaSize(MediaSize.ISO_A6.asPortrait(), false);
                capBuilderBT.addMediaSize(MediaSize.PRC_2.asPortrait(), false);
                capBuilderBT.addMediaSize(MediaSize.NA_LETTER.asPortrait(), false);

                if(printerEmulation == ESC_POS) {
                    if (currentWidth == 0 || currentWidth == 1 || currentWidth == 2) {
                        int iScale = 3000;
                        if (currentWidth == 0) {
                            iScale = 2000;
                        } else if (currentWidth == 1) {
                            iScale = 3000;
                        } else if (currentWidth == 2) {
                            iScale = 4000;
                        } else {
                            iScale = 3000;
                        }

                        float fScale = (float) MediaSize.ISO_A4.getWidthMils() / (float) iScale;
                        int nPaperWidth = MediaSize.ISO_A4.getWidthMils();

                        for (int i = 0; i < arr_paperHeight.length; i++) {
                            int paperIndex = i + (4 - 2);
                            String id = "" + paperIndex * 2;
                            if (paperIndex * 2 < 10) {
                                id = " " + paperIndex * 2;
                            }
                            int length = (int) ((float) arr_paperHeight[i] * fScale);
                            MediaSize Height = new MediaSize("Height "+paperIndex * 2+"\"", "Height "+id+"\"", nPaperWidth, length);
                            capBuilderBT.addMediaSize(Height, false);
                        }
                    }
                }

                capBuilderBT.addResolution(new Resolution("Default", "default resolution", 203, 203),	true);
                capBuilderBT.setColorModes(PrintAttributes.COLOR_MODE_COLOR | PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.COLOR_MODE_COLOR);
                builderBT.setCapabilities(capBuilderBT.build());
                addPrintersBT.add(builderBT.build());
                addPrinters(addPrintersBT);
            }
        }

        //WiFi printer list
        String pathIPListPath = ((MyPrintService)mPrintService).getPathIPListPath();
        ArrayList<String> arrayS = new ArrayList<String>();
        try {
            BufferedReader in = new BufferedReader(new FileReader(pathIPListPath));
            String temp = null;
            while ((temp = in.readLine()) != null) {
                arrayS.add(temp);
            }
            in.close();
        } catch (FileNotFoundException e) {
            // A missing list only logs, and no WiFi printers are added.
            Log.i(TAG, "Connection history not exists.");
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        for(int i=0; i<arrayS.size(); i++)
        {
            if(Pattern.matches("((\\d|[1-9]\\d|1\\d\\d|2[0-4]\\d|25[0-5])([.](?!$)|$)){4}", arrayS.get(i)))
            {
                if(logLevel > 0) Log.e(TAG, arrayS.get(i));

                // The address string becomes both the local id and, in every locale, the display
                // name.
                addPrintersBT = new ArrayList<PrinterInfo>();printerIdBT = mPrintService.generatePrinterId(arrayS.get(i));
                if(lc.toString().compareTo("ko_KR") == 0) {
                    builderBT = new PrinterInfo.Builder(printerIdBT, ""+arrayS.get(i), PrinterInfo.STATUS_IDLE);
                } else {
                    builderBT = new PrinterInfo.Builder(printerIdBT, ""+arrayS.get(i), PrinterInfo.STATUS_IDLE);
                }

                if (currentDPI == 0) {
                    if (currentWidth == 0) {
                        realWidth = 340;
                    } else if (currentWidth == 1) {
                        realWidth = 512;
                    } else if (currentWidth == 2) {
                        realWidth = 736;
                    }
                    customWidth = realWidth * 1000 / 180;
                    customHeight = 11688;
                } else if (currentDPI == 1) {
                    if (currentWidth == 0) {
                        realWidth = 384;
                    } else if (currentWidth == 1) {
                        realWidth = 576;
                    } else if (currentWidth == 2) {
                        realWidth = 832;
                    }
                    customWidth = realWidth * 1000 / 203;
                    customHeight = 11694;
                }

                capBuilderBT = new PrinterCapabilitiesInfo.Builder(printerIdBT);
                capBuilderBT.addMediaSize(MediaSize.ISO_A4.asPortrait(), true);
                capBuilderBT.addMediaSize(MediaSize.ISO_A6.asPortrait(), false);
                capBuilderBT.addMediaSize(MediaSize.PRC_2.asPortrait(), false);
                capBuilderBT.addMediaSize(MediaSize.NA_LETTER.asPortrait(), false);

                if(printerEmulation == ESC_POS) {
                    if (currentWidth == 0 || currentWidth == 1 || currentWidth == 2) {
                        int iScale = 3000;
                        if (currentWidth == 0) {
                            iScale = 2000;
                        } else if (currentWidth == 1) {
                            iScale = 3000;
                        } else if (currentWidth == 2) {
                            iScale = 4000;
                        } else {
                            iScale = 3000;
                        }

                        float fScale = (float) MediaSize.ISO_A4.getWidthMils() / (float) iScale;
                        int nPaperWidth = MediaSize.ISO_A4.getWidthMils();

                        for (int j = 0; j < arr_paperHeight.length; j++) {
                            int paperIndex = j + (4 - 2);
                            String id = "" + paperIndex * 2;
                            if (paperIndex * 2 < 10) {
                                id = " " + paperIndex * 2;
                            }
                            int length = (int) ((float) arr_paperHeight[j] * fScale);
                            MediaSize Height = new MediaSize("Height "+paperIndex * 2+"\"", "Height "+id+"\"", nPaperWidth, length);
                            capBuilderBT.addMediaSize(Height, false);
                        }
                    }
                }

                capBuilderBT.addResolution(new Resolution("Default", "default resolution", 203, 203),	true);
                capBuilderBT.setColorModes(PrintAttributes.COLOR_MODE_COLOR | PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.COLOR_MODE_COLOR);
                builderBT.setCapabilities(capBuilderBT.build());
                addPrintersBT.add(builderBT.build());
                addPrinters(addPrintersBT);
            }
        }

        if(logLevel > 0) Log.e(TAG, "iTotalPrinter="+iTotalPrinter);
        if(logLevel > 0) Log.e(TAG, "Ended onStartPrinterDiscovery");
    }

    /**
     * Discovery starts no background work, so stopping only logs.
     */
    @Override
    public void onStopPrinterDiscovery() {
        if(logLevel > 0) Log.d(TAG, "onStopPrinterDiscovery()");
    }

    /**
     * The listed ids are not checked here; they keep the capabilities and idle status given at
     * discovery.
     */
    @Override
    public void onValidatePrinters(List<PrinterId> printerIds) {
        if(logLevel > 0) Log.d(TAG, "onValidatePrinters()");
        for (PrinterId printerId : printerIds)
        {
            if(logLevel > 0) Log.d(TAG, "printerId:"+printerId.getLocalId());
        }
    }

    /**
     * There is no status polling, so the state stays STATUS_IDLE as published.
     */
    @Override
    public void onStartPrinterStateTracking(PrinterId printerId) {
        if(logLevel > 0) Log.d(TAG, "onStartPrinterStateTracking(printerId: "+printerId.getLocalId()+")");
    }

    @Override
    public void onStopPrinterStateTracking(PrinterId printerId) {
        if(logLevel > 0) Log.d(TAG, "onStopPrinterStateTracking(printerId: "+printerId.getLocalId()+")");
    }
    /**
     * The static port and adapter references stay set after the session ends.
     */
    @Override
    public void onDestroy() {
        if(logLevel > 0) Log.d(TAG, "onDestroy()");
    }
}
