/*
 * An Android activity that shows bridge deals in a WebView and passes double-dummy solver requests
 * from the page to a background worker. On creation it loads stored options and sets up the
 * WebView. From the launch intent it either writes a hand passed as an extra to a temporary JSON
 * file or converts an opened PBN, DLM or LIN file to JSON. After each page load it calls the
 * page's buildPage with that JSON path root, the options and the controls. The page calls back
 * through prompt messages handled in myChromeClient and through the AndroidInterface bridge, whose
 * callDDS queues DDSRequest objects on the Coordinator thread held by the application object.
 * sessionRoot and activeSession track the solver session, so doCleanup can queue a quit request
 * when the activity stops or is destroyed.
 */
package uk.co.welnolio.DDummy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.nio.CharBuffer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class DDummy extends Activity implements GestureDetector.OnGestureListener {

	/**
	 * Static, so it is shared by every instance; getBoardNumber uses it as the spinner's initial
	 * selection and stores the chosen board back into it.
	 */
	static int currentBoard;
	/**
	 * Static board count. The PBN export in onActivityResult and jsonToGib set it from the parsed
	 * boards array, and getBoardNumber uses it to size its spinner.
	 */
	static int nboards;

	/**
	 * doFileConversion overwrites this with the opened file's path minus its extension.
	 */
	static String pbnFilename = "/data/data/uk.co.welnolio.DDummy/files/HANDS131203";
	TextView header;

	/**
	 * Application object, re-read at many points. It holds the worker thread, the title strings,
	 * the URL index and the response-time counters that are shared across activity instances.
	 */
	app actx = null;
	WebView wb = null;

	/**
	 * Preferences private to this activity; every put on editor is followed by commit so the value
	 * is written at once.
	 */
	SharedPreferences share = null;
	SharedPreferences.Editor editor = null;
	
	/**
	 * True requests landscape, false lets the sensor choose; initialiseOrientation and the menu
	 * toggle keep the requested orientation in step with it.
	 */
	boolean orientationLocked = true;

	LinearLayout ddToolbar = null, ddContainer = null;

	/**
	 * Once set by doRequest, loadBasePage loads this URL instead of building the event.htm URL
	 * again.
	 */
	String lastUrl = null;
	/**
	 * Filled by onReceivedError and kept in the saved instance state under "failedUrl".
	 */
	String failedUrl = "";
	Activity topact = null;

	GestureDetector gestureDetector = null;

	boolean zoomed = false;
	Handler hm = new Handler();

	/**
	 * beginTime and loadFinished work as a pair: onProgressChanged starts the clock when a new
	 * load begins, and onPageFinished adds the elapsed time to the app's totals and re-arms the
	 * flag.
	 */
	long beginTime = 0L;
	boolean loadFinished = true;
	SimpleDateFormat sdffileformat = new SimpleDateFormat("dd_MM_yy_HH-mm-ss");
	boolean scrollAllowed = false;
	
	/**
	 * Built by errorText when a load fails; the error page reads it back through the "getError"
	 * prompt.
	 */
	String errorMessage = "";
	/**
	 * True after a "new" solver command and false after "quit"; onStop forces cleanup only when it
	 * is false.
	 */
	boolean activeSession = false;
	
	/**
	 * jsonFile is the JSON deal file the page reads. jsonFileRoot is its path without the ".json"
	 * suffix, which is what buildPage receives.
	 */
	File jsonFile = null;
	String jsonFileRoot = "";
	/**
	 * JSON board data received with the "saveBoards" prompt, kept until the document picker
	 * returns so onActivityResult can write it as PBN.
	 */
	String handData = "";
	/**
	 * Only the first line of options.json is read into this field, so the stored options must fit
	 * on one line.
	 */
	String options = "";

	/**
	 * Set by the "overrideBackButton" prompt; when true, Back calls the page's exitBoardsMode
	 * instead of leaving the activity.
	 */
	boolean overrideBackButton = false;
	/**
	 * Latches the first "setModified" prompt so " (modified)" is appended to the title only once.
	 */
	boolean modified = false;

	/**
	 * JSON text passed as the third argument of buildPage: "{}" by default, or an object with a
	 * "command" key taken from the launch extras.
	 */
	String controls = "{}";
	
	boolean bundlePresent = false;

	/**
	 * Preference key for the orientation lock. A launch with the forceLandscape extra switches it
	 * to a separate key, so the forced value does not replace the setting stored under the default
	 * key.
	 */
	String orientationLockKey = "orientationLocked";
	/**
	 * Session prefix taken from the first callDDS input. While it is empty, doCleanup does
	 * nothing.
	 */
	String sessionRoot = "";
	
	/**
	 * The most recent "showToast" toast, kept so onDestroy can cancel it.
	 */
	Toast lastToast = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		Intent intent;
		Bundle b;
		
		super.onCreate(savedInstanceState);
		// The worker thread lives on the application object, so only the first activity instance
		// in a process creates and starts it; later instances reuse it.
		actx = (app) getApplicationContext();
		actx.title = actx.titleRoot;

		if (actx.workThread == null) {
			actx.workThread = new Coordinator(actx);
			actx.workThread.start();
		}
		// Font scale is reset before the layout is inflated, so text sizes ignore the system
		// font-size setting.
		adjustFontScale(getResources().getConfiguration());
		// Android requires window features to be requested before setContentView, otherwise that
		// call throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		share = this.getPreferences(MODE_PRIVATE);
		editor = share.edit();
		
		setContentView(R.layout.weblayout);

		header = (TextView) findViewById(R.id.ddfillLine);
		ddToolbar = (LinearLayout) findViewById(R.id.ddToolbar);
		ddContainer = (LinearLayout) findViewById(R.id.ddContainer);
		
		ImageButton imb = (ImageButton) findViewById(R.id.ddmenu_dots);
		imb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPopup(v);	
			}				
		});	

		// Create temp subdirectory for intermediate json file
		File tempDir = new File(getFilesDir() + "/tmp");
		// mkdirs does nothing and returns false if the directory already exists.
		tempDir.mkdirs();
				
		// Read options into memory
		try
		{
			// On first run the asset copy of options.json is placed in the files directory.
			// copyFileFromAssets swallows its own errors, so a failed copy surfaces here as a
			// failed open, and options stays "".
			String optionsFile = getFilesDir() + "/options.json";
			File cur = new File(optionsFile);
			if (!cur.exists()) copyFileFromAssets(this,"options.json");
			BufferedReader exp = new BufferedReader(new InputStreamReader(new FileInputStream(new File(optionsFile))));
			options = exp.readLine();
			exp.close();	
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		wb = (WebView) findViewById(R.id.WebView02);
		// Restores the values written by onSaveInstanceState under the same keys, together with
		// the WebView's own back/forward state.
		if (savedInstanceState != null) {
			actx.urlIndex = savedInstanceState.getInt("urlIndex", actx.urlIndex);
			actx.title = savedInstanceState.getString("bptitle");
			failedUrl = savedInstanceState.getString("failedUrl");
			wb.restoreState(savedInstanceState);

		}

		wb.clearFormData();
		wb.clearHistory();
		wb.setBackgroundColor(Color.WHITE);
		WebSettings webSettings = wb.getSettings();
		webSettings.setSaveFormData(false);
		webSettings.setSavePassword(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setSupportZoom(false);		
		webSettings.setBuiltInZoomControls(true);
		webSettings.setAllowFileAccess(true);
		// Exposes WebAppInterface to page scripts as the global AndroidInterface object.
		wb.addJavascriptInterface(new WebAppInterface(this, wb), "AndroidInterface");

		// These two file-URL access settings exist only from API 16 (Jelly Bean), hence the
		// version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			webSettings.setAllowFileAccessFromFileURLs(true);
			webSettings.setAllowUniversalAccessFromFileURLs(true);
		}

		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		// Must run after the wide-viewport settings; it sets the initial zoom from the screen's
		// short side.
		setMyScale();

		wb.canGoBackOrForward(20);
		wb.setFocusable(false);
		wb.setHapticFeedbackEnabled(true);
		wb.setFocusableInTouchMode(false);
		wb.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		wb.setWebChromeClient(new myChromeClient(getWindow()));

		gestureDetector = new GestureDetector(this);
		// Returning true for both double-tap callbacks makes gestureDetector.onTouchEvent report
		// them as consumed, so the touch listener below keeps double taps from reaching the
		// WebView. Single taps return false and pass through.
		gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

			@Override
			public boolean onDoubleTap(MotionEvent e) {

				return true;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {

				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {

				return false;
			}
		});

		wb.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				return gestureDetector.onTouchEvent(e);
			}
		});

		// Returns false on every path, so every key event continues to the WebView's default
		// handling.
		wb.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					int key = event.getKeyCode();

					if (key >= KeyEvent.KEYCODE_0 && key <= KeyEvent.KEYCODE_Z) {
						int action = event.getAction();
						if (action == KeyEvent.ACTION_DOWN)
							return false;
					}
					return false;
				}
		});

		wb.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Response-time statistics count every finished page. beginTime was taken in
				// onProgressChanged when the load started.
				long endTime = SystemClock.elapsedRealtime();
				actx = (app) getApplicationContext();
				actx.nRequests++;
				actx.totalResponseTime += endTime - beginTime;
				DDummy.this.zoomed = false;
				loadFinished = true;
				super.onPageFinished(view, url);
				// Each argument is JSON-quoted so it reaches buildPage as a JavaScript string
				// literal. For example, a controls value of {} becomes the literal "{}".
				String cc = JSONObject.quote(controls);
				view.loadUrl("javascript:buildPage(" + JSONObject.quote(DDummy.this.jsonFileRoot) + "," + JSONObject.quote(options) + "," + cc + ");");
			}
		
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Records the failure and replaces the page with the bundled error page, which
				// reads errorMessage through the getError prompt.
				DDummy.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				DDummy.this.failedUrl = new String(failingUrl);
				DDummy.this.errorMessage = errorText(errorCode, description);
				wb.loadUrl("file:///android_asset/www/error.html");
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false makes the WebView load every navigated URL itself rather than
				// handing it to another app.
				return false; // continue loading with webview
			}

		});

		boolean loadFile = false;
		// Only a fresh launch reads the intent. A recreated instance keeps the WebView state
		// restored above and only reapplies the orientation.
		if (savedInstanceState == null) {
			try {
				intent = this.getIntent();
				b = intent.getExtras();
				String handDetails = null;
				
				if (b != null) 
				{
					handDetails = b.getString("hand");
					
					// controls is rebuilt whenever extras exist, so it becomes {} when no command
					// extra is present, or for example {"command":"x"} when one is.
					JSONObject ctrls = new JSONObject();
					if (b.containsKey("command"))
					{
						String command = b.getString("command");
						ctrls.put("command",command);
					}
					controls = ctrls.toString();

					// When forceLandscape is present, its value is stored under the temporary key
					// before initialiseOrientation reads that key.
					if (b.containsKey("forceLandscape"))
					{
						orientationLockKey = "temporaryOrientationLocked";
						orientationLocked = b.getBoolean("forceLandscape", false);
						editor.putBoolean(orientationLockKey, orientationLocked);
						editor.commit();
					}
					initialiseOrientation();
					if (handDetails != null) 
					{
						// The name is unique per launch by timestamp. Deleting first guarantees
						// that the PrintWriter starts from an empty file.
						String tmpFileName = "tmp"+System.currentTimeMillis()+".json";
						jsonFile = new File(getFilesDir(),tmpFileName);
						String jsonName = jsonFile.getAbsolutePath();
									
						try {
							jsonFile.delete();
						} 
						catch (Exception e) 
						{
							e.printStackTrace();
						}

						FileOutputStream fos = new FileOutputStream(jsonFile);
						PrintWriter pwi = new PrintWriter(fos);
						pwi.write(handDetails);
						pwi.close();
						// Drops the five-character ".json" suffix; for example, /files/tmp123.json
						// gives /files/tmp123.
						jsonFileRoot = jsonName.substring(0, jsonName.length()-5);
						loadFile = true;
					}
				}
				else
				{
					initialiseOrientation();
				}
				
				// A data URI means a file was opened. The title gets the truefilename extra or the
				// URI path, except when the path lies in the files directory and no true name was
				// given, in which case the title is left unchanged.
				Uri tmpURI = intent.getData();
				if (tmpURI != null) {
					String fn = tmpURI.getPath();
					String tn = intent.getStringExtra("truefilename");
					Log.i("DDummy:",tmpURI.getPath());
					Log.i("DDummy",getFilesDir().getPath());
					if (tn != null) Log.i("DDummy",tn);
					if (fn.contains(getFilesDir().getPath()) & tn == null) {}
					else // app launched from another app via
					{ // content provider, e.g. explorer
						if  (tn != null)
							actx.title = actx.titleRoot + " - " + tn;
						else						
							actx.title = actx.titleRoot + " - " + fn;
	
						header.setText(actx.title);
					}
					// loadFile is set before conversion, so the page is loaded even if
					// doFileConversion fails and only shows its toast.
					loadFile = true;
					doFileConversion(tmpURI);
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			// In this branch savedInstanceState is null, so the base page loads only when a hand
			// extra or a file URI was supplied.
			if (savedInstanceState != null | loadFile)
			{
				loadBasePage();
			}
		}
		else // saveinstanceState not null, but -local- orientationLocked so far == true
		{
			// orientationLockKey has its default value in a recreated instance, so the stored user
			// setting is applied.
			initialiseOrientation();
		}

	}

	void initialiseOrientation()
	{
		// The first call for a key stores true, so the default is landscape-locked.
		if (share.contains(orientationLockKey)) 
		{
			orientationLocked = share.getBoolean(orientationLockKey,true);
		} 
		else 
		{
			orientationLocked = true;
			editor.putBoolean(orientationLockKey, orientationLocked);
			editor.commit();
		}

		if (orientationLocked)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	/**
	 * Converts the opened file into a timestamped JSON file in the files directory and points
	 * jsonFile and jsonFileRoot at it. Extensions .PBN, .DLM and .LIN are matched
	 * case-insensitively; .json only in lower case.
	 */
	void doFileConversion(Uri tmpURI) 
	{
		String fn = tmpURI.getPath();
		boolean jsonFileName = false;
		
		try {
			if (fn.toUpperCase().endsWith(".PBN")) {
				fn = fn.substring(0, fn.length() - 4); // trim
				String dumFile = "tmp"+System.currentTimeMillis()+".json";
				jsonFile = new File(getFilesDir(),dumFile);
				jsonFileRoot = jsonFile.getPath().substring(0, jsonFile.getPath().length() - 5);
				pbnToJson(tmpURI.getPath(),jsonFile);
			} 
			else if (fn.toUpperCase().endsWith(".DLM")) 
			{
				fn = fn.substring(0, fn.length() - 4); // trim
				String dumFile = "tmp"+System.currentTimeMillis()+".json";
				jsonFile = new File(getFilesDir(),dumFile);
				jsonFileRoot = jsonFile.getPath().substring(0, jsonFile.getPath().length() - 5);
				dlmToJson(tmpURI.getPath(),jsonFile);
			} 
			else if (fn.toUpperCase().endsWith(".LIN"))
			{
				fn = fn.substring(0, fn.length()-4);
				String dumFile = "tmp"+System.currentTimeMillis()+".json";
				jsonFile = new File(getFilesDir(),dumFile);
				jsonFileRoot = jsonFile.getPath().substring(0,jsonFile.getPath().length()-5);
				linToJson(tmpURI.getPath(),jsonFile);
			}
			else if (fn.endsWith(".json"))
			{
				// A JSON source is used where it is, without a copy. onDestroy later deletes
				// whatever jsonFile points to.
				jsonFile = new File(fn);
				fn = fn.substring(0,fn.length()-5);
				jsonFileRoot = fn;
				jsonFileName = true;
			}
			DDummy.pbnFilename = fn;
			// After a conversion, the source is removed if it sits in the app's files directory;
			// other locations are left alone.
			if (!jsonFileName)
			{
				fn = tmpURI.getPath();
				if (fn.startsWith(getFilesDir().getPath()))
				{
					File f = new File(fn);
					f.delete();
				}
			}
		} 
		catch (Exception e) 
		{
			// Any conversion exception ends here: the user sees a toast, and jsonFile may still
			// point to a partly written file.
			Toast.makeText(getBaseContext(), "Could Not Interpret File Contents", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request code 1 converts the intent's file and loads the page once access is granted.
		// Code 2 goes straight to the save dialog without checking the grant results.
		switch (requestCode) {
		case 1: {
			Log.i("DDummy", "Received result code from permission request");
			Log.i("DDummy", "" + grantResults.length);
			if (grantResults.length > 0) {
				Log.i("DDummy", "" + grantResults[0]);
			}
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission granted
				Log.i("DDummy", "Permission granted");
				Intent itn = getIntent();
				Uri tmpURI = itn.getData();
				doFileConversion(tmpURI);
				loadBasePage();
			}
			break;
		}
		case 2:
			savePBNFile();
			break;
		}
	}

	void loadBasePage() {
		// The URL is the app root URL plus event.htm, unless lastUrl has been set. The header
		// update is posted so it runs after the current callback on the Handler's thread.
		String url = actx.getRootUrl() + "event.htm";
		if (lastUrl == null)
			wb.loadUrl(url);
		else
			wb.loadUrl(lastUrl);
		setProgressBarVisibility(true);
		setProgressBarIndeterminateVisibility(true);
		hm.post(new Runnable() {
			public void run() {
				header.setText(actx.title);
			}
		});

	}

	void savePBNFile() 
	{		
		try
		{
			// The picker's result comes back to onActivityResult with request code 1, and the
			// actual PBN writing happens there.
			Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			startActivityForResult(intent,1);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() 
	{	
		actx = (app) getApplicationContext();
		// Queues a non-forced quit for the solver session, if there is one, before the temporary
		// JSON file is removed.
		doCleanup(false);

		if (jsonFile != null) jsonFile.delete();

		if (lastToast != null)
		{
			try
			{
				lastToast.cancel();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * Builds the overflow menu from the same resource as the options menu, shows the current lock
	 * state as a check mark and routes clicks to onOptionsItemSelected.
	 */
	public void showPopup(View v) 
	{
	    PopupMenu popup = new PopupMenu(this, v);
	    MenuInflater inflater = popup.getMenuInflater();
	    Menu menu = popup.getMenu();
	    inflater.inflate(R.menu.menus, menu);
	    menu.findItem(R.id.orientationLock).setChecked(orientationLocked);
	    
	    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() 
	    {
            public boolean onMenuItemClick(MenuItem item) {
            	
            	return onOptionsItemSelected(item);
            } 
        });
	    
	    popup.show();	
	}
	
	/**
	 * Linear search by string equality; onActivityResult uses it to write each board number only
	 * once.
	 */
	boolean boardIsDuplicate(Vector<String> boardList,String bn)
	{
		int i;
		for (i=0;i<boardList.size();i++) if (boardList.get(i).equals(bn)) return true;
		return false;
	}
			
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    // The ACTION_CREATE_DOCUMENT intent was sent with the request code 1
	    
	    if (resultCode == RESULT_OK && requestCode == 1) 
	    {
	        if (data != null && data.getData() != null) 
	        {
	        	PrintWriter pw = null;
	        	try
	        	{
		        	Uri uri = data.getData();
		            OutputStream os = getContentResolver().openOutputStream(uri);
		    		
		    		pw = new PrintWriter(os);	    		
		    		PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(),0);

		    		// handData must hold a JSON object with a "boards" array whose items have
		    		// board, Dealer, Vulnerable and Deal, plus optional DoubleDummyTricks and
		    		// OptimumScore. A parse failure ends in the catch, and the user sees "Could
		    		// Not Save File".
		    		JSONObject obj = new JSONObject(handData);
		    		JSONArray boards = obj.getJSONArray("boards");
		    		
		    		nboards = boards.length();

		    		String[] suits = {"NT"," S"," H"," D"," C"};
		    		
		    		pw.write("% PBN 2.1\r\n");
		    		pw.write("% EXPORT\r\n");
		    		pw.write("%Content-type: text/x-pbn; charset=ISO-8859-1\r\n");
		    		pw.write("%Creator: Bridge Solver version "+pInfo.versionName+"\r\n");
		    						
		    		Vector<String> boardList = new Vector<String>();
		    		
		    		for (int l=0;l<nboards;l++)
		    		{
		    			JSONObject board = boards.getJSONObject(l);
		    			String bn = board.getString("board");
		    			// Anything from the first dot is cut off, so "5.Open" and "5.Closed" both
		    			// become board 5, and only the first of them is exported.
		    			int idx = bn.indexOf(".");
		    			if (idx != -1) bn = bn.substring(0,idx);
		    			if (!boardIsDuplicate(boardList,bn))
		    			{
			    			boardList.add(bn);
			    			pw.write("[Event \"\"]\r\n");
			    			pw.write("[Site \"\"]\r\n");
			    			pw.write("[Date \"\"]\r\n");
			    			pw.write("[Board \""+bn+"\"]\r\n");
			    			pw.write("[West \"\"]\r\n");
			    			pw.write("[North \"\"]\r\n");
			    			pw.write("[East \"\"]\r\n");
			    			pw.write("[South \"\"]\r\n"); 				
			    			pw.write("[Dealer \""+board.getString("Dealer")+"\"]\r\n"); 				
			    			pw.write("[Vulnerable \""+board.getString("Vulnerable")+"\"]\r\n");
			    			JSONArray deal = board.getJSONArray("Deal");
			    		
			    			pw.write("[Deal \""+board.getString("Dealer")+":");
			    			// Deal entries are stored in N, E, S, W order; the loop starts at the
			    			// dealer and wraps round. For example, dealer W maps to index 3, so
			    			// the hands are written in the order W N E S.
			    			char fc = board.getString("Dealer").charAt(0);
			    			int startIndex = 0;
			    			
			    			switch (fc)
			    			{
			    				case 'N': startIndex = 0; break;
			    				case 'E': startIndex = 1; break;
			    				case 'S': startIndex = 2; break;
			    				default: startIndex = 3; break;					
			    			}
	
			    			for (int i=0;i<4;i++)
			    			{
			    				pw.write(deal.getString(startIndex));
			    				if (i != 3) pw.write(" ");
			    				if (++startIndex == 4) startIndex = 0;
			    			}
			    			pw.write("\"]\r\n");
				    		pw.write("[Scoring \"\"]\r\n");
				    		pw.write("[Declarer \"\"]\r\n");
				    		pw.write("[Contract \"\"]\r\n");
				    		pw.write("[Result \"\"]\r\n"); 				
	
			    			if (board.has("DoubleDummyTricks"))
			    			{
								// DoubleDummyTricks has 20 characters: five strains (NT, S, H, D,
								// C) for each declarer in the order N, S, E, W, at position i*5+j.
								String dt = board.getString("DoubleDummyTricks");
				    			pw.write("[DoubleDummyTricks \""+dt+"\"]\r\n");		
			    				pw.write("[OptimumResultTable \"Declarer;Denomination\\2R;Result\\2R\"]\r\n");
			    							    				
			    				for (int i=0;i<4;i++)
			    				{
			    					for (int j=0;j<5;j++)
			    					{
			    						pw.write("NSEW".charAt(i)+" "+suits[j]+" ");
			    						
			    						// Each character is a hex trick count written back in
			    						// decimal and padded to two characters. For example, 'a'
			    						// gives "10" and '9' gives " 9", producing lines like "N
			    						// NT  9". A '-' or '*' is written as " 0".
			    						char realCh = dt.charAt(i*5+j);
			    						String hexDig = "";
			    						boolean includeNum = realCh != '-' & realCh != '*';
			    						if (includeNum)
			    						{
			    							hexDig = Integer.toString(Integer.parseInt(String.valueOf(realCh),16));
			    							if (hexDig.length()<2) hexDig = " " + hexDig;
			    						}
			    						else
			    						{
			    							hexDig = " 0";
			    						}
			    							
			    						pw.write(hexDig+"\r\n");
			    					}
			    				}
			    			}
			    			
			    			if (board.has("OptimumScore")) pw.write("[OptimumScore \""+board.getString("OptimumScore")+"\"]\r\n");
			    				
		    				pw.write("\r\n");
		    			}
		    		}
		    		
	        	}
	        	catch (Exception e)
	        	{
	        		e.printStackTrace();
	        		Toast.makeText(getBaseContext(), "Could Not Save File", Toast.LENGTH_LONG).show();
	        	}
	        	finally
	        	{
	        		// Closing the writer also flushes the text to the chosen document. It runs on
	        		// success and on failure.
	        		if (pw != null) pw.close();
	        	}
	        }
	    }
	}
	
	/**
	 * Sets the WebView's initial zoom percent so that 800 page pixels span the short side of the
	 * screen in density-independent pixels. For example, landscape 1920x1080 at density 3 gives a
	 * height of 360 dp and a scale of 100*360/800 = 45.
	 */
	void setMyScale()
	{    	
	    DisplayMetrics myMetrics = new DisplayMetrics();
	    Display display = this.getWindowManager().getDefaultDisplay();
	    display.getMetrics(myMetrics);

	    float density = this.getResources().getDisplayMetrics().density;

	    int orientation = this.getResources().getConfiguration().orientation;

	    int scale = 100;
	    
	    int phoneyHeight = (int)(myMetrics.heightPixels / density);
	    int phoneyWidth = (int)(myMetrics.widthPixels / density);
	    
	    if(orientation == Configuration.ORIENTATION_LANDSCAPE)
	    {
	         scale = 100 * phoneyHeight / 800;
	    }
	    else
	    {
	         scale = 100 * phoneyWidth / 800;
	    }
	    
	    wb.setInitialScale(scale);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfiguration) 
	{
		super.onConfigurationChanged(newConfiguration);
		final Runnable showRunnable = new Runnable() {
			public void run() {
				ddContainer.invalidate();
				ddToolbar.invalidate();
				header.invalidate();
			}
		};
		// The views are redrawn 100 ms after the configuration change rather than at once.
		hm.postDelayed(showRunnable, 100);
	}

	/**
	 * Only acts once callDDS has set sessionRoot. It first drops any queued requests for the
	 * session, then queues a quit command whose third field is "1" when force is true and "0"
	 * otherwise.
	 */
	void doCleanup(boolean force)
	{
		if (!sessionRoot.equals(""))
		{
			String[] send = new String[3];
			send[0] = "quit";
			send[1] = sessionRoot;
			send[2] = "0";
			if (force) send[2] = "1";
			((Coordinator)(actx.workThread)).flushQueue(sessionRoot);
			final DDSRequest ddr = new DDSRequest("",send,hm,wb);
			((Coordinator)(actx.workThread)).queue(ddr);	
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// The Call and Search keys are consumed and do nothing.
		boolean ignoreKey = keyCode == KeyEvent.KEYCODE_CALL;
		ignoreKey = ignoreKey | keyCode == KeyEvent.KEYCODE_SEARCH;

		if (ignoreKey) 
		{
			return true;
		}	
		else if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// The page has asked to handle Back itself, so its exitBoardsMode is called and the
			// key is consumed.
			if (overrideBackButton)
			{
				hm.post(new Runnable() {
					public void run() {
						wb.loadUrl("javascript:exitBoardsMode();");
					}
				});
				return true;
			}
			else
			{
				doCleanup(false);
				return super.onKeyDown(keyCode, event);	
			}
		} 
		else
			return super.onKeyDown(keyCode, event);
	}

	public String getDefaultTitle() {
		actx = (app) getApplicationContext();
		return "";
	}

	/**
	 * Loads event.htm with a blank header (getDefaultTitle returns "") and records the URL in
	 * lastUrl, so later calls to loadBasePage reload it.
	 */
	public void doRequest() {
		app acx = (app) getApplicationContext();
		String url = acx.getRootUrl() + "event.htm";
		lastUrl = url;
		final String title = getDefaultTitle();
		hm.post(new Runnable() {
			public void run() {
				header.setText(title);
			}
		});

		if (lastUrl == null)
			wb.loadUrl(url);
		else
			wb.loadUrl(lastUrl);

		lastUrl = url;
		setProgressBarVisibility(true);
		setProgressBarIndeterminateVisibility(true);

	}

	public void adjustFontScale(Configuration config) 
	{
		Log.i("***Bridge Solver", "fontScale=" + config.fontScale);
		Log.i("*** Bridge Solver", "Normalising Font Scale...");
		// Forcing fontScale to 1 and setting scaledDensity equal to density makes sp units size
		// exactly like dp units, whatever the user's font-size setting.
		config.fontScale = 1.0f;
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		metrics.scaledDensity = config.fontScale * metrics.density;
		getBaseContext().getResources().updateConfiguration(config, metrics);
	}

	protected void onPause() 
	{
		super.onPause();
	}

	protected void onResume() 
	{
		super.onResume();
	}

	protected void onStart() 
	{
		super.onStart();
	}


	protected void onStop() 
	{
		super.onStop();
		// When no solver session is active, a forced quit is queued as soon as the activity is no
		// longer visible.
		if (!activeSession) doCleanup(true);
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		wb.saveState(outState);
		// These keys must match the ones that onCreate reads back from savedInstanceState.
		outState.putInt("urlIndex", actx.urlIndex);
		outState.putString("bptitle", actx.title);
		outState.putString("failedUrl", failedUrl);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	public boolean onCreateOptionsMenu(Menu options) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.menus, options);
		actx = (app) getApplicationContext();
		// The inflated menu is stored on the application object.
		actx.options = options;
	
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem mi) {
		actx = (app) getApplicationContext();
		int id = mi.getItemId();

		switch (id) {
		case R.id.about:
			showAbout(this);
			break;
			
		// Toggles the check mark, persists the new state under "orientationLocked" (not under
		// orientationLockKey) and applies landscape or sensor orientation at once.
		case R.id.orientationLock:
		{
			if (mi.isChecked()) 
			{
				mi.setChecked(false);
				orientationLocked = false;
				editor.putBoolean("orientationLocked",orientationLocked);
				editor.commit();
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			} 
			else 
			{
				mi.setChecked(true);
				orientationLocked = true;
				editor.putBoolean("orientationLocked",orientationLocked);
				editor.commit();
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
		break;
			
		default:
			break;
		}
		// Returns true for every item, including ones this switch does not handle.
		return true;
	}

	/**
	 * Loads the server's update page, passing the installed versionCode as a query parameter, with
	 * the screen forced to portrait.
	 */
	void updateApp(Activity tparent) 
	{
	    app acx = (app)getApplicationContext();

	    try
	    {
	        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	        int versionCode = pInfo.versionCode;
			header.setText("");
			String rootUrl = acx.getRootUrl();
			String url = rootUrl + "release/app2.php?versionCode=" + versionCode;

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			wb.loadUrl(url);
	    }
	    catch (Exception e)
	    {
	    	e.printStackTrace();
	    }
	}

	public void showAbout(final Activity tparent) {
		final app acx = (app) getApplicationContext();
        String versionName = "";

        try
        {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }

		AlertDialog.Builder alert = new AlertDialog.Builder(tparent);
		alert.setInverseBackgroundForced(true);
		alert.setTitle("About Bridge Solver");
		alert.setMessage("The Bridge Solver app is designed and developed by Alex Morgan. It uses the double dummy solver " + 
				"module developed by Sam Carter.\n\nCurrent Version: " + versionName);


		topact = tparent;
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});
		// The dialog is not shown while the activity is finishing, since a dialog cannot be shown
		// on a finishing activity's window.
		if (!this.isFinishing()) alert.show();
	}

	public void getBoardNumber(Activity caller, MenuItem mi) 
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(caller);
		alert.setTitle("Select Board Number");
		actx = (app) getApplicationContext();
		
		final Spinner boardlist = new Spinner(caller);
		// The spinner is sized from the static nboards; on Ok, the selected item's id as the
		// adapter reports it becomes currentBoard and is passed to the page's setupTraveller
		// before enterPlayMode.
		boardlist.setAdapter(new mySpinnerAdapter(caller,nboards));
		boardlist.setSelection(currentBoard);
		alert.setView(boardlist);

		topact = caller;
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						int bdn = (int) boardlist.getSelectedItemId();
						currentBoard = bdn;
						wb.loadUrl("javascript:setupTraveller(" + bdn + ");enterPlayMode();");
					}
		});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
		});
		if (!this.isFinishing()) alert.show();
	}

	public void showStatistics(Activity caller, MenuItem mi) {
		AlertDialog.Builder alert = new AlertDialog.Builder(caller);
		alert.setTitle("Response Time Statistics");

		actx = (app) getApplicationContext();

		if (actx.nRequests != 0) {
			DecimalFormat df = new DecimalFormat("##0.0");
			// Average in seconds is total milliseconds over requests times 1000; for example, 4500
			// ms over 3 requests gives 1.5. The dialog has no message when no page has finished
			// yet.
			String msg = df.format((double) actx.totalResponseTime / (actx.nRequests * 1000));
			alert.setMessage(actx.nRequests + " " + beginTime + " " + msg + " secs");
		}

		EditText et = new EditText(caller);
		alert.setView(et);
		topact = caller;
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
		});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
		});
		if (!this.isFinishing()) alert.show();
	}

	/**
	 * These gesture callbacks all return false, so the gestures they cover are left to the
	 * WebView.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	
	class myChromeClient extends WebChromeClient {
		Window win = null;

		public myChromeClient(Window win) {
			this.win = win;
		}

		public void onProgressChanged(WebView view, int progress) {

			actx = (app) getApplicationContext();
			// A load is taken to start at the first progress report under 50 after the previous
			// load finished; later reports during the same load do not reset beginTime.
			if (loadFinished & progress < 50) {
				loadFinished = false;
				beginTime = SystemClock.elapsedRealtime();
			}
			// The window progress bar runs from 0 to 10000, so WebView's 0–100 progress is
			// multiplied by 100.
			setProgress(progress * 100);
		}

		/**
		 * Returning true tells the WebView the dialog is handled here. The script's confirm() gets
		 * its answer only when the user presses Yes or No.
		 */
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

			AlertDialog.Builder alert = new AlertDialog.Builder(DDummy.this);
			alert.setTitle("");
			alert.setMessage(message);
			alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			});
			alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result.cancel();
				}
			});
			hm.post(new Runnable() {
				public void run() {
					if (!isFinishing()) alert.show();
				}
			});

			return true;
		}

		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			AlertDialog.Builder alert = new AlertDialog.Builder(DDummy.this);
			alert.setTitle("");
			alert.setMessage(message);
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alert.setCancelable(false);
			// The alert is confirmed before it is shown, so the script carries on at once and the
			// dialog only informs the user.
			result.confirm();
			hm.post(new Runnable() {
				public void run() {
					if (!isFinishing()) alert.show();
				}
			});

			return true;
		}
		
		/**
		 * Stores the page's board JSON and opens the save picker; the file is written later in
		 * onActivityResult.
		 */
		void saveToPBN(String data) 
		{
			handData = new String(data);
			savePBNFile();
		}

		void saveOptions(String data)
		{
			File optionsFile = new File(getFilesDir(),"options.json");
			optionsFile.delete();
			
			try
			{
				FileOutputStream fos = new FileOutputStream(optionsFile);
				PrintWriter pwi = new PrintWriter(fos);
				// println writes data plus an extra newline. onCreate reads back only the first
				// line, so data must not itself contain a line break.
				pwi.println(data+"\n");
				pwi.close();
				Toast.makeText(getBaseContext(), "Current Option Settings Saved As Default", Toast.LENGTH_SHORT).show();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * The page sends commands through prompt(): message names the command and defaultValue
		 * carries its argument. Each handled prompt is answered with rval, which is empty except
		 * for getError; getDimensions answers early with "width#height", for example "1080#720".
		 */
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
			String rval = "";
			String value = defaultValue;
			
			if (message.equals("vibrate")) 
			{
				vibrate();
			} 
			else if (message.equals("allowScroll")) 
			{
				if (value.equals("1"))
					allowScroll(1);
				else 
				{
					allowScroll(0);
					wb.scrollTo(0, 0);
				}

			} 
			else if (message.equals("setPortrait")) 
			{
				setPortrait();
			}
			else if (message.equals("setLandscape")) 
			{
				setLandscape();
			}
			else if (message.equals("setTitle")) 
			{
				setTitle(value);
			} 
			else if (message.equals("displayAlert")) 
			{
				// The value is split at the first '|' into title and message, for example
				// "Oops|Try again". Without '|', the whole value becomes the message and the title
				// is empty.
				int idx = value.indexOf('|');
				String ttl = "";
				String msg = "";

				if (idx != -1) {
					ttl = value.substring(0, idx);
					if (idx + 1 < value.length()) {
						msg = value.substring(idx + 1);
					} else
						msg = "";
				}
				else msg = value;

				displayAlert(ttl, msg);
			} 
			else if (message.equals("getError")) 
			{
				rval = new String(errorMessage);
			}
			else 
			if (message.equals("getDimensions")) 
			{
				result.confirm(view.getWidth() + "#" + view.getHeight());
				return true;
			} 
			else if (message.equals("saveBoards")) {
				saveToPBN(value);
			} 
			else if (message.equals("overrideBackButton")) {
				if (value.equals("1")) {
					overrideBackButton = true;
				} else {
					overrideBackButton = false;
				}
			} 
			else if (message.equals("saveOptions")) {
				saveOptions(value);
			} 
			else if (message.equals("setModified")) 
			{
				if (!modified) 
				{
					modified = true;
					// The suffix is added only when the title differs from the root title, so an
					// untitled session is not marked.
					if (!actx.titleRoot.equals(actx.title)) setTitle(actx.title + " (modified)");
				}
			}
			else if (message.equals("zoomOut")) 
			{
				wb.zoomOut();
			}
			else if (message.equals("sendHand")) 
			{
				// Returns the page's hand data to the calling activity in the "handDetails" extra,
				// then closes this screen.
				Intent result_intent = new Intent();
				result_intent.putExtra("handDetails",value);
				setResult(RESULT_OK,result_intent);
				finish();
			}
			else if (message.equals("showToast"))
			{
				lastToast = Toast.makeText(getBaseContext(),value, Toast.LENGTH_LONG);
				lastToast.show();
			}
			else if (message.equals("exit"))
			{
				DDummy.this.finish();
			}
			
			result.confirm(rval);
			return true;
		}

		public void allowScroll(int value) {
			if (value != 0)
				scrollAllowed = true;
			else
				scrollAllowed = false;
		}

		/**
		 * Work here is posted through hm, so it runs on the thread that created the Handler, which
		 * is the thread that ran onCreate.
		 */
		public void vibrate() {
			final Runnable r = new Runnable() {
				public void run() {
					wb.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				}
			};

			hm.post(r);
		}

		public void setPortrait() {
			final Runnable r = new Runnable() {
				public void run() {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			};
			hm.post(r);
		}

		public void setLandscape() 
		{
			final Runnable r = new Runnable() {
				public void run() {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			};
			hm.post(r);
		}
		
		/**
		 * The title is stored on the application object, so it survives onSaveInstanceState. The
		 * posted update also hides the indeterminate progress spinner unless the activity is
		 * finishing.
		 */
		public void setTitle(String title) {
			actx = (app) getApplicationContext();
			if (title != null) {
				actx.title = new String(title);
				final Runnable r = new Runnable() {
					public void run() 
					{
						if (!isFinishing())
						{
							header.setText(actx.title);
							setProgressBarIndeterminateVisibility(false);
						}
					}
				};
				hm.post(r);
			}
		}

		public void displayAlert(String ttl, String msg) 
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(DDummy.this);
			alert.setTitle(ttl);
			alert.setMessage(msg);
			alert.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alert.setCancelable(false);
			hm.post(new Runnable() {
				public void run() {
					if (!isFinishing()) alert.show(); 
				}
			});

		}

		/**
		 * Opens the release package URL under the root URL in whichever app handles ACTION_VIEW,
		 * after switching to portrait.
		 */
		public void download() {
			final Runnable r = new Runnable() {
				public void run() {
					app acx = (app) getApplicationContext();
					String rootUrl = acx.getRootUrl();
					DDummy.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					String url = rootUrl + "release/DDummy.apk";
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					DDummy.this.startActivity(intent);
				}
			};
			hm.post(r);
		}

		public void refresh() {


				final Runnable r = new Runnable() {
					public void run() {
						app acx = (app) getApplicationContext();
						String rootUrl = acx.getRootUrl();
						String url = rootUrl + "event.htm";
						if (!isFinishing()) wb.loadUrl(url);
					}
				};

				hm.post(r);

		}

		public void reportDeviceID(String deviceID) 
		{
		}

		public String getFailedUrl() {
			return (new String(failedUrl));
		}

	}

	public class WebAppInterface {
		Context mContext;
		WebView mWb;

		WebAppInterface(Context c, WebView wb) {
			mWb = wb;
			mContext = c;
		}

		@JavascriptInterface
		public void showAndroidVersion(String msg) {
			Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
		}

		@JavascriptInterface
		public int getAndroidVersion() {
			return Build.VERSION.SDK_INT;
		}

		@JavascriptInterface
		public void callDDS(String identifier, String input) 
		{
			try 
			{
				app acx = (app)getApplicationContext();
				// The input is '#'-separated: field 0 is the command and field 1 names the
				// session. An input without a second field throws here and is only printed.
				String cmdArray[] = input.split("#");

				if (sessionRoot.equals(""))
				{
					// Only the first call sets sessionRoot, using the text before the first
					// underscore of field 1; for example, "abc_3" gives "abc". Without an
					// underscore, the session stays unset.
					int idx = cmdArray[1].indexOf("_");
					if (idx != -1) sessionRoot = cmdArray[1].substring(0,idx);
				}

				// Inputs starting with "makeable" go to multiQueue whole. "quit" ends the session.
				// "calcpar" jumps to the front of the queue, and other commands are appended;
				// "new" also marks the session active.
				if (!input.startsWith("makeable"))
				{
					if (cmdArray[0].equals("quit"))
					{
						doCleanup(false);
						activeSession = false;
					}
					else
					{
						if (cmdArray[0].equals("new")) activeSession = true;
						final DDSRequest ddr = new DDSRequest(new String(identifier),cmdArray,hm,wb);
						
						if (cmdArray[0].equals("calcpar"))
						{
							((Coordinator)(acx.workThread)).queueFirst(ddr);
						}
						else 
						{
							((Coordinator)(acx.workThread)).queue(ddr);
						}
					}
				}
				else
				{
					((Coordinator)(acx.workThread)).multiQueue(identifier,input,hm,wb);
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	
	
	// the text that error.html shows (prompt getError) for a WebView error code; BWeb uses it too
	static String errorText(int errorCode, String description) {
		switch (errorCode) {
		case WebViewClient.ERROR_FILE_NOT_FOUND:
			return "requested page not found";
		case WebViewClient.ERROR_TIMEOUT:
			return "request timed out. Please try again.";
		default:
			return "received error code  " + errorCode + " (" + description + "). Please retry.";
		}
	}

	/**
	 * Returns the next group of non-blank lines. Leading blank lines are skipped, the first blank
	 * line after content ends the group, and an empty vector means end of input.
	 */
	static Vector<String> getPBNSegment(BufferedReader br) throws Exception
	{
		Vector<String> rval = new Vector<String>();
		String nextStr = "";

		while (true)
		{
			nextStr = br.readLine();
			if (nextStr == null) return rval;
			if (nextStr.trim().length() == 0)
			{
				if (rval.size() != 0) return rval;
				rval = new Vector<String>(); continue;
			}
			rval.add(nextStr);
		}
	}

	/**
	 * Returns the first line, or null when the vector is empty. With hang false, the line is also
	 * removed.
	 */
	static String getNextLine(Vector<String> v,boolean hang)
	{
		String rval = null;
		String nextLine = "";
		int pos = 0;

		if (v.size() > 0)
		{
			nextLine = v.get(pos);
			if (!hang) v.remove(pos); 
			rval = nextLine; 
		}
		return rval;
	}

	/**
	 * Scans lines up to the first blank line for one containing match. It drops match.length()
	 * characters from the start of that line and returns the text between the next two double
	 * quotes; for example, [Board "12"] with match "[Board" gives 12. With hang false, every
	 * scanned line is removed, including the match, or all lines when nothing matches.
	 */
	static String getLine(Vector<String> v,String match,boolean hang) throws Exception
	{
		String rval = null;
		String nextLine = "";
		int index = 0;
		int nSkipped = 0;

		while (index < v.size())
		{
			nextLine = v.get(index); nSkipped++;
			if (nextLine.trim().length() == 0) break;
			else if (nextLine.indexOf(match) != -1)
			{
				String line2 = nextLine.substring(match.length());
				String line3 = line2.substring(line2.indexOf('"')+1);
				rval = line3.substring(0,line3.indexOf('"'));
				break;
			}
			index++;
		}

		if (!hang)
			for (int i=0;i<nSkipped;i++) v.remove(0);

		return rval;
	}

	/**
	 * Reads the whole file as UTF-8. Files longer than Integer.MAX_VALUE bytes are rejected before
	 * any buffer is allocated.
	 */
	public static String readFileAsString(String filePath) throws java.io.IOException{
		DataInputStream dis = new DataInputStream(new FileInputStream(filePath));
		try {
			long len = new File(filePath).length();
			if (len > Integer.MAX_VALUE) {
				throw new IOException("File "+ filePath +" too large, was "+ len +" bytes.");
			}
			byte[] bytes = new byte[(int) len];
			dis.readFully(bytes);
			return new String(bytes, "UTF-8");
		} finally {
			dis.close();
		}
	}		


	/**
	 * handRec is a LIN hand such as "SAK3HQD2CT9"; a suit letter selects the row, and rank letters
	 * mark cards in both avail and the shared cardsTaken. The result lists ranks high to low by
	 * suit, separated by dots; this example gives "AK3.Q.2.T9". Ranks before any suit letter count
	 * as spades.
	 */
	String convertHand(int[][] cardsTaken, String handRec)
	{
		int[][] avail = new int[4][13];

		for (int i=0;i<4;i++)
			for (int j=0;j<13;j++)
				avail[i][j] = 0;


		String rval = "";
		String handStr = "";
		int targ = 0;

		for (int i=0;i<handRec.length();i++)
		{
			char suit = handRec.charAt(i);

			boolean compare =  suit == 'S';
			compare = compare | suit == 'H';
			compare = compare | suit == 'D';
			compare = compare | suit == 'C';

			if (compare) // suit character?
			{
				String suitID = "SHDC";
				targ = suitID.indexOf(suit);
				handStr = handStr + "".trim().replace(" ", ".");
				if (suit != 'S')
					handStr = handStr + ".";
				continue;
			}

			String cardRanks = "23456789TJQKA";
			int ival = cardRanks.indexOf(suit);
			avail[targ][ival] = 1;
			cardsTaken[targ][ival] = 1;

		}

		for (int i=0;i<4;i++)
		{
			for (int j=12;j>=0;j--)
			{
				String cardRanks = "23456789TJQKA";
				if (avail[i][j] == 0) continue;
				rval = rval + cardRanks.charAt(j);
			}
			if (i != 3) rval = rval + ".";
		}
		return rval;
	}

	/**
	 * Builds a LIN-style string holding every card not yet marked in cardsTaken, so the three
	 * hands already converted determine the fourth.
	 */
	String inferHand(int[][] cardsTaken)
	{
		String rval = "";
		String suitID = "SHDC", cardRanks = "23456789TJQKA";

		for (int i=0;i<4;i++)
		{
			rval = rval + suitID.charAt(i);
			for (int j=0;j<13;j++)
				if (cardsTaken[i][j] == 0) rval = rval + cardRanks.charAt(j);
		}

		return convertHand(cardsTaken,rval);
	}

	void writeLinHand(PrintWriter pwi, 
		String board,String dealer,String vul, 
		String deal1,String deal2,String deal3,String deal4,
		Vector<String> bids, Vector<String> play, String claimed,
		String[] names) throws Exception
	{	
		pwi.write("{\"board\":\"" + jsonText(board) + "\",");
		pwi.write("\"PlayerNames\":[");
		for (int i=0;i<names.length;i++)
		{
			if (i != 0) pwi.write(",");
			String tstName = names[i].trim();
			if (tstName.startsWith("~~")) tstName = "Robot";
			pwi.write("\"" + jsonText(tstName) + "\"");
		}
		pwi.write("],");
		pwi.write("\"Dealer\":\"" + dealer + "\","); 	
		pwi.write("\"Vulnerable\":\"" + vul  + "\",");	
		pwi.write("\"Deal\":["); 		
		// The LIN hands arrive as S, W, N, E in deal2, deal4, deal1 and deal3. Writing deal1,
		// deal3, deal2, deal4 stores them in the N, E, S, W order the rest of the code expects.
		pwi.write("\"" + deal1 + "\",\""+ deal3 + "\",\"" + deal2 + "\",\"" + deal4 + "\"");
		pwi.write("],");
		pwi.write("\"Bids\":[");
		for (int i=0;i < bids.size();i++) pwi.write("\"" + jsonText(bids.get(i)) + "\"" + (i<bids.size()-1? ",":""));
		pwi.write("],");
		
		pwi.write("\"Played\":[");
		for (int i=0;i < play.size();i++) pwi.write("\"" + jsonText(play.get(i)) + "\"" + (i<play.size()-1? ",":""));
		claimed = jsonText(claimed);
		pwi.write("],");
		pwi.write("\"Claimed\":\"" + claimed + "\","); 
		
		int x;
		
		// write playing contract and declarer if available
		
		int declarer = 0;
		String conStr = "";
		
		boolean isDD = false, isRD = false;
		
		// Scans backwards for the last real bid, ignoring any "|annotation" part. Only the last
		// double or redouble seen on the way counts. For example, 1H P 2H D P P P gives "2Hx".
		for (x=bids.size()-1;x >= 0; x--)
		{
			String[] bidParts = bids.get(x).split("\\|");
			conStr = bidParts[0].toUpperCase();
			
			if (!isDD & !isRD) 
			{
				if (conStr.equals("D")) isDD = true;
				if (conStr.equals("R")) isRD = true;
			}
			
			boolean skip = conStr.equals("P");
			skip = skip | conStr.equals("R");
			skip = skip | conStr.equals("D");
			if (!skip)
			{
				if (isDD) conStr = conStr + "x";
				if (isRD) conStr = conStr + "xx";
				break;
			}
			else continue;
		}

		if (x < 0)
		{
			// no contract bid
			conStr = ""; x = 0;
		}
				
		if (!conStr.equals(""))
		{
			char strain = conStr.toUpperCase().charAt(1);
			
			// declarer is the first on the declaring side to bid the final strain
			declarer = x;
			
			// Steps back two bids at a time through the declaring partnership's calls; the
			// earliest bid in the final strain becomes the declarer offset. For example, 1H P 2H
			// with dealer S gives offset 0, so the declarer is S.
			while (x>=0) 
			{
				String nextbid = bids.get(x).toUpperCase();
				if (nextbid.length() > 1)
				{
					if (strain == nextbid.charAt(1)) declarer = x;
				}
				x = x - 2;
			}
		}
		else
		{
			conStr = "Passed"; declarer = 0; 
		}
		
		String decStr = "" + "NESW".charAt((("NESW".indexOf(dealer) + declarer) % 4));
		
		pwi.write("\"Contract\":\"" + jsonText(conStr) + "\",");
		pwi.write("\"Declarer\":\"" + decStr + "\",");
		
		// Tricks are not known from LIN input, so all 20 slots are marked '*'.
		pwi.write("\"DoubleDummyTricks\":\"********************\"}");
	}

	boolean checkId(Vector<String> lhn, String match)
	{
		int i = 0;		
		while (i < lhn.size()) 
		{
			if (lhn.get(i).equals(match)) return true;
			i++;
		}
		return false;
	}
	
	/**
	 * The file is treated as one long string with line breaks removed, split on '|' into tag/value
	 * pairs. st and qx close the current deal, md starts one, and mb, an, pc, mc, sv and ah fill
	 * in its fields. The output is {"boards":[...]}, with a file-level PlayerNames list added when
	 * names were found.
	 */
	void linToJson(String src,File jf) throws Exception
	{
		String[] seats = {"S","W","N","E"};
		String nbd = "";
		Vector<String> bids = new Vector<String>();
		Vector<String> play = new Vector<String>();
		String[] tableNames = new String[0];
		String[] playerNames = new String[0];
		
		try
		{
			jf.delete();			
			PrintWriter pwi = new PrintWriter(new FileOutputStream(jf));
			
			pwi.write("{\"boards\":[");	
		
			String lstr = readFileAsString(src);
			lstr = lstr.replace("\n","");
			lstr = lstr.replace("\r","");
			String tokens[] = lstr.split("\\|");

			String deal1 = "", deal2 ="",deal3 = "",deal4 = "";
			String dealer = "", vul = "", claimed = "";
			int i = 0,rec = 0;
			
			boolean bor = true,dealIsValid = false;			
			
			// Pairs are taken as tokens 2i and 2i+1; an unpaired last token is ignored.
			for (i=0;i<tokens.length/2;i++)
			{
				String recId = tokens[2*i];
				String endLine = tokens[2*i+1];					
								
				if (recId.equals("st"))
				{
					if (dealIsValid)
					{
						if (rec != 0) pwi.write(",");
						rec++;
						writeLinHand(pwi,nbd,dealer,vul,deal1,deal2,deal3,deal4,bids,play,claimed,playerNames);
						dealIsValid = false; 
						bids = new Vector<String>();
						play = new Vector<String>();
						vul = "";
						dealer = "";
						claimed = "";
					}
					bor = false;
				}
				else if (recId.equals("qx"))
				{
					// The pending deal is written before the new qx value is read, so each deal
					// keeps the board name of its own qx record.
					if (dealIsValid)
					{
						if (rec != 0) pwi.write(",");
						rec++;
						writeLinHand(pwi,nbd,dealer,vul,deal1,deal2,deal3,deal4,bids,play,claimed,playerNames);
						bids = new Vector<String>();
						play = new Vector<String>();
						vul = "";
						dealer = "";
						claimed = "";
						dealIsValid = false; 
					}

					if (endLine.length() == 0) {nbd = endLine; bor = false; continue;}
					
					// The o and c prefixes mark open and closed rooms; for example, "o5" becomes
					// "5.Open". Empty or other values are used as they are.
					if (endLine.charAt(0)=='o')
					{
						nbd = endLine.substring(1) + ".Open";
					}
					else if (endLine.charAt(0)=='c')
					{
						nbd = endLine.substring(1) + ".Closed";
					}
					else {nbd = endLine; bor = false; continue;}
					
					bor = false;
				}
				else if (recId.equals("mb"))
				{
					// record bid
					bids.add(endLine);
					bor = false;
				}
				else if (recId.equals("an"))
				{
					if (bids.size() > 0)
					{
						// Annotations are attached to the preceding bid after a '|', which
						// writeLinHand strips off when it looks for the contract.
						bids.setElementAt(bids.lastElement()+"|"+endLine, bids.size()-1);
					}
				}
				else if (recId.equals("pc"))
				{			
					// record card played
					play.add(endLine);					
					bor = false;
				}
				else if (recId.equals("ah"))
				{
					// board number
					nbd = endLine.split(" ")[1].trim();
					bor = false;
				}
				else if (recId.equals("md"))
				{
					
					// The first digit names the dealer through seats, so 1 is S, 2 W, 3 N and 4 E.
					// A comma straight after the digit means no hands are given, and the record is
					// skipped.
					int p = Integer.valueOf(endLine.substring(0,1));
					if (endLine.substring(1,2).equals(",")) 
					{
						bor = false;
						continue; // fall back
					}
					
					dealIsValid = true;
					dealer = seats[p - 1];
					String[] cth = endLine.substring(1).split(",");
					int[][] ckt = new int[4][13];
					
					for (int j=0;j<4;j++)
						for (int k=0;k<13;k++)
							ckt[j][k] = 0;
					
					// hands are listed S, W, N, E
					deal2 = convertHand(ckt,cth[0]);
					deal4 = convertHand(ckt,cth[1]);
					deal1 = convertHand(ckt,cth[2]);
					// The fourth (East) hand is inferred from the three given ones, unless the
					// record supplies a non-empty fourth hand of its own.
					deal3 = inferHand(ckt);
					if (cth.length > 3)
					{
						if (cth[3].trim().length() != 0)
						{
							deal3 = convertHand(ckt,cth[3]);
						}
					}
					
					bor = false;
				}
				else if (recId.equals("mc"))
				{
					claimed = endLine; 
					bor = false;
				}
				else if (recId.equals("sv"))
				{
					String svCode = endLine.toUpperCase();
					// O or 0 means None, N NS, E EW and B All; any other code leaves vul
					// unchanged.
					if (svCode.equals("O") | svCode.equals("0")) vul = "None";
					else if (svCode.equals("N")) vul = "NS";
					else if (svCode.equals("E")) vul = "EW";
					else if (svCode.equals("B")) vul = "All";
					bor = false;
				}
				else if (recId.equals("pn"))
				{
					// A pn seen before any record that clears bor also becomes the file-level
					// table names; every pn replaces the per-board names.
					tableNames = bor ? endLine.split(",") : tableNames;
					playerNames = endLine.split(",");
				}
				
			}

			if (dealIsValid)
			{
				if (rec != 0) pwi.write(",");
				rec++;
				writeLinHand(pwi,nbd,dealer,vul,deal1,deal2,deal3,deal4,bids,play,claimed,playerNames);	
			}
				
			pwi.write("]");
			if (tableNames.length > 0)
			{
				pwi.write(",\"PlayerNames\":[");
				for (i=0;i<tableNames.length;i++)
				{
					if (i != 0) pwi.write(",");
					String tsn = tableNames[i].trim();
					if (tsn.startsWith("~~")) tsn = "Robot";
					tsn = jsonText(tsn);
					pwi.write("\"" + tsn + "\""); 
				}
				pwi.write("]");
			}
			pwi.write("}");
			
			pwi.flush();
			pwi.close();
		}
		
		 catch (Exception e)
		 {
			 e.printStackTrace();
			 throw e;
		 }	
		
	}
	
	/**
	 * Reads the board range from the "From board=" and "To board=" lines, then converts each
	 * "Board NN data" line until a board number exceeds the upper bound. The dealer and
	 * vulnerability follow the standard 16-board cycle; for example, board 5 gives dealer N and
	 * vulnerability NS.
	 */
	void dlmToJson(String src, File jf) throws Exception
	{
		File srcFile = new File(src);

		BufferedReader brdr = new BufferedReader(new InputStreamReader(new FileInputStream(srcFile)));

		String nbd = "", lineStr = "";
		int rangeFrom = 0;

		// find range statement
	
		jf.delete();
		
		PrintWriter pwi = new PrintWriter(new FileOutputStream(jf));
		try
		{
				
			while (true)
			{
				lineStr = brdr.readLine();
				if (lineStr == null) break;
				if (lineStr.startsWith("From board="))
				{
					nbd = lineStr.substring(11);
					rangeFrom = Integer.valueOf(nbd);
					break;
				}
			}

			int rangeTo = 0;

			while (true)
			{
				lineStr = brdr.readLine();
				if (lineStr == null) break;
				if (lineStr.startsWith("To board="))
				{
					rangeTo = Integer.valueOf(lineStr.substring(9));
					break;
				}
			}
	
			pwi.write("{\"boards\":[");
		
			int a;
			char c;
			int boardNumber;
			String vulnerabilityString[] = {"None","NS","EW","All","NS","EW","All","None","EW","All","None","NS","All","None","NS","EW"};
			int k = 0;

			while (true) 
			{
				lineStr = brdr.readLine();

				if (lineStr == null) break;
				if (!lineStr.startsWith("Board ")) continue;
				lineStr = lineStr.substring(6);

				// The board number is the two characters after "Board ", with one leading zero
				// dropped; the hand data starts three characters later, after the separator.
				String boardStr = lineStr.substring(0, 2);
				lineStr = lineStr.substring(3);

				if (boardStr.charAt(0) == '0') boardStr = boardStr.substring(1,2);
				boardNumber = Integer.valueOf(boardStr);
	
				if (boardNumber > rangeTo) break;
				if (k++ != 0) pwi.write(",");

				pwi.write("{\"board\":\"" + boardNumber  + "\",");
				boardNumber--;
			
				pwi.write("\"Dealer\":\"" + "NESW".charAt(boardNumber % 4) + "\","); 	
				pwi.write("\"Vulnerable\":\"" + vulnerabilityString[boardNumber % vulnerabilityString.length] + "\",");	
	
				String[] deals = new String[4]; 
				int[] suits = new int[52];
				int index;

				for (index=0;index<4;index++) {deals[index] = "";}
				// each character encodes the holders of two consecutive cards
				for (index=0;index<26;index++) {a = lineStr.charAt(index) - 'a';	suits[2*index] = a >> 2; suits[2*index+1] = a & 3;}

				// Cards run in four 13-card suit blocks from ace down to two; a dot is added to
				// every hand at each block boundary, giving four dot-separated suits per hand.
				for (index=0;index<52;index++) {if (index != 0 & index % 13 == 0) for (c=0;c<4;c++) deals[c] = deals[c] + "."; deals[suits[index]] = deals[suits[index]] + "AKQJT98765432".charAt(index % 13); }

				pwi.write("\"Deal\":[");
				for (index=0;index<4;index++)
				{
					pwi.write("\"" + deals[index] + "\"");
					if (index != 3) pwi.write(",");
				}			
			
				pwi.write("],");
				pwi.write("\"DoubleDummyTricks\":\"********************\"}");
			}
		
			pwi.write("]}");
			pwi.flush();
		}
		finally
		{
			pwi.close();
			brdr.close();
		}
	}
	
	/**
	 * Escapes s for use inside a JSON string literal by taking JSONObject.quote's result without
	 * its surrounding quotes; for example, a"b becomes a\"b.
	 */
	private static String jsonText(String s)
	{
		String quoted = JSONObject.quote(s);
		return quoted.substring(1, quoted.length() - 1);
	}

	/**
	 * Removes PBN comments: a ';' starts a comment that runs to the end of the line, and a '{'
	 * starts one that runs to the next '}'. Either counts only at the start of input or after a
	 * newline or space; elsewhere the character is kept.
	 */
	static String stripComments(String input)
	{
		StringBuilder sb = new StringBuilder(input.length());
        char c;
       
        boolean lastWasEOL = true, inEOLComment = false, liftBracket = false, inBracket = false; 
        
        for (int i=0;i<input.length();i++)
        {
        	c = input.charAt(i);
        	
        	if (liftBracket)
        	{
                liftBracket = false;
                if (c == '\n')
                {
                	// A newline follows a removed comment only if the output does not already end
                	// with one, so a comment that fills whole lines leaves no blank line that
                	// getPBNSegment would treat as a board break.
                	if (sb.length() != 0 && sb.charAt(sb.length()-1) != '\n')
                		sb.append('\n');
                	inEOLComment = false; lastWasEOL = true;
                	continue;
                }
                else lastWasEOL = false;
        	}

        	if (inEOLComment)
            {
               	if (c == '\n')
               	{
                	if (sb.length() != 0 && sb.charAt(sb.length()-1) != '\n')
                		sb.append('\n');
               		inEOLComment = false; lastWasEOL = true;
                }
               	
                continue;
            }
            else if (inBracket)
            {
            	if (c == '}') {inBracket = false; liftBracket = true; lastWasEOL = false;} 
            	continue;
            }
            else
            {
            	if (c == ';')
            	{
            		if (lastWasEOL) inEOLComment = true;
            		else sb.append(c);
            	}
            	else if (c == '{')
            	{
            		if (lastWasEOL) inBracket = true;
            		else sb.append(c);
            	}
            	else 
            	{
            		sb.append(c);
            		if (c != ' ' & c != '\n') lastWasEOL = false;
            		else lastWasEOL = true;
            	}
            }
        }
        
        return sb.toString();
	}
	
	/**
	 * Splits the comment-free text into blank-line-separated segments and writes one JSON board
	 * per segment that has Dealer, Vulnerable and a non-empty Deal. Missing board numbers are
	 * counted up from 1, including for segments that are later skipped.
	 */
	static void pbnToJson(String src, File jf) throws Exception
	{
		File srcFile = new File(src);
		jf.delete();

		PrintWriter pwi = new PrintWriter(new FileOutputStream(jf));
		try
		{
			pwi.write("{\"boards\":[");
		
			String lstr = readFileAsString(srcFile.getPath());
			lstr = lstr.replace("\r\n","\n");
			lstr = lstr.replace("\r","\n");
			lstr = stripComments(lstr);
		
			BufferedReader brdr = new BufferedReader(new StringReader(lstr));
						
			int autoBdNo = 1;
			int nboards = 0;
		
			while (true)
			{
				Vector<String> res = getPBNSegment(brdr);
				if (res.size() == 0) break;
				String nbd = getLine(res,"[Board",true); // hang = true
				if (nbd == null)
				{
					nbd = "" + autoBdNo; autoBdNo++;
				}
				String dealer = getLine(res,"[Dealer",true);
				String vul = getLine(res,"[Vulnerable",true);
				// The trailing space stops "[Deal" from matching "[Dealer" lines.
				String deal = getLine(res,"[Deal ",true);

				if (dealer == null | vul == null | deal == null || deal.length() == 0) continue;

				if (nboards++ != 0) pwi.write(",");
				dealer = jsonText(dealer);
				vul = jsonText(vul);
			
				pwi.write("{\"board\":\"" + jsonText(nbd) + "\",");
				if (dealer.length() == 0) dealer = "N";
				pwi.write("\"Dealer\":\"" + dealer + "\",");						

				if (vul.equals("Love") | vul.equals("-") | vul.length()==0) vul = "None";
				pwi.write("\"Vulnerable\":\"" + vul + "\",");	
	
				pwi.write("\"Deal\":["); 			
			
				// load new deal
				int i,index = 0;
				// The character before ':' is the first seat listed, and the hands then go
				// clockwise. For example, "E:a b c d" stores a as E, b as S, c as W and d as N. A
				// "-" hand becomes "...", which is four empty suits.
				char c = deal.charAt(0);
				String deals = deal.substring(deal.indexOf(':')+1).trim();
				
				switch (c) 
				{
					case 'N': index = 0; break;
					case 'W': index = 3; break;
					case 'S': index = 2; break;
					case 'E': index = 1; break;
					default: index = 0; break;
				}

				String[] split1 = deals.split(" ");
				String[] hands = new String[4];

				for (i=0;i<4;i++)
				{
					if (split1[i].trim().equals("-")) split1[i] = "...";
					hands[index] = split1[i];
					if (++index > 3) index = 0;
				}

				for (i=0;i<4;i++)
				{
					pwi.write("\"" + jsonText(hands[i]) + "\"");
					if (i != 3) pwi.write(",");
				}
				pwi.write("],");
				CharBuffer cb = CharBuffer.allocate(20);
				cb.put("********************");

				String osc = getLine(res,"[OptimumScore",true);
				if (osc != null)
				{
					pwi.write("\"OptimumScore\":\"" + jsonText(osc) + "\",");
				}
					
				String[] cardStr;
				String nextStr;
				// With hang false, getLine removes every line up to and including the table
				// header, so the next lines read by getNextLine are the table rows.
				Vector<String> resultTable = getLine(res,"[OptimumResultTable",false) != null ? res : null;

				if (resultTable != null)
				{
					int[] vals = new int[20];
					int[] indices = new int[20];
	
					for (i=0;i<20;i++)
					{
						vals[i] = 0;
						indices[i] = 0;
					}

					for (i=0;i<20;i++)
					{
						nextStr = getNextLine(res,false);

						if (nextStr == null) break;
						cardStr = nextStr.trim().split(" +");
						// A row such as "W C 13" maps to slot 15+4 = 19 and value 13. Seats use
						// offsets N 0, S 5, E 10, W 15, and strains NT, S, H, D, C add 0 to 4.
						if (cardStr[0].trim().toUpperCase().charAt(0) == 'N') indices[i] = 0;
						else if (cardStr[0].trim().toUpperCase().charAt(0) == 'S') indices[i] = 5;
						else if (cardStr[0].trim().toUpperCase().charAt(0) == 'E') indices[i] = 10;
						else if (cardStr[0].trim().toUpperCase().charAt(0) == 'W') indices[i] = 15;
	
						if (cardStr[1].trim().toUpperCase().charAt(0) == 'N') indices[i] += 0;
						else if (cardStr[1].trim().toUpperCase().charAt(0) == 'S') indices[i] += 1;
						else if (cardStr[1].trim().toUpperCase().charAt(0) == 'H') indices[i] += 2;
						else if (cardStr[1].trim().toUpperCase().charAt(0) == 'D') indices[i] += 3;
						else if (cardStr[1].trim().toUpperCase().charAt(0) == 'C') indices[i] += 4;

						try
						{
							vals[i] = Integer.valueOf(cardStr[2].trim());
						}
						catch (Exception e)
						{
							vals[i] = 0;
						}
					}

					// indices now loaded
					// let's determine whether results have swung over 7 or not...
					boolean broke = false;

					// If no value lies between 2 and 6, every value below 7 is written as '-';
					// otherwise all values are kept. Kept values become single hex digits, so 10
					// is written as 'a'.
					for (int k=0;k<20;k++)
					{
						if (vals[k] > 1 & vals[k] < 7) {broke = true; break;}
					}

					for (i=0;i<20;i++)
					{
						if (!broke & vals[i] < 7) vals[i] = -1;
						if (vals[i] < 0)
						{
							cb.put(indices[i],'-');
						}
						else
						{
							String hexVal = Integer.toHexString(vals[i]).trim();
							cb.put(indices[i],hexVal.charAt(0));
						}
					}
				}

				String outStr = new String(cb.array());
				pwi.write("\"DoubleDummyTricks\":\"" + outStr + "\"}");
			}
		
			pwi.write("]}");
			pwi.flush();
			brdr.close();
		}
		finally
		{
			pwi.close();
		}
	}

		
	/**
	 * Writes one two-line record per board: a braced header with name, Dealer and Vulnerable, then
	 * the hands in W N E S order and a colon followed by 20 dashes. The board value must parse as
	 * an integer, otherwise getInt throws.
	 */
	static void jsonToGib(File jsonFile,File gibFile) throws Exception
	{
		
		FileInputStream fis = new FileInputStream(jsonFile);		
		gibFile.delete();
		PrintWriter pwi = new PrintWriter(new FileOutputStream(gibFile));
		
		byte[] buffer = new byte[(int) jsonFile.length()];
		fis.read(buffer);
		
		JSONObject obj = new JSONObject(new String(buffer));

		JSONArray boards = obj.getJSONArray("boards");
		nboards = boards.length();
		
		for (int jq=0;jq<nboards;jq++)
		{
			JSONObject board = boards.getJSONObject(jq);
			
			pwi.write("{name=" + board.getInt("board") + " ");
			pwi.write("Dealer=" + board.getString("Dealer") + " ");
			pwi.write("Vulnerable=" + board.getString("Vulnerable") + "}\n"); 				
			
			JSONArray deal = board.getJSONArray("Deal");
			
			pwi.write(deal.getString(3) + " ");
			pwi.write(deal.getString(0) + " ");
			pwi.write(deal.getString(1) + " ");
			pwi.write(deal.getString(2));
			pwi.write(":--------------------");
			pwi.write("\n");
		}
		
		pwi.flush();
		pwi.close();
		fis.close();
	}
	
	/**
	 * Copies an asset into the files directory under the same name in 1 KB chunks. Errors are
	 * printed, not thrown, so callers learn of a failed copy only when they later open the file.
	 */
	public static void copyFileFromAssets(Context ctx, String fileName) throws Exception
	{	    
		InputStream input = null;
		FileOutputStream output = null;
		
		try
		{
		    input = ctx.getAssets().open(fileName);
		    output = new FileOutputStream(new File(ctx.getFilesDir(), fileName));
		    byte[] buffer = new byte[1024];
		    while (true)
		    {
		        int read = input.read(buffer, 0, buffer.length);
		        if (read == -1) break;
		        output.write(buffer, 0, read);
		    }   
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (input != null)  
			{
			    try 
			    {
			        input.close();
			    }
			    catch (IOException e) {}
			}
			
			if (output != null)  
			{
			    try 
			    {
			        output.close();
			    }
			    catch (IOException e) {}
			}				
		}
	}

}
