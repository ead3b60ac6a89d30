package uk.co.welnolio.DDummy;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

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
}
