/*
 * Application object holding state shared across the app: the coordinator thread that requests are
 * queued to, the base URL for the bundled web pages, title strings, and fields for request
 * response times.
 */
package uk.co.welnolio.DDummy;

import android.app.Application;
import android.view.Menu;
import android.view.View;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;

public class app extends Application
{
    boolean configLoaded = false;
    Thread workThread = null;
    String baseUrl = "file:///android_asset/www/";
    int urlIndex = 0;
    Menu options = null;
    String titleRoot = "Bridge Solver";
    String title = "Bridge Solver";
    View awb = null;
    int nRequests = 0;
    long totalResponseTime = 0;
    long maxResponseTime = 0;
    PrintWriter pr = null;
    File logf = null;

    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm:ss:SSS");
    SimpleDateFormat timeStampFormatter = new SimpleDateFormat("ddMMMyy_HH-mm-ss");



    public String getRootUrl ()
    {
        return this.baseUrl;
    }
}
