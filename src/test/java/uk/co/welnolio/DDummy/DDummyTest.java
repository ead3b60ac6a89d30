package uk.co.welnolio.DDummy;

import static org.junit.Assert.assertEquals;
import static uk.co.welnolio.DDummy.TestSupport.lastUrl;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileWriter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DDummyTest
{
    static final String EVENT = "file:///android_asset/www/event.htm";

    static File write(String name, String text) throws Exception
    {
        Context c = RuntimeEnvironment.getApplication();
        File f = new File(c.getFilesDir(), name);
        try (FileWriter w = new FileWriter(f))
        {
            w.write(text);
        }
        return f;
    }

    static DDummy open(Intent intent)
    {
        return Robolectric.buildActivity(DDummy.class, intent).setup().get();
    }

    // job 12, the start
    @Test
    public void opensAJsonFileOnTheSolverPage() throws Exception
    {
        File f = write("boards.json", "{\"boards\":[]}");
        DDummy d = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));
        assertEquals(EVENT, lastUrl(d.wb));
        shadowOf(d.wb).getWebViewClient().onPageFinished(d.wb, EVENT);
        String root = f.getPath().substring(0, f.getPath().length() - 5);
        assertEquals("javascript:buildPage(" + JSONObject.quote(root) + ",\"{}\",\"{}\");", lastUrl(d.wb));
    }
}
