/*
 * Provides a screen that opens a network connection to a printer by address, keeps a history of
 * past addresses, loads print settings from small text files and sends an emulation-specific test
 * page. onCreate binds the views, then setInit creates the port and printer objects, runs
 * loadSettingFile and fills the status labels. A tap on connect starts connTask. On success, its
 * onPostExecute starts a RequestHandler thread, records the address and saves the history; a tap
 * while connected runs wifiDisConn. The flags bConStatus and b_double_check, and the parallel
 * ipAddrVector and wifiadapter, are shared between these handlers and must be updated together.
 */
package com.dravalor.mobileprinter.printservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dravalor.jpos.printer.CPCLPrinter;
import com.dravalor.jpos.printer.ESCPOSPrinter;
import com.dravalor.jpos.printer.ZPLPrinter;
import com.dravalor.mobileprinter.printservice.adapter.ConnectWifiAdapter;
import com.dravalor.mobileprinter.printservice.assist.AlertView;
import com.dravalor.mobileprinter.printservice2.R;
import com.dravalor.port.android.WiFiPort;
import com.dravalor.request.android.RequestHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Connection state is also published through GlobalArea. The tabs of the ConnectActivity it
 * returns are disabled while a connection is open and enabled again on disconnect.
 */
public class WiFiConnectMenu extends Activity{
	private static final String TAG = "WiFiConnectMenu";

	// Request code.
	private static final int REQUEST_ENABLE_BT  = 2 ;

	// WiFi Object.
	private WiFiPort wifiPort;

	// Printer object.
	protected ESCPOSPrinter posPtr;
	/**
	 * Together with posPtr, one of these three objects is picked in printTestSample by
	 * printerEmulation: 0 uses posPtr, 1 uses cpclPrinter and any other value uses zplPrinter. All
	 * are created in setInit.
	 */
	protected CPCLPrinter cpclPrinter;
	protected ZPLPrinter zplPrinter;

	// Layout Object.
	private Context context;
	/**
	 * Prefilled with the first history entry and disabled while connected. The ESC/POS test page
	 * prints its text.
	 */
	private EditText edit_connection_wifi_address;
	private ListView list_connection_wifi_device;
	private ImageView img_connection_wifi_print;
	private ImageView img_connection_wifi_connect;
	private LinearLayout linear_connection_wifi_print;
	private LinearLayout linear_connection_wifi_connect;
	/**
	 * Shown while connected and gone otherwise, as set by setConnectButtonStatus.
	 */
	private LinearLayout linear_connection_wifi_listcover;
	private ImageView img_connection_wifi_warning;
	private TextView text_connect_wifi_emulation_width;
	private TextView text_connect_wifi_media_dpi;

	//File name settings
	private int debug=0;
	/**
	 * This initializer uses the external storage root. On Android R and later, loadSettingFile
	 * replaces it with an app-specific folder. The paths below are built from dir at construction,
	 * so each must be rebuilt whenever dir changes.
	 */
	private String dir = Environment.getExternalStorageDirectory().getAbsolutePath()+"//temp";
	/**
	 * History file with one address per line, written in ipAddrVector order, so its first line
	 * becomes lastConnAddr on the next load.
	 */
	private String fileName = dir+"//WFPrinter";
	private String configWidthFileName = dir+"//ConfigWebWidth";
	private String configDpiFileName = dir+"//ConfigWebDpi";
	private String configCustomWidthFileName = dir+"//ConfigWebCustomWidth";
	private String configScaleFileName = dir+"//ConfigWebScale";
	private String configCompressCheck = dir+"//ConfigCompressCheck";
	private String configEmulation = dir+"//ConfigEmulation";
	private String configMediaType = dir+"//ConfigMediaType";
	private String configTimeout = dir+"//ConfigTimeout";

	// Printer Value Setting
	private int printingwidth = 576;
	/**
	 * Index into printWidth_arrays from 0 to 3; unknown file text gives 1. Value 3 means the
	 * custom width, shown with printCustomWidthString appended.
	 */
	private int currentWidth = 1;
	/**
	 * Index into printDpi_arrays, 0 or 1. Anything else, or an empty file, gives 1.
	 */
	private int currentDPI = 1;
	/**
	 * Kept as text for the status label and parsed into printCustomwidth. Both fall back to 576
	 * when the file is missing, empty or not a number.
	 */
	private String printCustomWidthString;
	/**
	 * Field initializers run in order, so this copies the 576 already stored in printingwidth.
	 */
	private int printCustomwidth = printingwidth;
	/**
	 * Defaults to 0 when the file is missing, empty or not a number.
	 */
	private int currentScale = 0;
	/**
	 * 0 only when the file holds exactly "0"; any other non-empty text gives 1.
	 */
	private int currentCompress = 0;
	/**
	 * 0 is ESC_POS, 1 is CPCL and 2 is ZPL. Defaults to ESC_POS when the file is missing, empty or
	 * not a number.
	 */
	private int printerEmulation = 0;
	/**
	 * Compared with CONTINUOUS, GAP and BLACKMARK; 0 when the file is missing or empty.
	 */
	private int printerMedia = 0;
	/**
	 * Default 10 when the file is missing or empty.
	 */
	private int settingTimeout = 10;

	// Language Setting
	private static final int ENG = 0;
	/**
	 * setConnectButtonStatus compares the global language with this value to swap in the Korean
	 * images.
	 */
	private static final int KOR = 1;

	// Printer type.
	private static final int ESC_POS = 0;

	// Media type.
	private static final int CONTINUOUS = 0;
	/**
	 * The media constants match printerMedia values and choose the CPCL or ZPL media setting in
	 * printTestSample.
	 */
	private static final int GAP = 1;
	private static final int BLACKMARK = 2;

	// CPCL mode
	private static final int CPCL = 1;

	// ZPL mode
	private static final int ZPL = 2;

	// Special characters
	private final char ESC = 0x1b;
	/**
	 * Appended to printNormal text to end each line.
	 */
	private final char LF = 0x0a;

	/**
	 * Runs the RequestHandler started after a successful connect. It is interrupted on disconnect
	 * and in onDestroy.
	 */
	private Thread hThread;
	/**
	 * True while connected. The connect button disconnects when this is set and connects
	 * otherwise.
	 */
	private boolean bConStatus;
	/**
	 * Busy flag, set when the connect button is released. While it is set, every touch on that
	 * button is ignored. Each path that ends a tap must clear it, or the button stops responding.
	 */
	private boolean b_double_check;

	/**
	 * Written on the worker thread by connTask and read in onPostExecute, which AsyncTask runs
	 * after doInBackground returns. It is also set from the history at load.
	 */
	private String lastConnAddr = null;


	/**
	 * Scratch text for each settings value read in loadSettingFile.
	 */
	private String lastConfig;

	/**
	 * Filled in reverse of ipAddrVector when the history is loaded.
	 */
	ConnectWifiAdapter wifiadapter;
	/**
	 * Address history with the newest address at index 0. It is recreated in loadSettingFile,
	 * saved by saveSettingFile, and kept in step with wifiadapter by addIpList and deleteIpList.
	 */
	private Vector<String> ipAddrVector;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_menu);

		context  = this;

		edit_connection_wifi_address = findViewById(R.id.edit_connection_wifi_address);
		list_connection_wifi_device = findViewById(R.id.list_connection_wifi_device);
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		img_connection_wifi_print = findViewById(R.id.img_connection_wifi_print);
		img_connection_wifi_connect = findViewById(R.id.img_connection_wifi_connect);
		linear_connection_wifi_listcover = findViewById(R.id.linear_connection_wifi_listcover);
		img_connection_wifi_warning = findViewById(R.id.img_connection_wifi_warning);
		linear_connection_wifi_print = findViewById(R.id.linear_connection_wifi_print);
		text_connect_wifi_emulation_width = findViewById(R.id.text_connect_wifi_emulation_width);
		text_connect_wifi_media_dpi = findViewById(R.id.text_connect_wifi_media_dpi);

		wifiadapter = new ConnectWifiAdapter();
		list_connection_wifi_device.setAdapter(wifiadapter);

		// Must follow the view lookups and the adapter creation above. Loading the history adds to
		// wifiadapter and fills the address field, and setConnectButtonStatus changes those views.
		setInit();

		// Pressed colour on down; normal colour and a test print on up. Android calls a touch
		// listener only while the view is enabled, so setConnectButtonStatus(false) keeps this
		// from printing while disconnected.
		linear_connection_wifi_print.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()){

				case  MotionEvent.ACTION_DOWN :
					v.setBackgroundResource(R.color.color_connect_btn_click);
					break;

				case  MotionEvent.ACTION_UP : 
					v.setBackgroundResource(R.color.color_connect_btn_normal);
					// Runs on the UI thread, so the printer writes happen inside the touch
					// callback.
					printTestSample();

					break;     
				}
				return true;
			}
		});


		// Fills the address field and connects, but only when the shared port has no open
		// connection.
		list_connection_wifi_device.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				String ipAddr = ipAddrVector.elementAt(position);
				try{
					if(!wifiPort.isConnected()){
						edit_connection_wifi_address.setText(ipAddr);
						wifiConn(ipAddr);
					}
				}catch(IOException e){
					Log.e(TAG, e.getMessage(), e);
				}
			}
		});
		// The row text is held in a listener field so the dialog buttons, which run later, can
		// read it. YES removes it from both lists and rewrites the history file.
		list_connection_wifi_device.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			String clicked;
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

				clicked = wifiadapter.getItem(position);

				new AlertDialog.Builder(context)
				.setTitle("Wi-Fi connection history")
				.setMessage("Delete '"+clicked+"' ?")
				.setPositiveButton("YES", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.i(TAG, "YES Click "+clicked);
						deleteIpList(clicked);
					}
				})
				.setNegativeButton("", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.i(TAG, "NO Click"+clicked);
					}
				})
				.show();
				return true;

			}
		});
		linear_connection_wifi_connect = findViewById(R.id.linear_connection_wifi_connect);

		// On release with a connection open, this disconnects. Without one, an empty address shows
		// an error and clears the flag; otherwise connTask starts and clears the flag itself when
		// it finishes.
		linear_connection_wifi_connect.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(!b_double_check){
					switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
						v.setBackgroundResource(R.color.color_connect_btn_click);
						break;


					case MotionEvent.ACTION_UP:
						v.setBackgroundResource(R.color.color_connect_btn_normal);
						b_double_check = true;
						try{
							if(bConStatus){
								if(wifiPort.isConnected()){
									wifiDisConn();
								}
							}else{
								if(edit_connection_wifi_address.getText().toString().equals("")){
									alert.setTitle(getResources().getString(R.string.string_error))
									.setMessage(getResources().getString(R.string.string_error_null))
									.setPositiveButton(getResources().getString(R.string.string_ok), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).show();
									// Cleared here because no task was started that would clear
									// it.
									b_double_check = false;
								}else{
									String haddr = edit_connection_wifi_address.getText().toString();
									wifiConn(haddr);
								}
							}
						}catch(IOException | InterruptedException e){
							e.printStackTrace();
							// Cleared on failure too, so the button responds again.
							b_double_check = false;
						}
						break;
					}
				}
				return true;
			}
		});

	}

	@Override
	protected void onDestroy() {
		// Errors while closing are ignored so the handler thread is still interrupted and
		// super.onDestroy still runs.
		try{
			if(wifiPort.isConnected())
				wifiPort.disconnect();

		}catch(IOException | InterruptedException ioe){
		}

		if(hThread != null){
			if(hThread.isAlive()){
				hThread.interrupt();
				hThread = null;
			}
		}
		super.onDestroy();
	}

	/**
	 * Each settings file is read with one read of up to 128 chars into a shared buffer. A missing
	 * file gets its default written back after creating dir; an empty read keeps or sets the
	 * default. Example: a width file holding "2" gives currentWidth 2, one holding "7" gives 1.
	 */
	private void loadSettingFile(){

		// Every path built from the old dir is rebuilt here before any file is read.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
			dir = getExternalFilesDir(null).getPath()+"/temp";
			fileName = dir+"/WFPrinter";
			configWidthFileName  = dir+"/ConfigWebWidth";
			configDpiFileName = dir+"/ConfigWebDpi";
			configCustomWidthFileName = dir+"/ConfigWebCustomWidth";
			configScaleFileName = dir+"/ConfigWebScale";
			configCompressCheck = dir+"/ConfigCompressCheck";
			configEmulation = dir+"/ConfigEmulation";
			configMediaType = dir+"/ConfigMediaType";
			configTimeout = dir+"/ConfigTimeout";
		}

		char[] buffer=new char[128];
		try {
			// Recreated even when the file is missing, so later add, delete and save calls find it
			// non-null.
			ipAddrVector = new Vector<String>();
			BufferedReader reader = new BufferedReader(new FileReader(fileName));
			String ipAddr;
			while((ipAddr = reader.readLine()) != null){
				ipAddrVector.add(ipAddr);
			}
			reader.close();
			// Walks from the last line to the first, so the adapter holds the file order reversed.
			for(int i = ipAddrVector.size() - 1; i >= 0; i--){
				wifiadapter.add(ipAddrVector.get(i));
			}
			// The first line is the newest address, since addIpList inserts at index 0 and
			// saveSettingFile writes in vector order.
			if(ipAddrVector.size()>0){
				lastConnAddr = ipAddrVector.firstElement();
				edit_connection_wifi_address.setText(lastConnAddr);
			}
		} catch (FileNotFoundException e) {
			if(debug>0){
				Log.i(TAG, "Connection history not exists.");
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}

		try {
			FileReader reader= new FileReader(configWidthFileName);
			int numRead = reader.read(buffer);
			if(numRead>0){
				lastConfig = new String(buffer,0,numRead);

				if(lastConfig.compareTo("0")==0){
					currentWidth=0;
				}else if(lastConfig.compareTo("1")==0){
					currentWidth=1;
				}else if(lastConfig.compareTo("2")==0){
					currentWidth=2;
				}else if(lastConfig.compareTo("3")==0){
					currentWidth=3;
				}else{
					currentWidth=1;
				}
			}
			if(debug>0){
				Log.e(TAG,"currentWidth="+currentWidth);
			}
			reader.close();
		} catch (FileNotFoundException e) {
			currentWidth = 1;
			// File.mkdir creates only the last folder, so this needs the parent folder to exist
			// already.
			File dirdata = new File(dir);
			if(!dirdata.exists())
				dirdata.mkdir();
			try{
				FileWriter writer= new FileWriter(configWidthFileName);
				writer.write(String.valueOf(currentWidth));
				writer.flush();
				writer.close();
			}catch(IOException ee){
				ee.printStackTrace();
			}
			if(debug>0){
				Log.i(TAG, "Connection history not exists.");
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}

		try {
			FileReader reader= new FileReader(configDpiFileName);
			int numRead = reader.read(buffer);
			if(numRead>0){
				lastConfig = new String(buffer,0,numRead);

				if(lastConfig.compareTo("0")==0){
					currentDPI=0;
				}else if(lastConfig.compareTo("1")==0){
					currentDPI=1;
				}else{
					currentDPI=1;
				}
			}else {
				currentDPI=1;
			}
			if(debug>0){
				Log.e(TAG,"currentDPI(0)="+currentDPI);
			}
			reader.close();
		} catch (FileNotFoundException e) {
			currentDPI = 1;
			File dirdata = new File(dir);
			if(!dirdata.exists())
				dirdata.mkdir();
			try{
				FileWriter writer= new FileWriter(configDpiFileName);
				writer.write(String.valueOf(currentDPI));
				writer.flush();
				writer.close();
			}catch(IOException ee){
				ee.printStackTrace();
			}
			if(debug>0){
				Log.i(TAG, "Connection history not exists.");
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}


		try {
			FileReader reader= new FileReader(configCustomWidthFileName);
			int numRead = reader.read(buffer);
			if(numRead>0){
				printCustomWidthString = new String(buffer,0,numRead);
				// Integer.parseInt rejects surrounding whitespace or a newline, which lands in the
				// NumberFormatException handler and gives 576.
				printCustomwidth=Integer.parseInt(printCustomWidthString);
			}else {
				printCustomWidthString="576";
				printCustomwidth=printingwidth;
			}
			if(debug>0){
				Log.e(TAG,"printCustomwidth="+printCustomWidthString);
			}
			reader.close();
		} catch (FileNotFoundException e) {
			printCustomWidthString="576";
			printCustomwidth = printingwidth;
			File dirdata = new File(dir);
			if(!dirdata.exists())
				dirdata.mkdir();
			try{
				FileWriter writer= new FileWriter(configCustomWidthFileName);
				writer.write(printCustomWidthString);
				writer.flush();
				writer.close();
			}catch(IOException ee){
				ee.printStackTrace();
			}
			if(debug>0){
				Log.i(TAG, "Connection history not exists.");
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (NumberFormatException e) {
			printCustomWidthString="576";
			printCustomwidth=printingwidth;
		}


		try {
			FileReader reader= new FileReader(configScaleFileName);
			int numRead = reader.read(buffer);
			if(numRead>0){
				lastConfig = new String(buffer,0,numRead);
				currentScale=Integer.parseInt(lastConfig);
			}else {
				currentScale=0;
			}
			if(debug>0){
				Log.e(TAG,"currentScale="+currentScale);
			}
			reader.close();
		} catch (FileNotFoundException e) {
			currentScale = 0;
			File dirdata = new File(dir);
			if(!dirdata.exists())
				dirdata.mkdir();
			try{
				FileWriter writer= new FileWriter(configScaleFileName);
				writer.write(String.valueOf(currentScale));
				writer.flush();
				writer.close();
			}catch(IOException ee){
				ee.printStackTrace();
			}
			if(debug>0){
				Log.i(TAG, "Connection history not exists.");
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (NumberFormatException e) {
			currentScale=0;
		}

		try {
			FileReader reader= new FileReader(configCompressCheck);
			int numRead = reader.read(buffer);
			if(numRead>0){
				lastConfig = new String(buffer,0,numRead);
				if(lastConfig.compareTo("0")==0){
					currentCompress=0;
				}else {
					currentCompress=1;
				}
			}else {
				currentCompress=0;
			}
			reader.close();
		} catch (FileNotFoundException e) {
			currentCompress = 0;
			File dirdata = new File(dir);
			if(!dirdata.exists())
				dirdata.mkdir();
			try{
				FileWriter writer= new FileWriter(configCompressCheck);
				writer.write(String.valueOf(currentCompress));
				writer.flush();
				writer.close();
			}catch(IOException ee){
				ee.printStackTrace();
			}

		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}

		try {
			FileReader reader= new FileReader(configEmulation);
			int numRead = reader.read(buffer);
			if(numRead>0){
				lastConfig = new String(buffer,0,numRead);
				printerEmulation = Integer.parseInt(lastConfig);
			}else {
				printerEmulation = ESC_POS;
			}
			reader.close();
		} catch (FileNotFoundException e) {
			printerEmulation = ESC_POS;
			File dirdata = new File(dir);
			if(!dirdata.exists())
				dirdata.mkdir();
			try{
				FileWriter writer= new FileWriter(configEmulation);
				writer.write(String.valueOf(printerEmulation));
				writer.flush();
				writer.close();
			}catch(IOException ee){
				ee.printStackTrace();
			}

		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (NumberFormatException e) {
			printerEmulation = ESC_POS;
		}

		try {
			FileReader reader= new FileReader(configMediaType);
			int numRead = reader.read(buffer);
			if(numRead>0){
				lastConfig = new String(buffer,0,numRead);
				printerMedia = Integer.parseInt(lastConfig);
			}else {
				printerMedia = 0;
			}
			reader.close();
		} catch (FileNotFoundException e) {
			printerMedia = 0;
			File dirdata = new File(dir);
			if(!dirdata.exists())
				dirdata.mkdir();
			try{
				FileWriter writer= new FileWriter(configMediaType);
				writer.write(String.valueOf(printerMedia));
				writer.flush();
				writer.close();
			}catch(IOException ee){
				ee.printStackTrace();
			}

		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}

		try {
			FileReader reader= new FileReader(configTimeout);
			int numRead = reader.read(buffer);
			if(numRead>0){
				lastConfig = new String(buffer,0,numRead);
				settingTimeout = Integer.parseInt(lastConfig);
			}else {
				settingTimeout = 10;
			}
			reader.close();
		} catch (FileNotFoundException e) {
			settingTimeout = 10;
			File dirdata = new File(dir);
			if(!dirdata.exists())
				dirdata.mkdir();
			try{
				FileWriter writer= new FileWriter(configTimeout);
				writer.write(String.valueOf(settingTimeout));
				writer.flush();
				writer.close();
			}catch(IOException ee){
				ee.printStackTrace();
			}

		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}

	}

	/**
	 * Rewrites the whole history file from ipAddrVector, one address per line, then asks the
	 * adapter to redraw. File errors are logged, and the redraw still happens.
	 */
	private void saveSettingFile(){
		try {
			File dirdata = new File(dir);
			if(!dirdata.exists())
				dirdata.mkdir();
			BufferedWriter writer = new BufferedWriter(new FileWriter(fileName));
			for(String ip: ipAddrVector){
				writer.write(ip);
				writer.newLine();
			}
			writer.close();
		} catch (FileNotFoundException e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		wifiadapter.notifyDataSetChanged();
	}

	/**
	 * Duplicates are skipped, so reconnecting to a known address changes neither list. A new
	 * address goes to the front of ipAddrVector and is added to the adapter.
	 */
	private void addIpList(String ip){
		if(!ipAddrVector.contains(ip)){
			ipAddrVector.insertElementAt(ip, 0);
			wifiadapter.add(ip);
		}
	}

	/**
	 * Removes the address from the vector and the adapter independently, each only if present,
	 * then saves. The file is rewritten even when the address was in neither list.
	 */
	private void deleteIpList(String ip){
		if(ipAddrVector.contains(ip)){
			ipAddrVector.remove(ip);
		}
		int idx = wifiadapter.getPosition(ip);
		if(idx >= 0){
			wifiadapter.remove(idx);
		}
		saveSettingFile();
	}

	/**
	 * Returns at once. The connection is made on connTask's worker thread, and the outcome is
	 * handled in onPostExecute.
	 */
	private void wifiConn(String ipaddr) throws IOException{
		new connTask().execute(ipaddr);
	}

	/**
	 * Closes the port, interrupts the handler thread, and returns the buttons, GlobalArea and tabs
	 * to the disconnected state. b_double_check is cleared last so the connect button takes
	 * touches again.
	 */
	private void wifiDisConn() throws IOException, InterruptedException{
		wifiPort.disconnect();
		edit_connection_wifi_address.setEnabled(true);
		hThread.interrupt();
		setConnectButtonStatus(false);
		GlobalArea.getInstance().setConStatus(false);
		((ConnectActivity)GlobalArea.getInstance().getTabActivity()).setEnabledTab(true);
		b_double_check = false;
	}

	/**
	 * Stores the state in bConStatus, which decides what the next connect tap does. Print is
	 * enabled only while connected and the list only while disconnected. English images are set
	 * first and replaced when the language is KOR.
	 */
	public void setConnectButtonStatus(boolean btnstatus){
		int lang = GlobalArea.getInstance().getLanguage();
		bConStatus = btnstatus;

		linear_connection_wifi_print.setEnabled(bConStatus);
		list_connection_wifi_device.setEnabled(!bConStatus);

		if(bConStatus){
			img_connection_wifi_print.setImageResource(R.drawable.img_connection_print);
			img_connection_wifi_connect.setImageResource(R.drawable.img_connect_disconnect);
			linear_connection_wifi_listcover.setVisibility(View.VISIBLE);
			img_connection_wifi_warning.setImageResource(R.drawable.img_connection_warning);
			if(lang == KOR){
				img_connection_wifi_print.setImageResource(R.drawable.img_connection_print_kor);
				img_connection_wifi_connect.setImageResource(R.drawable.img_connection_disconnect_kor);
				img_connection_wifi_warning.setImageResource(R.drawable.img_connection_warning_kor);
			}
		}else{
			img_connection_wifi_print.setImageResource(R.drawable.img_connection_print_disable);
			img_connection_wifi_connect.setImageResource(R.drawable.img_connect_connect);
			linear_connection_wifi_listcover.setVisibility(View.GONE);
			img_connection_wifi_warning.setImageResource(R.drawable.img_connection_warning);
			if(lang == KOR){
				img_connection_wifi_print.setImageResource(R.drawable.img_connection_print_disable_kor);
				img_connection_wifi_connect.setImageResource(R.drawable.img_connection_connect_kor);
				img_connection_wifi_warning.setImageResource(R.drawable.img_connection_warning_kor);
			}
		}
	}

	/**
	 * AsyncTask runs onPreExecute and onPostExecute on the UI thread and doInBackground on a
	 * worker, so only doInBackground touches the network. Each attempt needs a new instance,
	 * because an AsyncTask executes only once.
	 */
	class connTask extends AsyncTask<String, Void, Integer>{
		private final ProgressDialog dialog = new ProgressDialog(WiFiConnectMenu.this);

		@Override
		protected void onPreExecute() {
			dialog.setTitle(getResources().getString(R.string.wifi_tab));
			dialog.setMessage(getResources().getString(R.string.connecting_msg));
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... address) {
			Integer retval;
			try{
				wifiPort.connect(address[0]);
				// Set only after connect returns without throwing, so a failed attempt leaves the
				// previous address.
				lastConnAddr = address[0];

				// 0 means connected; -1 means connect threw IOException.
				retval = new Integer(0);
			}catch(IOException e){
				Log.e(TAG, e.getMessage(), e);
				retval = new Integer(-1);
			}
			return retval;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Success starts the request handler, records the address and saves the history. The
			// tab lock and the disabled field mirror what wifiDisConn undoes.
			if(result.intValue() == 0){
				RequestHandler rh = new RequestHandler();
				hThread = new Thread(rh);
				hThread.start();

				addIpList(lastConnAddr);
				GlobalArea.getInstance().setConStatus(true);
				setConnectButtonStatus(true);
				((ConnectActivity)GlobalArea.getInstance().getTabActivity()).setEnabledTab(false);

				edit_connection_wifi_address.setEnabled(false);

				saveSettingFile();
			}else {
				AlertView.showAlert(getResources().getString(R.string.wifi_conn_fail_msg), 
						getResources().getString(R.string.dev_check_msg), context);
			}

			// Cleared on both outcomes so the connect button works again.
			b_double_check = false;

			if(dialog.isShowing()){
				dialog.dismiss();
			}
			super.onPostExecute(result);
		}

	}
	/**
	 * Sends a fixed sample page in the format chosen by printerEmulation: 0 is ESC/POS, 1 is CPCL
	 * and every other value is ZPL. Example: printerEmulation 2 with printerMedia 1 sets up ZPL
	 * with 'Y'. Only the ESC/POS branch catches IOException; the others catch
	 * UnsupportedEncodingException.
	 */
	public void printTestSample(){

		if(printerEmulation == ESC_POS){
			try {
				posPtr.printNormal("Address : " + edit_connection_wifi_address.getText().toString() + LF);
				posPtr.lineFeed(1);

				String aFont = "True-Type Font";
				posPtr. printAndroidFont(aFont,384, 30, 0);
				aFont = "Receipt";
				posPtr. printAndroidFont(aFont,384, 100, 1);

				posPtr.printNormal("Barcode test" + LF);

				posPtr.printBarCode("1234567890", ESCPOSPrinter.BARCODE_CODE39,40, 2, 1, 2);
				posPtr.printBarCode("",  ESCPOSPrinter.BARCODE_ITF,40, 2, 1, 2);
				posPtr.printBarCode("",  ESCPOSPrinter.BARCODE_EAN13,40, 2, 1, 2);
				posPtr.printBarCode("{ACODE 128",ESCPOSPrinter.BARCODE_CODE128,40, 2, 1, 2);
				posPtr.printBarCode("{BCode 128",ESCPOSPrinter.BARCODE_CODE128,40, 2, 1, 2);
				posPtr.printBarCode("",ESCPOSPrinter.BARCODE_CODE128,40, 2, 1, 2);
				posPtr.printBarCode("",  ESCPOSPrinter.BARCODE_EAN8,40, 2, 1, 2);

				posPtr.printQRCode("ACME QR Code", 18, 5, 0, 1);

				posPtr.printNormal("");
				posPtr.lineFeed(3);
				posPtr.cutPaper();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}else if(printerEmulation == CPCL){
			int cpclgap = 0;
			// CONTINUOUS and GAP map to the matching CPCL constant; every other media value maps
			// to BLACK_MARK.
			if(printerMedia == CONTINUOUS){
				cpclgap= CPCLPrinter.CONTINUOUS;
			}else if(printerMedia == GAP){
				cpclgap= CPCLPrinter.GAP;
			}else{
				cpclgap = CPCLPrinter.BLACK_MARK;
			}
			try{
				cpclPrinter.setForm(0, 200, 200, 406, 384, 1);
				cpclPrinter.setMedia(cpclgap);
				cpclPrinter.printCPCLText(0,5, 1, 1, 1, "", 0);

				cpclPrinter.printCPCLText(0, 0, 2, 1, 70, "Global leader in the mini-printer industry.",0);
				cpclPrinter.printCPCLText(0, 0, 2, 1, 110,"Total Printing Solution",0);
				cpclPrinter.printCPCLText(0, 0, 2, 1, 150,"Diverse innovative and reliable products",0);

				cpclPrinter.printCPCLText(0, 7, 0, 1, 200, "", 0);

				cpclPrinter.printCPCL2DBarCode(0, "QRCODE", 0,250, 4, 0, 1, 0, "http://www.printer.example" );
				cpclPrinter.printCPCLText(0, 7, 0, 130, 250, "www.printer.example", 0);
				cpclPrinter.printCPCLText(0, 1, 0, 130, 300, "<-- Check This.", 0);

				cpclPrinter.printForm();
			}catch(UnsupportedEncodingException e){ 
				e.printStackTrace();
			}
		}else{
			// Passed to setBarcodeField before the barcodes below are drawn.
			ArrayList<String> al = new ArrayList<>();
			al.add("2");
			al.add("3");
			al.add("40");

			// The initial 'M' is replaced in each branch below. Any media value other than
			// CONTINUOUS or GAP stays 'M'.
			int zplgap = 'M';
			if(printerMedia == CONTINUOUS){
				zplgap= 'N';
			}else if(printerMedia == GAP){
				zplgap= 'Y';
			}else{
				zplgap= 'M';
			}

			try{
				zplPrinter.setupPrinter('I', (char)(zplgap), 384, 480);
				zplPrinter.startPage();
				zplPrinter.printText('A', 'N', 15, 12, 0, 10, "FontA 0123");
				zplPrinter.printText('B', 'N', 15, 12, 0, 40, "FontB 0123");
				zplPrinter.printText('C', 'N', 15, 12, 0, 70, "FontC 0123");
				zplPrinter.setBarcodeField(al);
				zplPrinter.printText('B', 'N', 10, 10, 0, 150, "Code128");
				zplPrinter.printBarcode("", null, 10, 100, "1234567890");
				zplPrinter.printText('B', 'N', 10, 10, 0, 250, "");
				zplPrinter.printBarcode("", null, 10, 200, "12345");
				zplPrinter.printPDF417(10, 300, 'N', 5, 5, 23,'N', "ABCDEFGHIJKLMNOPQRSTUVWXTZ");
				zplPrinter.printQRCode(320, 290, 2, 5, 'L', "QA,1234567890_QRcode");
				zplPrinter.endPage(1);
			}catch(UnsupportedEncodingException e){ 
				e.printStackTrace();
			}
		}
	}
	/**
	 * Creates the port and printer objects, loads settings, shows the disconnected state and
	 * builds both status lines. Example: emulation 1, width 3 with custom "576", media 1 and DPI 0
	 * give "emulation[1] [ width[3]:576 ]" and "[ media[1] ] [ dpi[0] ]".
	 */
	public void setInit(){
		// The click handlers call this port, so setInit must run before any touch reaches them.
		wifiPort = WiFiPort.getInstance();
		posPtr = new ESCPOSPrinter();
		cpclPrinter = new CPCLPrinter();
		zplPrinter = new ZPLPrinter();

		context = this;

		loadSettingFile();

		// Also sets bConStatus to false, so the first connect tap tries to connect.
		setConnectButtonStatus(false);

		String[] strEmulationWidth = getResources().getStringArray(R.array.printEmualtion_arrays);
		String[] strMediaSensor = getResources().getStringArray(R.array.printMedia_arrays);
		String[] strNewPrintWidth = getResources().getStringArray(R.array.printWidth_arrays);
		String[] strNewPrintDPI = getResources().getStringArray(R.array.printDpi_arrays);

		// Fallbacks for values a switch below does not list: first emulation, second width, first
		// sensor, second DPI.
		String emulation = strEmulationWidth[0];
		String width = strNewPrintWidth[1];
		String sensor = strMediaSensor[0];
		String dpi = strNewPrintDPI[1];

		switch(printerEmulation){
		case ESC_POS:
			emulation = strEmulationWidth[0];
			break;
		case CPCL:
			emulation = strEmulationWidth[1];
			break;
		case ZPL:
			emulation = strEmulationWidth[2];
			break;
		default:
			emulation = strEmulationWidth[0];
			break;
		}

		switch(printerMedia){
		case CONTINUOUS:
			sensor= strMediaSensor[0];
			break;
		case GAP:
			sensor= strMediaSensor[1];
			break;
		case BLACKMARK:
			sensor= strMediaSensor[2];
			break;
		default:
			sensor= strMediaSensor[0];
			break;
		}

		switch(currentWidth){
		case 0:
			width = strNewPrintWidth[0];
			break;
		case 1:
			width = strNewPrintWidth[1];
			break;
		case 2:
			width = strNewPrintWidth[2];
			break;
		case 3:
			width = strNewPrintWidth[3]+":"+printCustomWidthString;
			break;
		default:
			width = strNewPrintWidth[1];
			break;
		}

		switch(currentDPI){
		case 0:
			dpi = strNewPrintDPI[0];
			break;
		case 1:
			dpi = strNewPrintDPI[1];
			break;
		default:
			dpi = strNewPrintDPI[1];
			break;
		}

		text_connect_wifi_emulation_width.setText(emulation + " [ " + width + " ]");
		text_connect_wifi_media_dpi.setText("[ " + sensor + " ]" + " [ " + dpi + " ]");

	}
}
