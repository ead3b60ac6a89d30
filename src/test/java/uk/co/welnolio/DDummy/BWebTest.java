package uk.co.welnolio.DDummy;

import static org.junit.Assert.assertEquals;
import static uk.co.welnolio.DDummy.TestSupport.lastUrl;
import static uk.co.welnolio.DDummy.TestSupport.prompt;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BWebTest
{
    static final String HOME = "file:///android_asset/www/homePage.html";

    BWeb start()
    {
        return Robolectric.buildActivity(BWeb.class).setup().get();
    }

    // job 1
    @Test
    public void startsOnTheHomePageWithTheAssetBookmarks()
    {
        BWeb b = start();
        assertEquals(HOME, lastUrl(b.wb));
        assertEquals(View.VISIBLE, b.homePageBar.getVisibility());
        assertEquals(View.GONE, b.llay.getVisibility());
        assertEquals(HOME + "\nHome", prompt(b.wb, "getBookmarks", ""));
    }
}
