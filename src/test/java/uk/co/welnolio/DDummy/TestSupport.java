package uk.co.welnolio.DDummy;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

/** Plays the WebView's part for the tests: a page's prompt goes to the activity's WebChromeClient. */
final class TestSupport
{
    private TestSupport()
    {
    }

    /** Sends prompt(message, value) as the page would and returns the activity's answer. */
    static String prompt(WebView wv, String message, String value)
    {
        final String[] answer = {null};
        JsPromptResult result = new JsPromptResult(r -> answer[0] = ((JsPromptResult) r).getStringResult());
        shadowOf(wv).getWebChromeClient().onJsPrompt(wv, shadowOf(wv).getLastLoadedUrl(), message, value, result);
        // Runs posted work so the answer is set; it stays null if the client never confirms.
        idle();
        return answer[0];
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String lastUrl(WebView wv)
    {
        return shadowOf(wv).getLastLoadedUrl();
    }

    /** Runs the main looper's tasks until the WebView has loaded n javascript: addresses starting with prefix. */
    static List<String> awaitLoads(WebView wv, String prefix, int n) throws InterruptedException
    {
        List<String> got = new ArrayList<>();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        String last = lastUrl(wv);
        // Gives up after 60 seconds and returns what it has, so the list may hold fewer than n;
        // callers should check its size.
        long end = System.currentTimeMillis() + 60000;
        while (got.size() < n && System.currentTimeMillis() < end)
        {
            if (main.isIdle())
            {
                // Sleeping while idle lets background threads post their tasks.
                Thread.sleep(5);
                continue;
            }
            main.runOneTask();
            String url = lastUrl(wv);
            // Each task run can load one address; only a changed address with the prefix counts as
            // a new load.
            if (url != last && url.startsWith(prefix))
                got.add(url);
            last = url;
        }
        return got;
    }

    /** The "sess" object of an answer loaded as javascript:dddload("...","command"); */
    static JSONObject session(String url) throws Exception
    {
        // From javascript:dddload("{\"sess\":{}}","command"); this takes {\"sess\":{}}. Only \" is
        // unescaped after that.
        String json = url.substring("javascript:dddload(\"".length(), url.lastIndexOf("\",\""));
        return new JSONObject(json.replace("\\\"", "\"")).getJSONObject("sess");
    }

    /** Runs the main looper until cond holds, while background work (a download, say) goes on. */
    static void until(BooleanSupplier cond) throws InterruptedException
    {
        // Stops after 20 seconds even if cond is still false, and does not say which.
        for (long end = System.currentTimeMillis() + 20000; !cond.getAsBoolean() && System.currentTimeMillis() < end; )
        {
            idle();
            Thread.sleep(5);
        }
    }

    /** Runs r, which ends in System.exit; a security manager turns the exit into an exception. */
    @SuppressWarnings("removal")
    static boolean exits(Runnable r)
    {
        System.setSecurityManager(new SecurityManager()
        {
            // An empty check lets every other action, including removing this manager, go ahead.
            @Override
            public void checkPermission(java.security.Permission p)
            {
            }

            @Override
            public void checkExit(int status)
            {
                throw new SecurityException("exit");
            }
        });
        try
        {
            r.run();
            return false;
        } catch (SecurityException e)
        {
            // Any SecurityException from r also counts as an exit.
            return true;
        } finally
        {
            System.setSecurityManager(null);
        }
    }
}
