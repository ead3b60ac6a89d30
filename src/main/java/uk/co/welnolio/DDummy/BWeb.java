/*
 * Runs an in-app browser for online bridge results pages and hands any deals it finds to the
 * DDummy activity. The WebView loads pages, and after each load it injects www/script.js. Pages
 * call back into the app through JavaScript prompts, which onJsPrompt treats as a command name
 * plus one string argument. Hand files come in four ways, all ending with the file's path or the
 * deal text being sent to DDummy in an Intent: a download by DownloadPBN, a DownloadManager
 * broadcast, a file picked through the system chooser, or deal text scraped from the page.
 * Bookmarks live both in the bookmarks vector and in bookmarks.txt, and are merged with the
 * bundled asset copy at startup.
 */
package uk.co.welnolio.DDummy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * BWeb: a simple web browser which grabs hand data from online bridge results pages
 * and passes downloaded or locally opened PBN, DLM and LIN files on to DDummy.
 * 
 */
public class BWeb extends Activity 
{	
	EditText editUrl;
	WebView wb=null;
	ImageButton refreshButton;
	ImageButton stopButton;
	ImageButton home;
	ImageButton addBookmark;
	ProgressBar pb;
	app actx=null;
	String lastUrl=null;
	/**
	 * Address of the last page that failed to load; onSaveInstanceState and onCreate carry it
	 * across recreation, and error.html reads it back through the getFailedUrl prompt.
	 */
	String failedUrl="";
	Activity topact=null;
	boolean zoomed=false;
	Handler hm=new Handler();
	/**
	 * Elapsed-realtime milliseconds at the first progress callback of a load; onPageFinished
	 * subtracts it from the finish time to add up response time in the app object.
	 */
	long beginTime=0;
	/**
	 * True from onPageFinished until the next progress callback; the chrome client uses the change
	 * to true-then-false to spot the start of a new load.
	 */
	boolean loadFinished=true;
	SimpleDateFormat sdffileformat=new SimpleDateFormat("dd_MM_yy_HH-mm-ss");
	boolean scrollAllowed=false;
	/**
	 * Text built by DDummy.errorText in onReceivedError, returned to the error page by the
	 * getError prompt.
	 */
	String errorMessage="";
	/**
	 * Each entry is a URL and a title joined by a single newline; saveBookmarks, loadBookmarks,
	 * deleteBookmark and the getBookmarks prompt all depend on that form.
	 */
	Vector<String>bookmarks=new Vector<String>();
	/**
	 * Set by the home button and cleared in onPageFinished once history has been wiped, so the
	 * home page becomes the start of the back stack.
	 */
	boolean clearHistory=false;
	Button play;
	Button help;
	/**
	 * When true, the play button loads frameUrl instead of running the manual grab script; set and
	 * cleared by the embeddedFrame prompt.
	 */
	boolean openFrameButtonState=false;
	String frameUrl="";
	Drawable redd=null;
	Drawable greend=null;
	Drawable yellowd=null;
	Drawable transd=null;
	/**
	 * Default WebView user agent after convertUAString, set on the WebView in onCreate.
	 */
	String realUAString="";
	
	static int currentBoard=0;  //currently selected board for tournament play
	static int nboards=0; //number of boards in current tournament set
	/**
	 * Text of www/script.js, read in onCreate and run on every finished page that is not taken as
	 * a hand file.
	 */
	static String jsString;
	/**
	 * Text of www/manual_grab_script.js, run by the play button and by the grabHand prompt.
	 */
	static String manual_jsString;
	static String pbnFilename="/storage/sdcard0/HANDS131203";
		
	LinearLayout browserToolbar;
	LinearLayout homePageBar;
	
	/**
	 * Raw deal data from a playHand prompt, held while the board choice dialog is open so that the
	 * chosen item can be passed to playHand.
	 */
	String currentPlayRequest="";
	
	String desktopUAString="Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/38.0.2125.111 Safari/537.36";
		

	/**
	 * Fetches one hand file on a background thread, stores it under the files directory with an
	 * extension from the response, and opens it in DDummy. It shows a cancellable progress dialog
	 * while the transfer runs. doInBackground returns 0 on success, -2 when fewer bytes than the
	 * declared length arrived, -3 on any exception and -4 for a file type other than PBN, DLM or
	 * LIN.
	 */
	private class DownloadPBN extends AsyncTask<URL,Integer,Long>
	{		
		ProgressBar prog=null;
		boolean pbn=true;
		String filename="";
		AlertDialog ald=null;
		int total=0;
		/**
		 * Builds and shows the download dialog, which holds a horizontal bar and a Cancel button.
		 * It returns the bar so that onProgressUpdate can move it.
		 */
		ProgressBar showDownloadProgress()
		{
			AlertDialog.Builder alert=new AlertDialog.Builder(BWeb.this);
			alert.setTitle("Download");
			alert.setMessage("");
			prog=new ProgressBar(BWeb.this,null, android.R.attr.progressBarStyleHorizontal);
			// The scale of 10000 matches the percent times 100 that doInBackground publishes.
			prog.setMax(10000);
			alert.setView(prog);
			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			        // cancel(true) interrupts the background thread as well as marking the task
			        // cancelled, so onPostExecute is not called afterwards.
			        DownloadPBN.this.cancel(true);
			        ald.hide();
			    }
			});
			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			    public void onCancel(DialogInterface dialog) {
			    }
			});
			// The dialog is only created while the activity is not finishing, so ald stays null if
			// the activity is finishing.
			if(!isFinishing())
			{
				ald=alert.create();
				ald.show();
				ald.setCanceledOnTouchOutside(false);
				ald.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false);
				ald.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
			}
			return prog;
		}
		
		/**
		 * Returns the text after the last dot, or "" when there is none; for example "hands.pbn"
		 * gives "pbn".
		 */
		String getExt(String filename)
		{
			int dot=filename.lastIndexOf('.');
			if(dot==-1)
				return "";
			else
				return filename.substring(dot+1);
		}
		
		/**
		 * Picks the extension in this order: the filename parameter of Content-Disposition, then
		 * the bbolin content type, then the URL's own ending.
		 */
		String getFileExt(HttpURLConnection conn)
		{
			String ct=conn.getContentType();
			String disposition=conn.getHeaderField("Content-Disposition");
			if(disposition!=null)
			{
				String[] fields=disposition.split(";");
				for(int i=0;i<fields.length;i++)
				{
					String[] sfields=fields[i].split("=");
					if(sfields.length>1)
						if(sfields[0].trim().equals("filename"))
						{
							// Strips spaces and double quotes, so the field value "\"set1.dlm\""
							// becomes set1.dlm and the method returns "dlm".
							sfields[1]=sfields[1].trim().replace("\"","").trim();
							return getExt(sfields[1]);
						}		
				}
			}
			if(ct!=null)
				if(ct.equals("application/bbolin"))
					return "lin";
			
			return getExt(conn.getURL().toExternalForm());	
		}
		
		/**
		 * Downloads params[0] to a timestamped file named for its upper-cased extension. Any
		 * exception gives -3, and the earlier return -4 leaves no file behind.
		 */
		@Override
		protected Long doInBackground(URL... params) {
			try
			{
				URL url=params[0];
			    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			    // A 7-second limit on connecting and on each read, so a stalled server ends the
			    // task with -3 through the catch.
			    urlConnection.setConnectTimeout(7000);
			    urlConnection.setReadTimeout(7000);
				urlConnection.connect();
				String fileext=getFileExt(urlConnection).toUpperCase();
				// The content length is -1 when the server does not send one; progress is then not
				// published and the length check below cannot fail.
				int len=urlConnection.getContentLength();
				byte[] buf=new byte[10000];
				int nread;
				filename="";
				if(fileext.equals("PBN"))
					filename=getFilesDir()+"/tmp"+System.currentTimeMillis()+".PBN";
				else
					if(fileext.equals("DLM"))
					{
						filename=getFilesDir()+"/tmp"+System.currentTimeMillis()+".dlm";
						pbn=false;
					}
					else
						if(fileext.equals("LIN"))
						{
							filename=getFilesDir()+"/tmp"+System.currentTimeMillis()+".lin";
							pbn=false;
						}
						else
							return (long)-4;
				DataInputStream dis=new DataInputStream(urlConnection.getInputStream());
				File of=new File(filename);
				FileOutputStream ofs=new FileOutputStream(of);
				try
				{
					// The copy stops at the first read that returns 0 or -1; the finally block
					// closes both streams even when a write throws.
					while((nread=dis.read(buf))>0)
					{
						ofs.write(buf,0,nread);
						total+=nread;
						// Progress is percent times 100 in integer steps: 2500 of 10000 bytes
						// gives 2500*100/10000=25, then *100=2500 on a bar whose max is 10000.
						if(len>0)
							publishProgress(total*100/len*100);
					}
				}finally
				{
					ofs.close();			
					dis.close();
				}
				// A declared length larger than the bytes received counts as a broken transfer,
				// and DDummy is not started.
				if(total<len)
					return (long)-2;
				
			}catch(Exception e)
			{
				e.printStackTrace();
				return (long) -3;
			}
			return (long)0;			
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			prog=showDownloadProgress();
		}

		@Override
		protected Object clone() throws CloneNotSupportedException {
			return super.clone();
		}

		@Override
		public boolean equals(Object o) {
			return super.equals(o);
		}

		@Override
		protected void finalize() throws Throwable {
			super.finalize();
		}

		@Override
		public int hashCode() {
			return super.hashCode();
		}

		@Override
		public String toString() {
			return super.toString();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			prog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Long status) {
			if(status==0)
			{
				Intent ddintent=new Intent(BWeb.this,DDummy.class);
				ddintent.setData(Uri.parse("file://"+filename));
				startActivityForResult(ddintent,2);
				ald.hide();
			}
			else
			{
				ald.setTitle("Download Failed");
				if(status==-4)
					ald.setTitle("This filetype is not supported");
			}
			
		}
		
	}
	
	
	
	/**
	 * Shows a non-cancelable dialog with one Continue button. Showing is posted to the handler, so
	 * it happens on the main thread after the current callback returns.
	 */
	public void displayAlert(String title, String text)
	{
		AlertDialog.Builder alert=new AlertDialog.Builder(BWeb.this);
		alert.setTitle(title);
		alert.setMessage(text);
		alert.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alert.setCancelable(false);
		hm.post(new Runnable()
		{
			public void run() {
				// Skips showing if the activity is finishing.
				if(!isFinishing())
					alert.show();
			}
		});
	}
	
	/**
	 * Asks before removing the bookmark at the position given as a decimal string by the bookmarks
	 * page. The title shown is the part of the entry after its first newline.
	 */
	void deleteBookmark(String index)
	{
		final String bmIndex=new String(index);
	
		AlertDialog.Builder alert=new AlertDialog.Builder(BWeb.this);
		int ii=new Integer(bmIndex);
		String bmline=bookmarks.get(ii);
		alert.setTitle("Delete bookmark \""+bmline.substring(bmline.indexOf("\n")+1)+"\" ?");
		alert.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try
				{
					int ii=new Integer(bmIndex);
					// ii is an int, so Vector.remove(int) removes by position rather than by
					// value.
					bookmarks.remove(ii);
					saveBookmarks();
					// Reloading the bookmarks page makes it fetch the updated list again through
					// the getBookmarks prompt.
					wb.loadUrl("file:///android_asset/www/bookmarks.html");
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		hm.post(new Runnable()
		{
			public void run() {
				if(!isFinishing())
					alert.show();
			}
		});
	}
	
	
	/**
	 * Asks for a title and stores it with the current URL-bar text as a new entry, then rewrites
	 * bookmarks.txt. On the home page and other file: pages the URL bar is empty, so the stored
	 * URL is "".
	 */
	void addBookmark()
	{
		AlertDialog.Builder alert=new AlertDialog.Builder(BWeb.this);
		alert.setTitle("Add Bookmark");
		alert.setMessage("Title:");
		final EditText tp=new EditText(BWeb.this);
		tp.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		tp.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
		tp.setMaxLines(1);
		alert.setView(tp);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {			
					actx=(app)getApplicationContext();
					String title=tp.getText().toString();
					bookmarks.add(editUrl.getText().toString()+"\n"+title);		
					saveBookmarks();
			}
		});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		if(!isFinishing())
			alert.show();
	}
	
	/**
	 * Rewrites bookmarks.txt from the vector, two lines per entry: URL first, then title. Errors
	 * are printed and the file may be left partly written.
	 */
	void saveBookmarks()
	{
		String filename=getFilesDir()+"/bookmarks.txt";
		File f=new File(filename);
		// Deleting first means an empty vector leaves an empty file rather than the old one.
		f.delete();
		try
		{
			PrintWriter pw=new PrintWriter(new FileOutputStream(f));
			for(int i=0;i<bookmarks.size();i++)
			{
				String curBm=bookmarks.get(i);
				// Every entry made by addBookmark or loadBookmarks holds a newline, so ii is never
				// -1 for them.
				int ii=curBm.indexOf("\n");
				String url=curBm.substring(0,ii);
				String title=curBm.substring(ii+1);
				pw.println(url);
				pw.println(title);
			}
			pw.close();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads URL/title line pairs into v until end of file. A last URL with no title line after it
	 * is dropped. IO errors are thrown to the caller.
	 */
	void loadBookmarks(File f, Vector<String>v)throws Exception
	{
		BufferedReader in=new BufferedReader(new InputStreamReader(new FileInputStream(f)));
		String line="";
		while(line!=null)
		{
			line=in.readLine();
			if(line!=null)
			{
				String title=in.readLine();
				if(title!=null)
					v.add(line+"\n"+title);
			}
		}
		in.close();		
	}
	
	void mergeBookmarks(Vector<String>src, Vector<String>dst)throws Exception
	{
		for(int i=0;i<src.size();i++)
		{
			// The limit -1 keeps a trailing empty title, so "url\n" still splits into two fields.
			String[] fields=src.elementAt(i).split("\n",-1);
			String title=fields[1];
			String url=fields[0];
			for(int j=0;j<dst.size();j++)
			{
				String[] fields2=dst.get(j).split("\n",-1);
				if(title.equals(fields2[1]))
				{
					String mergedString=url.concat("\n").concat(title);
					dst.set(j,mergedString);
					break;
				}
			}
		}
	}
	
	/**
	 * From KitKat on, runs the script with evaluateJavascript; older versions load it as a
	 * javascript: URL, which runs it in the current page.
	 */
	void loadJavascript(WebView view, String script)
	{
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
			view.evaluateJavascript(script,null);
		else
			view.loadUrl("javascript:"+script);
	}
	
	// Strips the short build id following "Nexus 4 Build/" or "Nexus 7 Build/" from the user agent
	String convertUAString(String ua)
	{
		String model="Nexus 4 Build/";
		int ii=ua.indexOf("Nexus 4 Build/");
		if(ii==-1)
		{
			model="Nexus 7 Build/";
			ii=ua.indexOf("Nexus 7 Build/");
		}
		if(ii!=-1)
		{
			String rest=ua.substring(ii+model.length());
			int jj=rest.indexOf(")");
			// Removes the build id only when a ')' follows within 10 characters; for example
			// "Nexus 7 Build/XYZ12) more" has rest "XYZ12) more", jj=5, so "Build/XYZ12" is
			// removed.
			if((jj!=-1)&(jj<10))
				ua=ua.replace("Build/"+rest.substring(0,jj),"");
		}
		return ua;
	}
	
	/**
	 * Sets up the UI, bookmarks, scripts and WebView, then opens the home page unless state is
	 * being restored. The listeners set here share the toolbar buttons, so each one that starts a
	 * load also swaps refresh for stop, and the chrome client and onPageFinished swap them back.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		actx=(app)getApplicationContext();

		// Window features must be requested before setContentView adds content, otherwise Android
		// throws.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.bweb_layout);
		
		Resources res=getResources();
		this.redd=res.getDrawable(R.drawable.red_button);
		this.greend=res.getDrawable(R.drawable.green_button);
		this.yellowd=res.getDrawable(R.drawable.yellow_button);
		this.transd=res.getDrawable(R.drawable.transparent_button);
		
		
		final Window win = getWindow();		
		File tmpdir=new File(getFilesDir()+"/tmp");
		tmpdir.mkdirs();
		
		try
		{
			// Puts the blank deal template in the files directory on every start; the inputHand
			// prompt copies it from there.
			copyFileFromAssets(this,"empty.json");
			
			String bookmarksFileStr=getFilesDir()+"/bookmarks.txt";
			File bookmarksFile=new File(bookmarksFileStr);
			// First run: install the bundled bookmark list and load it as is.
			if(!bookmarksFile.exists())
			{
				copyFileFromAssets(this,"bookmarks.txt");
				loadBookmarks(bookmarksFile,bookmarks);
			}
			else
			{
				// Later runs load the user's list, overwrite the file with the bundled list, load
				// that into newBookmarks, and copy its URLs onto user entries with the same
				// titles.
				loadBookmarks(bookmarksFile,bookmarks);
				copyFileFromAssets(this,"bookmarks.txt");
				Vector<String>newBookmarks=new Vector<String>();
				loadBookmarks(new File(bookmarksFileStr),newBookmarks);
				mergeBookmarks(newBookmarks,bookmarks);
				// The save must come after the bundled copy was written, or the file would be left
				// holding the bundled list instead of the user's.
				saveBookmarks();
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}

	    wb = (WebView) findViewById(R.id.WebView03);
	    homePageBar=(LinearLayout) findViewById(R.id.homePageBar);
	    browserToolbar=(LinearLayout)findViewById(R.id.browserToolbar);
	    // The browser toolbar stays hidden until a page other than the home page finishes loading;
	    // onPageFinished switches the two bars.
	    browserToolbar.setVisibility(View.GONE);
	    
	    home=(ImageButton) this.findViewById(R.id.homeButton);
	    home.setBackgroundDrawable(transd);
	    home.setOnClickListener(new View.OnClickListener()
	    {
	    	public void onClick(View v)
	    	{
	    		// Makes onPageFinished clear history once the home page has loaded.
	    		clearHistory=true;
	    		wb.loadUrl("file:///android_asset/www/homePage.html");
	    	}
	    });
	    
	    play=(Button)this.findViewById(R.id.playButton);
	    play.setBackgroundDrawable(redd);
	    play.setTextColor(Color.WHITE);
	    play.setOnClickListener(new View.OnClickListener()
	    {
	    	public void onClick(View v)
	    	{
	    		// In frame mode the button opens the framed page's address at the top level so
	    		// that the grab scripts can reach it; otherwise it runs the manual grab script on
	    		// the current page.
	    		if(!openFrameButtonState)
	    			loadJavascript(wb, manual_jsString);
	    		else
	    		{
    				refreshButton.setVisibility(ImageButton.GONE);
    				stopButton.setVisibility(ImageButton.VISIBLE);
	    			wb.loadUrl(frameUrl);	    			
	    		}
	    	}
	    });
	    help=(Button)this.findViewById(R.id.helpButton);
	    help.setBackgroundDrawable(greend);
	    help.setVisibility(View.GONE);
	    help.setOnClickListener(new View.OnClickListener()
	    {
	    	public void onClick(View v)
	    	{
	    		displayAlert("Embedded Frame: ","This web page contains an embedded frame showing results hosted at a different website.\n\nTap on the \"Open Frame\" button to re-open this frame in place of the current page. This will enable Bridge Solver to access hand diagrams in results pages on that site");	    		
	    	}
	    });
	    
	    addBookmark=(ImageButton)this.findViewById(R.id.addBookmark);
	    addBookmark.setBackgroundDrawable(transd);
	    addBookmark.setOnClickListener(new View.OnClickListener()
	    {
	    	public void onClick(View b)
	    	{
	    		addBookmark();
	    	}
	    });
	    
	    refreshButton=(ImageButton)this.findViewById(R.id.refresh);
	    refreshButton.setBackgroundDrawable(transd);
	    refreshButton.setOnClickListener(new View.OnClickListener()
	    {
	    	public void onClick(View v)
	    	{
	    		refreshButton.setVisibility(ImageButton.GONE);
	    		stopButton.setVisibility(ImageButton.VISIBLE);
	    		wb.reload();
	    	}
	    });
	    stopButton=(ImageButton)this.findViewById(R.id.stop);
	    stopButton.setBackgroundDrawable(transd);
	    stopButton.setVisibility(ImageButton.GONE);
	    stopButton.setOnClickListener(new View.OnClickListener()
	    {
	    	public void onClick(View v)
	    	{
	    		wb.stopLoading();
	    	}
	    });
	    
	    ImageButton menu_dots;
	    menu_dots=(ImageButton)this.findViewById(R.id.menu_dots);
	    menu_dots.setOnClickListener(new View.OnClickListener()
	    {
	    	public void onClick(View b)
	    	{
	    		showPopup(b);
	    	}
	    });
	    ImageButton menu_dots2;
	    menu_dots2=(ImageButton)this.findViewById(R.id.menu_dots2);
	    menu_dots2.setOnClickListener(new View.OnClickListener()
	    {
	    	public void onClick(View b)
	    	{
	    		showPopup(b);
	    	}
	    });
	    
	    pb=(ProgressBar)findViewById(R.id.progressBar1);
	    pb.setMax(10000);
	    pb.setProgress(0);
	    pb.setVisibility(ProgressBar.GONE);

	    editUrl = (EditText)this.findViewById(R.id.editUrl);
	    editUrl.setSingleLine(true);
	    editUrl.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	    editUrl.setOnEditorActionListener(new EditText.OnEditorActionListener()
	    {
	    	public boolean onEditorAction(TextView v, int actionId, KeyEvent key)
	    	{
	    		EditText et=(EditText)v;
	    		lastUrl=et.getText().toString().trim();
	    		lastUrl=lastUrl.replace("\n","");
	    		et.setText(lastUrl);
	    		if(!(lastUrl.startsWith("http://")| lastUrl.startsWith("https://")))
	    			lastUrl="http://"+lastUrl;
	    		InputMethodManager mgr=(InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
	    		mgr.hideSoftInputFromWindow(et.getWindowToken(),0);
	    		refreshButton.setVisibility(ImageButton.GONE);
	    		stopButton.setVisibility(ImageButton.VISIBLE);
	    		wb.loadUrl(lastUrl);
	    		// Returning false lets the EditText do its default handling of the action as well.
	    		return false;
	    	}
	    	
	    });
	    
	    try
		{
			// Each script is taken from one read of up to 100000 bytes, and the same buffer is
			// reused for the second file. Errors are printed, and a failure leaves the strings as
			// they were.
			InputStream in=getAssets().open("www/script.js");
			byte[] buf=new byte[100000];
			int nread=in.read(buf);
			jsString=new String(buf,0,nread);
			in.close();
			
			in=getAssets().open("www/manual_grab_script.js");
			nread=in.read(buf);
			manual_jsString=new String(buf,0,nread);
			in.close();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	    
	    // Values saved in onSaveInstanceState, read back under the same keys.
	    if(savedInstanceState!=null)
	    {
	    	actx.urlIndex=savedInstanceState.getInt("urlIndex",actx.urlIndex);
	    	actx.title=savedInstanceState.getString("bptitle");
	    	failedUrl=savedInstanceState.getString("failedUrl");
	    	wb.restoreState(savedInstanceState);
	    }
	    
	    wb.clearCache(true);
	    wb.clearFormData();
	    wb.clearHistory();
	    
	    wb.setBackgroundColor(Color.WHITE);

	    WebSettings webSettings = wb.getSettings();
	    webSettings.setSaveFormData(false);
	    webSettings.setSavePassword(false);
	    webSettings.setJavaScriptEnabled(true);
	    webSettings.setLoadsImagesAutomatically(true);
	    webSettings.setSupportZoom(true);
	    webSettings.setBuiltInZoomControls(true);
	    webSettings.setDisplayZoomControls(false);
	    webSettings.setUseWideViewPort(true);
	    webSettings.setLoadWithOverviewMode(true);
	    
	    webSettings.setAllowFileAccess(true);
	    webSettings.setDomStorageEnabled(true);
	    
	    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
	    {
	    	webSettings.setAllowFileAccessFromFileURLs(false);
	    	webSettings.setAllowUniversalAccessFromFileURLs(false);
	    }
	    // The adjusted default user agent is applied to the WebView here.
	    realUAString=convertUAString(webSettings.getUserAgentString());
	    webSettings.setUserAgentString(realUAString);	    
	    wb.canGoBackOrForward(20);
	    wb.setFocusable(true);
	    wb.setHapticFeedbackEnabled(true);
	    wb.setFocusableInTouchMode(true);
	    wb.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	    
	    // Every download the WebView cannot display is passed to DownloadPBN, which refuses types
	    // other than PBN, DLM and LIN with status -4.
	    wb.setDownloadListener(new DownloadListener()
		{
			public void onDownloadStart(String url, String userAgent,String contentDisposition, String mimetype,long contentLength)
			{
				try
				{
					new DownloadPBN().execute(new URL[]{new URL(url)});
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		   	    
	    wb.setWebChromeClient(new myChromeClient(getWindow()));	    
		// Back goes to the previous page when there is one, clearing the cache first; otherwise
		// the key is passed on and reaches onKeyDown.
		wb.setOnKeyListener(new View.OnKeyListener()
		{
			public boolean onKey(View v,int keyCode,KeyEvent event)
			{
				if((event.getKeyCode()==KeyEvent.KEYCODE_BACK)&(event.getAction()==KeyEvent.ACTION_DOWN))
					if(wb.canGoBack())
					{
						wb.clearCache(true);
						refreshButton.setVisibility(ImageButton.GONE);
						stopButton.setVisibility(ImageButton.VISIBLE);
						
						wb.goBack();
						return true;
					}
				return false;
			}
		});
	    
	    wb.setWebViewClient(new WebViewClient()
		{		    
		    public void onLoadResource(WebView view, String url)
		    {
		    	super.onLoadResource(view, url);
		    }
		    
		    // Addresses ending in .PBN, DLM or LIN (any case) are downloaded and opened in DDummy,
		    // and true stops the WebView from navigating. If the URL cannot be parsed the link
		    // loads as a normal page.
		    public boolean shouldOverrideUrlLoading(WebView view, String url)
		    {
		    	if(url.toUpperCase().endsWith(".PBN")|url.toUpperCase().endsWith("DLM")|url.toUpperCase().endsWith("LIN"))
		    	{
		    		try
		    		{
		    			new DownloadPBN().execute(new URL[]{new URL(url)});
		    			return true;
		    		}catch(Exception e)
		    		{
		    			e.printStackTrace();
		    		}
		    	}
		    	refreshButton.setVisibility(ImageButton.GONE);
	    		stopButton.setVisibility(ImageButton.VISIBLE);
		    	return false;
		    }
		    
		    // Records timing, updates the URL bar and toolbars, and then either downloads a hand
		    // file or injects script.js. Those are the only two outcomes, so every other page gets
		    // the scan script once per finished load.
		    public void onPageFinished(WebView view, String url)
		    {
		    	long finalTime=SystemClock.elapsedRealtime();
		    	actx=(app)getApplicationContext();
		    	actx.nRequests++;
		    	// nRequests and totalResponseTime feed the average in showStatistics.
		    	actx.totalResponseTime+=finalTime-beginTime;
		    	zoomed=false;			    	
		    	if(!url.startsWith("file:"))
		    		editUrl.setText(url);
		    	else
		    		editUrl.setText("");
		    	loadFinished=true;
		    	stopButton.setVisibility(ImageButton.GONE);
	    		refreshButton.setVisibility(ImageButton.VISIBLE);
		    	// The home page shows its own bar; every other page shows the browser toolbar and
		    	// progress bar.
		    	if(url.equals("file:///android_asset/www/homePage.html"))
		    	{
		    		browserToolbar.setVisibility(View.GONE);	
		    		homePageBar.setVisibility(View.VISIBLE);
		    		pb.setVisibility(ProgressBar.GONE);
		    	}
		    	else
		    	{
		    		browserToolbar.setVisibility(View.VISIBLE);
		    		homePageBar.setVisibility(View.GONE);
		    		pb.setVisibility(ProgressBar.VISIBLE);
		    	}
		    	
		    	if(clearHistory)
		    	{
		    		wb.clearHistory();
		    		clearHistory=false;
		    	}
		    	
		    	// Covers hand-file addresses that reached the WebView without going through
		    	// shouldOverrideUrlLoading.
		    	if(url.toUpperCase().endsWith(".PBN")|url.toUpperCase().endsWith("DLM")|url.toUpperCase().endsWith("LIN"))
		    	{
		    		try
		    		{
		    			new DownloadPBN().execute(new URL[]{new URL(url)});
		    		}catch(Exception e)
		    		{
		    			e.printStackTrace();
		    		}
		    	}
		    	else	    	
		    	loadJavascript(view,jsString);
		    	super.onPageFinished(view, url);
		    }
		    
		    // Saves the failing address and the error text for error.html, which asks for them
		    // through the getFailedUrl and getError prompts.
		    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		    {
		    	failedUrl=new String(failingUrl);
		    	errorMessage=DDummy.errorText(errorCode,description);
		    	wb.loadUrl("file:///android_asset/www/error.html");
		    }
		});
	    wb.requestFocus(View.FOCUS_DOWN);
	    wb.setOnTouchListener(new View.OnTouchListener()
	    {
	      // Taking focus on touch lets key input reach page fields; returning false leaves the
	      // touch for the WebView to handle as usual.
	      public boolean	onTouch(View v, MotionEvent event)
	      {
	        switch (event.getAction())
	        {
	          case MotionEvent.ACTION_DOWN:
	          case MotionEvent.ACTION_UP:
	            if (!v.hasFocus())	            	
	              v.requestFocus();
	            break;
	        }
	        return false;
	      }
	});
	    
	    
	    // A fresh start with no saved state opens the home page, or lastUrl if one is set, and
	    // puts the app title on the window.
	    if(savedInstanceState==null)
	    {
	    	refreshButton.setVisibility(ImageButton.GONE);
    		stopButton.setVisibility(ImageButton.VISIBLE);
	    	
	    	if(lastUrl==null)
		    	wb.loadUrl("file:///android_asset/www/homePage.html");		    	
	    	else
	    	{
		    	wb.loadUrl(lastUrl);
	    	}
		    setProgressBarVisibility(true);
		    setProgressBarIndeterminateVisibility(true);		    
		    hm.post(new Runnable()
		    {
		    	public void run()
		    	{
		    			win.setTitle(actx.title);
		    	}
		    });
	    }
	}
		
	@Override
	protected void onDestroy()
	{
		actx=(app)getApplicationContext();
		super.onDestroy();
	}
	
	/**
	 * Handles page progress and turns JavaScript alert, confirm and prompt calls into native
	 * dialogs and app commands; onJsPrompt is the command channel used by the injected scripts and
	 * the bundled pages.
	 */
	class myChromeClient extends WebChromeClient
	{
		Window win=null;
		public myChromeClient(Window win)
		{	
			this.win=win;
		}
		/**
		 * Works as a small state machine on loadFinished. The first callback after a finished load
		 * resets the bar and starts the timer. A callback at 100 resets the bar, and any other
		 * value moves it.
		 */
		public void onProgressChanged(WebView view,int progress)
		{
			actx=(app)getApplicationContext();
			if(loadFinished)
			{
				pb.setProgress(0);
				loadFinished=false;
				beginTime=SystemClock.elapsedRealtime();
				refreshButton.setVisibility(ImageButton.VISIBLE);
				stopButton.setVisibility(ImageButton.GONE);
			}
			else if(progress==100)
			{
				pb.setProgress(0);
				refreshButton.setVisibility(ImageButton.VISIBLE);
				stopButton.setVisibility(ImageButton.GONE);
			}
			else
			{
				// The bar's max is 10000, so progress 37 sets 3700.
				pb.setProgress(progress*100);
				refreshButton.setVisibility(ImageButton.GONE);
				stopButton.setVisibility(ImageButton.VISIBLE);
			}
		}
		
		
		/**
		 * Shows a Yes/No dialog and returns true, so the WebView waits for the page's confirm()
		 * until a button settles the result.
		 */
		@Override
		public boolean onJsConfirm(WebView view, String url, String message,final android.webkit.JsResult result) 
		{
		  AlertDialog.Builder alert= new AlertDialog.Builder(BWeb.this);
		
		  alert.setTitle(""); 
		  alert.setMessage(message);
		  alert.setPositiveButton("Yes", new AlertDialog.OnClickListener() 
		  {
		    public void onClick(DialogInterface dialog, int which)
		    {
		        result.confirm();
		    }
		   });     

		  alert.setNegativeButton("No", new AlertDialog.OnClickListener() 
		  {
		      public void onClick(DialogInterface dialog, int which)
		      {
		         result.cancel();
		      }
		  });
			hm.post(new Runnable()
			{
				public void run() {
					if(!isFinishing())
						alert.show();
				}
			});
		  return true;
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) 
		{
		  AlertDialog.Builder alert= new AlertDialog.Builder(BWeb.this);

		  alert.setTitle(""); 
		  alert.setMessage(message);
		  alert.setPositiveButton("OK", new AlertDialog.OnClickListener() 
		  {
		    public void onClick(DialogInterface dialog, int which)
		    {
		    }
		   });  
		  alert.setCancelable(false);
		  // The result is confirmed at once, so the page's script goes on while the dialog is
		  // shown later.
		  result.confirm();
			hm.post(new Runnable()
			{
				public void run() {
					if(!isFinishing())
						alert.show();
				}
			});
		  return true;
		}
		
	    /**
	     * Lists the board choices with "All" first; the picked item, trimmed, is passed to
	     * playHand with the request held in currentPlayRequest.
	     */
	    private void selectBoardsToGrab(final String[] plist)
	    {
	        AlertDialog.Builder builder = new AlertDialog.Builder(BWeb.this);
	        builder.setTitle("Select visible board to capture (or \"All\")");
	        builder.setItems(plist, new DialogInterface.OnClickListener() {

	            @Override
	            public void onClick(DialogInterface dialog, int item) {				            	
	                playHand(currentPlayRequest,plist[item].trim());
	                dialog.dismiss();
	            }
	        });

	        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {

	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	            }
	        });

	        AlertDialog alert = builder.create();
	        alert.show();
	    }
	    
	    // Each board takes 20 '~'-separated fields: 16 suit holdings, then board, dealer, vulnerability and tricks
	    void playHand(String request_string,String boardNum)
	    {
			   // The first character is dropped, then every "--" and space is removed before
			   // splitting on '~'. Each full group of 20 fields is one board, and leftover fields
			   // are ignored: 41 fields give 2 boards.
			   String[] fields=request_string.substring(1).replace("--","").replace(" ","").split("~");
			   String result="{\"boards\":[";
			   for(int i=0;i<(fields.length/20);i++)
			   {
				   // Commas are only written in All mode, where every board is written; in
				   // single-board mode only the matching board adds text.
				   if((i>0)&boardNum.equals("All"))
					   result+=",";	
				   int field20=i*20;
				   String board=new String(fields[field20+16]);
				   if(boardNum.equals("All")||boardNum.equals(board.trim()))											   
				   {
					   String dealer=new String(fields[field20+17]);
					   String vulnerable=new String(fields[field20+18]);
					   String handData=new String(fields[field20+19]);
					   // A '?' in the tricks field is written as '-'.
					   handData=handData.replace("?","-");
					   // Builds four groups of four fields from field groups 0-3, 8-11, 12-15 and
					   // 4-7, in that order.
					   String deal[]={fields[field20+0],fields[field20+1],fields[field20+2],fields[field20+3],fields[field20+8],fields[field20+9],fields[field20+10],fields[field20+11],fields[field20+12],fields[field20+13],fields[field20+14],fields[field20+15],fields[field20+4],fields[field20+5],fields[field20+6],fields[field20+7]};
					   result+="{\"board\":\""+board+"\",\"Dealer\":\""+dealer+"\",\"Vulnerable\":\""+vulnerable+"\",\"Deal\":[";
					   result+="\"";
					   // Each group of four is joined by '.' and "10" becomes "T"; for example
					   // AKQ, J10, 98, 7654 make "AKQ.JT.98.7654", and the closing
					   // quote-comma-quote is written after groups one to three only.
					   for(int j=0;j<16;j++)
					   {
						   result+=deal[j].replace("10", "T");
						   if(((j+1)%4)!=0)
							   result+=".";
						   else if(j!=15)
							   result+="\",\"";
					   }
					   result+="\"],";					  
					   result+="\"DoubleDummyTricks\":\""+handData+"\"}";						   
				   }
			   }
			   // The result has the form {"boards":[{"board","Dealer","Vulnerable","Deal":[4
			   // strings],"DoubleDummyTricks"}]} and goes to DDummy as the "hand" extra.
			   result+="]}";
			   
			   try
			   {
				   Intent ddintent=new Intent(BWeb.this,DDummy.class);				   
				   ddintent.putExtra("hand",result);
				   ddintent.putExtra("useTransientOrientationLockKey",false);
				   startActivity(ddintent);
			   }catch(Exception e)
			   {
				   e.printStackTrace();				   
			   }	    	
	    }

		@Override
		public boolean onJsPrompt(WebView view, String url, String message,String defaultValue, final android.webkit.JsPromptResult result) 
		{
			// message names a command, defaultValue carries its argument, and the string confirmed
			// at the end is what prompt() returns to the page; commands that return nothing
			// confirm "".
			String value="";
			// a page from the web reaches only the calls that script.js and manual_grab_script.js make in it
			if(!url.startsWith("file:///android_asset/")&&!(message.equals("handFound")|message.equals("embeddedFrame")|message.startsWith("playHand")|message.equals("processLIN")|message.equals("displayAlert")))
			{
				result.confirm(value);
				return true;
			}
			// Starts loading the address given as the argument.
			if(message.equals("loadURL"))
			{
				refreshButton.setVisibility(ImageButton.GONE);
				stopButton.setVisibility(ImageButton.VISIBLE);				
				wb.loadUrl(defaultValue);
				result.confirm();
				return true;				
			}
			// "1" means the scan found a hand, which makes the play button green "Play Hand" and
			// ends frame mode. Any other value turns it red unless frame mode is on.
			if(message.equals("handFound"))
			{
				if(defaultValue.equals("1"))
				{
					play.setBackgroundDrawable(greend);
					play.setText("Play Hand");
					play.setTextColor(Color.BLACK);
					help.setVisibility(View.GONE);
					openFrameButtonState=false;
				}
				else
				{
					if(!openFrameButtonState)
					{
						play.setBackgroundDrawable(redd);
						play.setTextColor(Color.WHITE);
					}
				}
			}
			else
				if(message.equals("getBookmarks"))
				{
					// Entries are joined by newlines, so the page gets URL and title lines in
					// turn.
					for(int i=0;i<bookmarks.size();i++)
					{
						if(i>0)
							value+="\n";
						value+=bookmarks.get(i);							
					}
				} 
				else
					if(message.equals("deleteBookmark"))
					{
						deleteBookmark(defaultValue);
					}
				else
					if(message.equals("grabHand"))
					{
						loadJavascript(wb,manual_jsString);
					}
				else
					if(message.equals("openPBN"))
					{	
						try
						{
							// The picked file comes back to onActivityResult with request code 1.
							Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
							intent.addCategory(Intent.CATEGORY_OPENABLE);
							intent.setType("*/*");
							startActivityForResult(Intent.createChooser(intent, "Choose a file"),1);
						}catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				else
					if(message.equals("inputHand"))
					{
						try
						{
							// Opens DDummy on a fresh copy of the blank deal template. The copy is
							// also converted to empty.gib, which sets the static nboards.
							File fil=new File(getFilesDir(),"empty_copy.json");
							copyFile(new File(getFilesDir(),"empty.json").getAbsolutePath(),fil.getAbsolutePath());
							File outfile=new File(getFilesDir(),"empty.gib");
							outfile.delete();
							jsonToGib(fil,outfile);
							Intent intent2main=new Intent(BWeb.this,DDummy.class);
							intent2main.setData(Uri.fromFile(fil));
							startActivity(intent2main);
						}catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				else
					if(message.startsWith("playHand"))
					{
						// "playHand#3#5" splits into playHand, 3 and 5; the first part is replaced
						// with "All" and the list All, 3, 5 is offered. A message with no '#'
						// plays every board.
						String[] msgParts=message.split("#");
						if(msgParts.length>1)
						{
							currentPlayRequest=new String(defaultValue);
							msgParts[0]="All";
							selectBoardsToGrab(msgParts);
							result.confirm();
							return true;
						}
						else
							if(msgParts.length==2)
								playHand(defaultValue,msgParts[1].trim());
							else
								playHand(defaultValue,"All");
					}
				else
					if(message.equals("processLIN"))
					{
						// Saves the LIN text from the page to a timestamped .lin file and opens it
						// in DDummy with request code 2.
						String linfile=getFilesDir()+"/tmp"+System.currentTimeMillis()+".lin";
						try
						{
							File tmphandfile=new File(linfile);
							PrintWriter pw=new PrintWriter(new FileOutputStream(tmphandfile));
							pw.print(defaultValue);
							pw.close();
							Intent intent2main=new Intent(BWeb.this,DDummy.class);
							intent2main.setData(Uri.parse("file://"+linfile));
							startActivityForResult(intent2main,2);
						}catch(Exception e)
						{
							e.printStackTrace();
						}		
					}
				else
					if(message.equals("vibrate"))
					{
						vibrate();
					}
				else
					if(message.equals("allowScroll"))
					{
						// "1" allows scrolling; anything else forbids it and scrolls the page back
						// to the top-left.
						if(defaultValue.equals("1"))
							allowScroll(1);
						else
						{
							allowScroll(0);
							wb.scrollTo(0,0);
						}
					}			
				else
					if(message.equals("setPortrait"))
					{
						setPortrait();
					}
				else
					if(message.equals("setLandscape"))
					{
						setLandscape();
					}
				else
					if(message.equals("setTitle"))
					{
						setTitle(defaultValue);
					}
				else
					if(message.equals("getFailedUrl"))
					{
						value=getFailedUrl();
					}
				else
					if(message.equals("displayAlert"))
					{
						String title="";
						String body=defaultValue;
						// The argument is split at its first '|': "Result|Made 4" gives title
						// "Result" and body "Made 4", "Result|" gives an empty body, and text with
						// no bar is all body under an empty title.
						int ii=defaultValue.indexOf('|');
						if(ii!=-1)
						{
							title=defaultValue.substring(0,ii);
							if((ii+1)<defaultValue.length())
								body=defaultValue.substring(ii+1);
							else
								body="";
						}										
						displayAlert(title,body);
					}
				else
					if(message.equals("getError"))
					{
						value=new String(errorMessage);
					}
				else
					if(message.equals("embeddedFrame"))
					{
						// Any value other than "0" is taken as the framed page's address and
						// switches the play button to a yellow "Open Frame" with help shown; "0"
						// restores the red "Play Hand" and clears the address.
						if(!defaultValue.equals("0"))
						{
							play.setBackgroundDrawable(yellowd);
							play.setText("Open Frame");
							play.setTextColor(Color.BLACK);									
							help.setVisibility(View.VISIBLE);
							frameUrl=defaultValue;
							openFrameButtonState=true;
						}
						else
						{
							play.setText("Play Hand");
							play.setBackgroundDrawable(redd);
							play.setTextColor(Color.WHITE);
							help.setVisibility(View.GONE);
							frameUrl="";
							openFrameButtonState=false;
						}
					}
			result.confirm(value);			
			return true;
		}
		
		public void allowScroll(int scrol)
		{
			if(scrol!=0)
				scrollAllowed=true;
			else			
				scrollAllowed=false;
		}
		
		/**
		 * Posted to the main thread, which the haptic call on the view needs.
		 */
		public void vibrate()
		{
			hm.post(new Runnable()
			{
				public void run()
				{
					wb.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				}
			});
		}
		
		/**
		 * Orientation requests are posted to the handler rather than made inside the prompt
		 * callback.
		 */
		public void setPortrait()
		{
			hm.post(new Runnable()
			{
				public void run()
				{
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			});
		}
		
		public void setLandscape()
		{
			hm.post(new Runnable()
			{
				public void run()
				{
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			});
		}
		
		/**
		 * Stores the title in the app object, so onSaveInstanceState can keep it, then puts it on
		 * the window and hides the indeterminate spinner on the main thread. A null title changes
		 * nothing.
		 */
		public void setTitle(String addedTitle)
		{
			actx=(app)getApplicationContext();
			if(addedTitle!=null)
			{
				actx.title=new String(addedTitle);
				hm.post(new Runnable()
				{
					public void run()
					{
						if(!isFinishing())
						{
							win.setTitle(actx.title);
							setProgressBarIndeterminateVisibility(false);
						}
					}					
				});
			}
		}
		
		public void reportDeviceID(String devId)
		{
		}
		
		/**
		 * Opens the APK address under the app's root URL in whatever app handles ACTION_VIEW,
		 * after switching to portrait.
		 */
		public void download()
		{
			hm.post(new Runnable()
			{
				public void run()
				{
					String ph=actx.getRootUrl();
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					ph=ph+"release/DDummy.apk";
					Intent intent=new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(ph));
					startActivity(intent);
				}
			});
		}
		
		/**
		 * Loads event.htm under the root URL unless the activity is finishing.
		 */
		public void refresh()
		{
			hm.post(new Runnable()
			{
				public void run()
				{
					String ph=actx.getRootUrl()+"event.htm";					
					if(!isFinishing())
						wb.loadUrl(ph);
				}
			});
		}
		
		
		public String getFailedUrl()
		{
			return new String(failedUrl);
		}
	}
	
	/**
	 * Reacts to a DownloadManager broadcast for the download id given at construction only. When
	 * that download succeeded it opens the local file in DDummy with request code 2.
	 */
	class DownloadReceiver extends BroadcastReceiver
	{
		long id=0;
		
		public DownloadReceiver(long id)
		{
			this.id=id;
		}
		
		public void onReceive(Context context, Intent intent) {
			// -1 is the default when the broadcast carries no id; it never matches a real download
			// id.
			long downloadId=intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			if(this.id==downloadId)
			{
				DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
				DownloadManager.Query query=new DownloadManager.Query();
				query.setFilterById(downloadId);
				Cursor c=dm.query(query);
				int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
				// A failed, missing or still-running download starts nothing, but the cursor is
				// closed either way.
				if (c.moveToFirst() && c.getInt(columnIndex) == DownloadManager.STATUS_SUCCESSFUL)
				{
					Intent iintent=new Intent(BWeb.this,DDummy.class);
					iintent.setData(Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))));
					startActivityForResult(iintent,2);
				}
				c.close();
			}
		}
		
	}
		
	/**
	 * Routes popup choices through onOptionsItemSelected, so both overflow buttons and the options
	 * menu share one handler.
	 */
	public void showPopup(View v)
	{
		PopupMenu popup=new PopupMenu(this,v);
		MenuInflater inflate=popup.getMenuInflater();
		inflate.inflate(R.menu.bweb_menu, popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
				{
					public boolean onMenuItemClick(MenuItem item)
					{
						return onOptionsItemSelected(item);
					}
				});
		popup.show();
		
	}	
	
	/**
	 * Handles About and Exit and returns true for every item, including items with no case here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem mi)
	{
		actx=(app)getApplicationContext();
		switch(mi.getItemId())
		{
		case R.id.about:
			showAbout(this);
			break;
		case R.id.exit:
			finish();
			// finish() alone would leave the process running; System.exit ends it.
			System.exit(0);
			break;
		
		}
		return true;
	}
		
	/**
	 * Returns the display name of the content URI, or "" when the query fails, returns no cursor
	 * or has no rows.
	 */
	String getDisplayName(Uri contentUri)
	{
		String res="";
		try
		{
			Cursor cursor = getContentResolver().query(contentUri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);
			if(cursor!=null)
			{
				try
				{
			        if (cursor != null && cursor.moveToFirst())
			        {
			            int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
			            res = cursor.getString(nameIndex);
			        }			        
				} finally
				{
					cursor.close();
				}
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Guesses the type from the contents: the first line starting with "[BOARD " means PBN, and
	 * the first line starting with "FROM BOARD" or "TO BOARD=", or starting with "BOARD " and
	 * holding '=', means DLM. Lines are upper-cased first, so case does not matter.
	 */
	String inferFileExtension(InputStream in)
	{
		String filetype=".LIN";
		try 
		{
			BufferedReader bf=new BufferedReader(new InputStreamReader(in));
		    String line;
		    line=bf.readLine();
		    // Empty input gives a null first line; the exception this raises is caught, so the
		    // default .LIN is returned. The stream is closed on the normal path.
		    do 
		    {       	
		    	line=line.toUpperCase();
		    	// The PBN test runs first, so a line matching both patterns counts as PBN.
		    	if(line.startsWith("[BOARD "))
		    	{
		    		filetype=".PBN";
		    		break;
		    	}
		    	else
		    		if(line.startsWith("FROM BOARD")|line.startsWith("TO BOARD=")|(line.startsWith("BOARD ")&line.contains("=")))
		    		{
		    			filetype=".DLM";		    			
		    			break;
		    		}
		        line=bf.readLine();
		    } 
		    while (line != null);			    
			bf.close();
			in.close();
		} catch(Exception e)
		{
			e.printStackTrace();
		}
		return filetype;
	}
	
	/**
	 * Only request code 1, the file chooser, is handled. Results from DDummy, sent with code 2,
	 * are ignored, as is any result other than RESULT_OK.
	 */
	@Override
	protected void onActivityResult(int reqcode,int rescode,Intent data)
	{
		super.onActivityResult(reqcode, rescode, data);
		actx=(app)getApplicationContext();
		if(rescode==RESULT_OK)
		{
		    if(reqcode==1)
		    {
		    	ContentResolver cr=getContentResolver();
		    	String txtUri=data.getData().toString();
		    	String filetype="";
		    	// An address ending in PBN, DLM or LIN (any case) decides the type; otherwise the
		    	// contents are read once to guess it, and reopened below for the copy.
		    	if(txtUri.toUpperCase().endsWith("PBN"))
		    		filetype=".PBN";
			    else
			    	if(txtUri.toUpperCase().endsWith("DLM"))
			    		filetype=".DLM";
				    else
				    	if(txtUri.toUpperCase().endsWith("LIN"))
				    		filetype=".LIN";
				    	else
				    		try
				    		{
				    			filetype=inferFileExtension(cr.openInputStream(data.getData()));
				    		}catch(Exception e)
				    		{
				    			e.printStackTrace();
				    		}
				
		    	// If the guess could not open the stream, filetype stays "" and the temporary file
		    	// has no extension.
		    	String pbnfile=getFilesDir()+"/tmp"+System.currentTimeMillis()+filetype;
				try
				{
					File tmphandfile=new File(pbnfile);
					PrintWriter pw=new PrintWriter(new FileOutputStream(tmphandfile));
					BufferedReader bf=new BufferedReader(new InputStreamReader(cr.openInputStream(data.getData())));
					try
					{
					    String line;
					    // Copies line by line, so the copy uses the platform line separator
					    // whatever the source used.
					    while ((line=bf.readLine()) != null)
					        pw.println(line);
						pw.flush();
					}finally
					{
						pw.close();
						bf.close();
					}
				}catch(Exception e)
				{
					e.printStackTrace();
				}	
		    	// DDummy is started even when the copy above failed; the original display name
		    	// goes in the truefilename extra.
		    	Intent intent2main=new Intent(BWeb.this,DDummy.class);
		    	intent2main.setData(Uri.parse("file://"+pbnfile));
		    	String displayName=getDisplayName(data.getData());
		    	try
		    	{
		    		// Removes the "primary:" prefix that some storage providers put in front of
		    		// the name.
		    		displayName=displayName.replace("primary:","");
		    	}catch(Exception e)
		    	{
		    		e.printStackTrace();
		    	}
		    	intent2main.putExtra("truefilename",displayName);
		    	startActivityForResult(intent2main,2);
		    }
		    
		}
	}	
	
	/**
	 * Opens the update page under the root URL, passing this build's versionCode as a query
	 * parameter; errors are printed and nothing loads.
	 */
	void updateApp(final Activity caller)
	{
		actx=(app)getApplicationContext();
		try
		{
			int versionCode=getPackageManager().getPackageInfo(getPackageName(),0).versionCode;
			getWindow().setTitle("");
			String rooturl=actx.getRootUrl();
			rooturl=rooturl+"release/app2.php?" +
					"versionCode="+versionCode;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			wb.loadUrl(rooturl);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the About dialog with the package's version name, left empty if the package lookup
	 * fails.
	 */
	public void showAbout(final Activity caller)
	{
		actx=(app)getApplicationContext();
		String versionName="";
		try
		{
			PackageManager pm=getPackageManager();
			versionName=pm.getPackageInfo(getPackageName(), 0).versionName;
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		AlertDialog.Builder alert=new AlertDialog.Builder(caller);
		alert.setInverseBackgroundForced(true);
		alert.setTitle("About Bridge Solver");
		alert.setMessage("The Bridge Solver app is designed and developed by Alex Carter. It uses the double dummy solver module developed by Sam Weller.\n\nCurrent Version: "+versionName);
		topact=caller;				
		alert.setPositiveButton("Ok", new AlertDialog.OnClickListener()
		{
			public void onClick(DialogInterface dialog,int which)
			{
			}
		});
		if(!isFinishing())
			alert.show();
	}
	
	/**
	 * Offers board numbers from a spinner sized by nboards, starting at currentBoard. Ok stores
	 * the choice and calls setupTraveller and enterPlayMode in the page with it.
	 */
	public void getBoardNumber(final Activity caller, MenuItem item)
	{
		AlertDialog.Builder alert=new AlertDialog.Builder(caller);				
		alert.setTitle("Select Board Number");
		actx=(app)getApplicationContext();			
		final Spinner boardlist=new Spinner(caller);
		boardlist.setAdapter(new mySpinnerAdapter(caller,BWeb.nboards));
		boardlist.setSelection(currentBoard);
		alert.setView(boardlist);
		topact=caller;
		alert.setPositiveButton("Ok", new AlertDialog.OnClickListener()
		{
			public void onClick(DialogInterface dialog,int which)
			{
				// The spinner adapter's item id is used as the board index.
				BWeb.currentBoard=(int)boardlist.getSelectedItemId();
				wb.loadUrl("javascript:setupTraveller("+BWeb.currentBoard+");enterPlayMode();");
			}
		});
				
		alert.setNegativeButton("Cancel",new AlertDialog.OnClickListener()
		{
			public void onClick(DialogInterface dialog,int which)
			{
			}
		});
		if(!isFinishing())
			alert.show();
	}

	
	/**
	 * Shows the request count, the last beginTime and the mean response time; the message is left
	 * out when no request has finished.
	 */
	public void showStatistics(final Activity caller, MenuItem item)
	{
		AlertDialog.Builder alert=new AlertDialog.Builder(caller);				
		alert.setTitle("Response Time Statistics");
		actx=(app)getApplicationContext();
		if(actx.nRequests!=0)
		{
			DecimalFormat ddf=new DecimalFormat("##0.0");
			// Milliseconds over requests times 1000 gives seconds: 3 requests taking 4500 ms in
			// total give 4500/3000 = 1.5.
			String average=ddf.format(((double)actx.totalResponseTime)/((double)actx.nRequests*1000));
			alert.setMessage(actx.nRequests+" "+beginTime+" "+average+" secs");
		}
		alert.setView(new EditText(caller));
		topact=caller;
		alert.setPositiveButton("Ok", new AlertDialog.OnClickListener()
		{
			public void onClick(DialogInterface dialog,int which)
			{
			}
		});
				
		alert.setNegativeButton("Cancel",new AlertDialog.OnClickListener()
		{
			public void onClick(DialogInterface dialog,int which)
			{
			}
		});
		if(!isFinishing())
			alert.show();
	}
	
	
    /**
     * Also keeps the inflated menu in the app object.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
    	MenuInflater inflater=getMenuInflater();
        inflater.inflate(R.menu.bweb_menu, menu);
        actx=(app)getApplicationContext();
        actx.options=menu;
        return true;
    }
	
    @Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
    
	/**
	 * Sets the WebView's initial zoom so that 800 dp of page fills the screen width in portrait,
	 * or the screen height in landscape.
	 */
	void setMyScale()
	{
		Display display=getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics=new DisplayMetrics();
		display.getMetrics(metrics);
    	final float scale =getResources().getDisplayMetrics().density;
	    final int orientation = getResources().getConfiguration().orientation;
		int height=(int)(metrics.heightPixels/scale);
		int width=(int)(metrics.widthPixels/scale);
		int myScale;
		// Pixels are first turned into dp; for example a 400 dp wide portrait screen gives
		// 100*400/800 = 50 percent.
		if(orientation==Configuration.ORIENTATION_LANDSCAPE)
			myScale=100*height/800;	
		else			
			myScale=100*width/800;
		wb.setInitialScale(myScale);
	}
	
	

	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event)
	{
		// Back with history goes back, clearing the cache first. Back with no history ends the
		// whole process.
		if((keyCode==KeyEvent.KEYCODE_BACK)&(event.getAction()==KeyEvent.ACTION_DOWN))
			if(wb.canGoBack())
			{
				wb.clearCache(true);
				refreshButton.setVisibility(ImageButton.GONE);
	    		stopButton.setVisibility(ImageButton.VISIBLE);
				
				wb.goBack();
				return true;
			}
			else
				System.exit(0);
		return super.onKeyDown(keyCode,event);		
	}
	
	public String getDefaultTitle()
	{
		actx=(app)getApplicationContext();
		return "";
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
	}
	
	/**
	 * Saves the WebView history with the URL index, title and failed address under the keys
	 * onCreate reads back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outs)
	{
		super.onSaveInstanceState(outs);
		wb.saveState(outs);
		outs.putInt("urlIndex",actx.urlIndex);
		outs.putString("bptitle",actx.title);
		outs.putString("failedUrl",failedUrl);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Skips lines until one holds key, then returns the text from key length plus 2 up to the next
	 * double quote. It returns null at end of input.
	 */
	static String getLine(BufferedReader rff,String key)throws Exception
	{
		String line;
		do
		{
			line=rff.readLine();
			if(line==null)
				return line;
		}
		while(line.indexOf(key)==-1);
		// For a line starting with key name, name="West" gives West; the offset counts from the
		// start of the line, not from where key was found.
		String tmp=line.substring(key.length()+2);
		line=tmp.substring(0,tmp.indexOf('\"'));
		return line;
	}
	
	
	/**
	 * Converts the boards of a JSON file into one text record per board. Each record is a {name=
	 * Dealer= Vulnerable=} header line, then the Deal strings at positions 3, 0, 1 and 2 separated
	 * by spaces, then ':' and twenty dashes. "board" must parse as an int, and the count is left
	 * in the static nboards.
	 */
	static void jsonToGib(File jsonfile,File outfile)throws Exception
	{
		FileInputStream fis=new FileInputStream(jsonfile);
		outfile.delete();
		PrintWriter pw=new PrintWriter(new FileOutputStream(outfile));
		// The whole file is read into one array the size of the file, so the JSON text is only
		// complete if that single read fills it.
		byte[] bb=new byte[(int)jsonfile.length()];
		fis.read(bb);
		JSONObject obj=new JSONObject(new String (bb));
		JSONArray boards=obj.getJSONArray("boards");
		nboards=boards.length();
		for(int i=0;i<nboards;i++)
		{
			JSONObject o=boards.getJSONObject(i);
			pw.write("{name="+o.getInt("board")+" ");
			pw.write("Dealer="+o.getString("Dealer")+" ");
			pw.write("Vulnerable="+o.getString("Vulnerable")+"}\n");
			JSONArray handdata=o.getJSONArray("Deal");
			pw.write(handdata.getString(3)+" ");
			pw.write(handdata.getString(0)+" ");
			pw.write(handdata.getString(1)+" ");
			pw.write(handdata.getString(2));			
			pw.write(":--------------------");
			
			pw.write("\n");
		}	
		pw.flush();
		pw.close();
		fis.close();
	}

	/**
	 * Copies a file byte for byte, deleting the target first. Errors are printed rather than
	 * thrown, and both streams are closed in the finally block.
	 */
	static void copyFile(String inputFile,String outputFile) throws Exception
	{
		FileInputStream fis=null;
		FileOutputStream fos=null;
		
		try
		{
			fis=new FileInputStream(new File(inputFile));
			File ff=new File(outputFile);
			ff.delete();
			fos=new FileOutputStream(ff);
			
			byte[] buffer = new byte[1024];
			int length;


			while ((length = fis.read(buffer, 0, 1024)) != -1) {
				fos.write(buffer, 0, length);
			}
			
		}catch(Exception e)
		{
			e.printStackTrace();
		}finally
		{
			if(fis!=null)
				try{fis.close();}catch(IOException e){};
			if(fos!=null)
				try{fos.close();}catch(IOException e){};
		}
		
		
	}
	
	/**
	 * Copies the named asset into the files directory under the same name, replacing any file
	 * already there. Errors are printed rather than thrown.
	 */
	public static void copyFileFromAssets(Context context,String fileName) throws Exception
	{
		InputStream in=null;
		FileOutputStream out=null;
		try
		{
			in=context.getAssets().open(fileName);
			File ff=new File(context.getFilesDir()+"/"+fileName);
			out=new FileOutputStream(ff);
			
			byte[] buffer = new byte[1024];
			int length;


			while ((length = in.read(buffer, 0, 1024)) != -1) {
				out.write(buffer, 0, length);
			}
			
		}catch(Exception e)
		{
			e.printStackTrace();
		}finally
		{
			if(in!=null)
				try{in.close();}catch(IOException e){};
			if(out!=null)
				try{out.close();}catch(IOException e){};
		}
	}

}
