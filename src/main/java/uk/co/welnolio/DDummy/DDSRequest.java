/*
 * Holds one queued calculation: its message, its '#'-split parameters, the Handler and WebView for
 * the result, and a preferred slot, which is -1 until assigned.
 */
package uk.co.welnolio.DDummy;

import android.os.Handler;
import android.webkit.WebView;

public class DDSRequest
{
    String message = null;
    String[] p = null;
    Handler hm;
    WebView wv;
    int preferredThread;


    public DDSRequest(String message, String []p, Handler h, WebView w)
    {
        this.message = message;
        this.p = p;
        this.hm = h;
        this.wv = w;
        this.preferredThread = -1;

    }
}
