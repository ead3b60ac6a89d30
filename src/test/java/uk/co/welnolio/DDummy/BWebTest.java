/*
 * Robolectric tests for the BWeb browser activity. Each test builds a fresh activity with start()
 * and drives it through its WebView shadow, its page bridge (prompt) and its buttons. Downloads
 * come from a local HttpServer that serve() creates on first use and stopAfter stops after each
 * test, or from a raw socket when a broken response is needed. Each hand that BWeb accepts ends
 * with a DDummy activity being started. started() reads back the file path or hand text from that
 * intent so the test can check what was written.
 */
package uk.co.welnolio.DDummy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.welnolio.DDummy.TestSupport.exits;
import static uk.co.welnolio.DDummy.TestSupport.idle;
import static uk.co.welnolio.DDummy.TestSupport.lastUrl;
import static uk.co.welnolio.DDummy.TestSupport.prompt;
import static uk.co.welnolio.DDummy.TestSupport.until;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.JsResult;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class BWebTest
{
    /**
     * HOME is the first URL the activity loads and also the URL of the asset bookmark that
     * getBookmarks reports with the title Home.
     */
    static final String HOME = "file:///android_asset/www/homePage.html";
    /**
     * A minimal PBN record: the copy handed to DDummy from a downloaded or opened .pbn must
     * reproduce this text byte for byte.
     */
    static final String PBN = "[Board \"1\"]\n[Dealer \"N\"]\n[Vulnerable \"None\"]\n[Deal \"N:AK... .AK.. ..AK. ...AK\"]\n";

    /**
     * Shared by every serve() call in one test, so each path adds one more context on the same
     * port.
     */
    HttpServer server;

    /**
     * Runs after each test so the next test's serve() binds a fresh port; tests that never served
     * skip the stop.
     */
    @After
    public void stopServer()
    {
        if (server != null)
            server.stop(0);
    }

    BWeb start()
    {
        // setup() takes the activity through create, start and resume, so the home page has been
        // requested before any assertion runs.
        return Robolectric.buildActivity(BWeb.class).setup().get();
    }

    /** Serves path with the given body, and the header if one is named. */
    String serve(String path, String body, String header, String value) throws Exception
    {
        // The first call binds port 0 so the system picks a free port; later calls only add
        // contexts.
        if (server == null)
        {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        // Each exchange answers 200 with the given body. The named header is set before
        // sendResponseHeaders because response headers cannot change after that call.
        server.createContext(path, exchange -> {
            if (header != null)
                exchange.getResponseHeaders().set(header, value);
            // The length sent is the string's char count, which matches the bytes written only for
            // single-byte text such as the ASCII bodies used here.
            exchange.sendResponseHeaders(200, body.length());
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body.getBytes());
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Waits for BWeb to start another activity and fails unless its target is DDummy. Returns the
     * data path when the intent has data, otherwise the hand extra holding the hand text.
     */
    static String started(BWeb b) throws Exception
    {
        // Downloads finish off the main thread, so the intent may not exist yet when the caller
        // reaches this point.
        until(() -> shadowOf(b).peekNextStartedActivity() != null);
        Intent i = shadowOf(b).getNextStartedActivity();
        assertEquals(DDummy.class.getName(), i.getComponent().getClassName());
        return i.getData() == null ? i.getStringExtra("hand") : i.getData().getPath();
    }

    static CharSequence dialogTitle()
    {
        // Reads the newest dialog, so callers polling with until see a later dialog as soon as it
        // replaces an earlier one.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle();
    }

    static void confirm()
    {
        // Presses the positive button, then idles the main looper so work posted by the button's
        // handler runs before the caller checks the result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void startsOnTheHomePageWithTheAssetBookmarks()
    {
        BWeb b = start();
        assertEquals(HOME, lastUrl(b.wb));
        assertEquals(View.VISIBLE, b.homePageBar.getVisibility());
        assertEquals(View.GONE, b.browserToolbar.getVisibility());
        // With no saved bookmarks file, the list holds only the asset home page, as a URL line
        // followed by a title line.
        assertEquals(HOME + "\nHome", prompt(b.wb, "getBookmarks", ""));
        // Pages loaded from file URLs may neither read other files nor reach other origins.
        assertFalse(b.wb.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(b.wb.getSettings().getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void goesToATypedAddressAndRefreshesStopsAndGoesHome()
    {
        BWeb b = start();
        b.editUrl.setText("club.example/results");
        b.editUrl.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://club.example/results", lastUrl(b.wb));
        // Only onPageFinished for a web page swaps the home bar for the browser toolbar, so the
        // finished load is simulated here.
        shadowOf(b.wb).getWebViewClient().onPageFinished(b.wb, "http://club.example/results");
        assertEquals(View.VISIBLE, b.browserToolbar.getVisibility());
        assertEquals(View.GONE, b.homePageBar.getVisibility());
        b.refreshButton.performClick();
        assertEquals(1, shadowOf(b.wb).getReloadInvocations());
        // Refresh shows the stop button while the reload runs.
        assertEquals(View.VISIBLE, b.stopButton.getVisibility());
        b.home.performClick();
        assertEquals(HOME, lastUrl(b.wb));
        shadowOf(b.wb).getWebViewClient().onPageFinished(b.wb, HOME);
        // Finishing a load on HOME clears the history, so back cannot return to the earlier site.
        assertTrue(shadowOf(b.wb).wasClearHistoryCalled());
        assertEquals(View.VISIBLE, b.homePageBar.getVisibility());
    }

    @Test
    public void downloadsAPbnLinkAndOpensItInDDummy() throws Exception
    {
        BWeb b = start();
        String url = serve("/hands.pbn", PBN, null, null);
        // A true result means the WebView does not load the link itself; BWeb downloads it and
        // hands it to DDummy instead.
        assertTrue(shadowOf(b.wb).getWebViewClient().shouldOverrideUrlLoading(b.wb, url));
        String path = started(b);
        // The saved copy carries an upper-case extension, whatever case the link uses.
        assertTrue(path.endsWith(".PBN"));
        assertEquals(PBN, DDummyTest.read(new File(path)));
        // A text/plain download is refused with a dialog instead of being passed on to DDummy.
        shadowOf(b.wb).getDownloadListener().onDownloadStart(serve("/notes.txt", "notes", null, null), "", "", "text/plain", 5);
        until(() -> "This filetype is not supported".equals(String.valueOf(dialogTitle())));
        assertEquals("This filetype is not supported", dialogTitle());
    }

    @Test
    public void aDownloadThatEndsShortFails() throws Exception
    {
        BWeb b = start();
        // A raw socket is used so the reply can announce more bytes than it sends.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            // Try-with-resources closes the connection right after the short body, so the client's
            // stream ends at the PBN text, long before the promised 1000 bytes.
            try (ServerSocket ss = socket; Socket s = ss.accept())
            {
                // Consumes the request before replying; its content is not checked.
                s.getInputStream().read(new byte[4096]);
                s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n" + PBN).getBytes());
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }).start();
        String url = "http://127.0.0.1:" + socket.getLocalPort() + "/short.pbn";
        shadowOf(b.wb).getWebViewClient().shouldOverrideUrlLoading(b.wb, url);
        until(() -> "Download Failed".equals(String.valueOf(dialogTitle())));
        assertEquals("Download Failed", dialogTitle());
        // A failed download must not reach DDummy.
        assertNull(shadowOf(b).getNextStartedActivity());
    }

    @Test
    public void theDownloadsFileTypeComesFromItsHeadersElseItsAddress() throws Exception
    {
        BWeb b = start();
        // Each case gives path, header name, header value and expected extension. The first two
        // are typed only by their headers; the last only by the .lin in its path.
        String[][] cases = {{"/get", "Content-Disposition", "attachment; filename=\"hands.dlm\"", ".dlm"},
                {"/viewer", "Content-Type", "application/bbolin", ".lin"}, {"/deal.lin", null, null, ".lin"}};
        for (String[] c : cases)
        {
            // The listener receives an empty disposition and mime type, so the extension has to
            // come from the response that BWeb fetches itself.
            shadowOf(b.wb).getDownloadListener().onDownloadStart(serve(c[0], "x", c[1], c[2]), "", "", "", 1);
            assertTrue(started(b).endsWith(c[3]));
        }
    }

    @Test
    public void opensAHandFileFromStorage() throws Exception
    {
        BWeb b = start();
        // openPBN starts a chooser wrapping a GET_CONTENT intent; receiveResult below feeds the
        // picked document back.
        prompt(b.wb, "openPBN", "");
        Intent chooser = shadowOf(b).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri doc = Uri.parse("content://documents/document/42");
        // The shadow resolver supplies the document's bytes, and the cursor below supplies its
        // display name.
        shadowOf(b.getContentResolver()).registerInputStreamSupplier(doc, () -> new ByteArrayInputStream(PBN.getBytes()));
        RoboCursor name = new RoboCursor();
        name.setColumnNames(Arrays.asList(MediaStore.MediaColumns.DISPLAY_NAME));
        // The part of the display name before the colon is dropped in the truefilename extra,
        // giving "club hands".
        name.setResults(new Object[][] {{"primary:club hands"}});
        shadowOf(b.getContentResolver()).setCursor(doc, name);
        shadowOf(b).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(doc));
        Intent dd = shadowOf(b).getNextStartedActivity();
        assertTrue(dd.getData().getPath().endsWith(".PBN"));
        assertEquals(PBN, DDummyTest.read(new File(dd.getData().getPath())));
        assertEquals("club hands", dd.getStringExtra("truefilename"));
    }

    @Test
    public void entersANewHand() throws Exception
    {
        BWeb b = start();
        prompt(b.wb, "inputHand", "");
        // inputHand writes a blank GIB hand for board 1, dealer N, no vulnerability, and opens
        // DDummy on the JSON path named after it.
        assertEquals(new File(b.getFilesDir(), "empty_copy.json").getPath(), started(b));
        assertEquals("{name=1 Dealer=N Vulnerable=None}\n... ... ... ...:--------------------\n",
                DDummyTest.read(new File(b.getFilesDir(), "empty.gib")));
    }

    @Test
    public void playsAHandFromAResultsPage() throws Exception
    {
        BWeb b = start();
        b.wb.loadUrl("http://club.example/results");
        // handFound with 1 marks the page as holding a hand diagram, which turns the play button
        // green with black text.
        prompt(b.wb, "handFound", "1");
        assertEquals("Play Hand", b.play.getText().toString());
        assertSame(b.greend, b.play.getBackground());
        assertEquals(Color.BLACK, b.play.getCurrentTextColor());
        b.play.performClick();
        // Clicking play runs the manual script in the page instead of starting DDummy; the page
        // answers through playHand.
        assertEquals(BWeb.manual_jsString, shadowOf(b.wb).getLastEvaluatedJavascript());
        // Fields split on '~' are sixteen suit holdings, then board, dealer, vulnerability and
        // twenty trick characters.
        String board1 = "~AK10~Q~-~2~J~K~Q~A~Q~J~K~--~3~4~5~6~1~N~None~????????????????????";
        String board2 = "~A K 10 9~Q~J~2~J~K~Q~A~Q~J~K~3~3~4~5~6~2~E~NS~????????????????????";
        // The command carries board numbers 1 and 2 after '#', and the text carries both boards
        // back to back.
        prompt(b.wb, "playHand#1#2", board1 + board2);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // The chooser lists All before the single boards, so item 2 is board 2.
        assertEquals(Arrays.asList("All", "1", "2"), Arrays.asList(shadowOf(chooser).getItems()));
        shadowOf(chooser).clickOnItem(2);
        String hand = started(b);
        assertTrue(hand.startsWith("{\"boards\":[{\"board\":\"2\","));
        JSONArray boards = new JSONObject(hand).getJSONArray("boards");
        assertEquals(1, boards.length());
        JSONObject board = boards.getJSONObject(0);
        assertEquals("2", board.getString("board"));
        assertEquals("NS", board.getString("Vulnerable"));
        // Board 2 traced: fields one to four ("A K 10 9", Q, J, 2) become N's "AKT9.Q.J.2", with
        // spaces dropped and 10 written as T. Fields five to eight go to W, nine to twelve to E,
        // and thirteen to sixteen to S, all in an array ordered N, E, S, W.
        assertEquals("[\"AKT9.Q.J.2\",\"Q.J.K.3\",\"3.4.5.6\",\"J.K.Q.A\"]", board.getJSONArray("Deal").toString());
        // Each '?' in the page's trick field becomes '-'.
        assertEquals("--------------------", board.getString("DoubleDummyTricks"));
    }

    @Test
    public void opensALinRecordFromAPage() throws Exception
    {
        BWeb b = start();
        b.wb.loadUrl("http://club.example/viewer?lin=pn");
        // processLIN writes the page's text unchanged to a .lin file, which DDummy opens.
        prompt(b.wb, "processLIN", "pn|Ann,Bob|md|3SAK|");
        String path = started(b);
        assertTrue(path.endsWith(".lin"));
        assertEquals("pn|Ann,Bob|md|3SAK|", DDummyTest.read(new File(path)));
    }

    @Test
    public void addsListsDeletesAndOpensBookmarks() throws Exception
    {
        // The saved Home entry has an outdated URL, and the first entry has an empty title.
        DDummyTest.write("bookmarks.txt", "http://blank.example/\n\nhttp://old.example/\nHome\nhttp://club.example/\nClub\n");
        BWeb b = start();
        // Loading merges the saved list with the asset list: the Home entry takes the asset URL,
        // and the entry with the blank title is kept.
        assertEquals("http://blank.example/\n\n" + HOME + "\nHome\nhttp://club.example/\nClub", prompt(b.wb, "getBookmarks", ""));
        b.editUrl.setText("http://results.example/");
        b.addBookmark.performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Results");
        confirm();
        // A new bookmark is appended after the existing entries, ending with a newline.
        assertTrue(DDummyTest.read(new File(b.getFilesDir(), "bookmarks.txt")).endsWith("http://results.example/\nResults\n"));
        // Indexes count from zero, so 2 is the third entry, Club.
        prompt(b.wb, "deleteBookmark", "2");
        assertEquals("Delete bookmark \"Club\" ?", dialogTitle());
        confirm();
        // After the delete, the bookmarks page is reloaded to show the new list.
        assertEquals("file:///android_asset/www/bookmarks.html", lastUrl(b.wb));
        assertEquals("http://blank.example/\n\n" + HOME + "\nHome\nhttp://results.example/\nResults", prompt(b.wb, "getBookmarks", ""));
        prompt(b.wb, "loadURL", "http://results.example/");
        assertEquals("http://results.example/", lastUrl(b.wb));
        // a page from the web neither reads the bookmarks nor moves the browser
        assertEquals("", prompt(b.wb, "getBookmarks", ""));
        prompt(b.wb, "loadURL", "http://elsewhere.example/");
        assertEquals("http://results.example/", lastUrl(b.wb));
    }

    @Test
    public void opensAnEmbeddedFrame()
    {
        BWeb b = start();
        prompt(b.wb, "embeddedFrame", "http://results.example/frame.html");
        assertEquals("Open Frame", b.play.getText().toString());
        assertSame(b.yellowd, b.play.getBackground());
        assertEquals(View.VISIBLE, b.help.getVisibility());
        b.help.performClick();
        idle();
        assertEquals("Embedded Frame: ", dialogTitle());
        b.play.performClick();
        // In frame mode, play loads the frame's URL into the main view.
        assertEquals("http://results.example/frame.html", lastUrl(b.wb));
        // 0 ends frame mode: the button goes back to Play Hand on the red background, and help is
        // hidden.
        prompt(b.wb, "embeddedFrame", "0");
        assertEquals("Play Hand", b.play.getText().toString());
        assertSame(b.redd, b.play.getBackground());
        assertEquals(View.GONE, b.help.getVisibility());
    }

    @Test
    public void pageDialogsAndCalls()
    {
        BWeb b = start();
        // displayAlert takes a title and a message separated by '|'.
        prompt(b.wb, "displayAlert", "Play Hand|No hand diagram found");
        assertEquals("Play Hand", dialogTitle());
        assertEquals("No hand diagram found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        boolean[] answered = {false};
        // The handler records whether the page's confirm was accepted.
        JsResult result = new JsResult(r -> answered[0] = r.getResult());
        shadowOf(b.wb).getWebChromeClient().onJsConfirm(b.wb, HOME, "Delete?", result);
        idle();
        assertEquals("Delete?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        confirm();
        assertTrue(answered[0]);
        shadowOf(b.wb).getWebChromeClient().onJsAlert(b.wb, HOME, "Saved", new JsResult(r -> { }));
        idle();
        assertEquals("Saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        prompt(b.wb, "setTitle", "Club results");
        assertEquals("Club results", b.getActionBar().getTitle());
        prompt(b.wb, "setPortrait", "");
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, b.getRequestedOrientation());
        // allowScroll with 1 sets scrollAllowed.
        prompt(b.wb, "allowScroll", "1");
        assertTrue(b.scrollAllowed);
    }

    @Test
    public void aPageThatFailsToLoadShowsTheErrorPage()
    {
        BWeb b = start();
        // The error code and description passed here come back in the error page's message, and
        // the failed URL comes back separately.
        shadowOf(b.wb).getWebViewClient().onReceivedError(b.wb, -6, "net::ERR_CONNECTION_REFUSED", "http://127.0.0.1:9/");
        assertEquals("file:///android_asset/www/error.html", lastUrl(b.wb));
        // The message has two spaces before the code, exactly as the activity builds it.
        assertEquals("received error code  -6 (net::ERR_CONNECTION_REFUSED). Please retry.", prompt(b.wb, "getError", ""));
        assertEquals("http://127.0.0.1:9/", prompt(b.wb, "getFailedUrl", ""));
    }

    @Test
    public void menuAboutExitAndBack()
    {
        BWeb b = start();
        b.findViewById(R.id.menu_dots2).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.about));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("Current Version: 1.0"));
        // While the WebView has history, back steps back through it and consumes the key.
        shadowOf(b.wb).setCanGoBack(true);
        assertTrue(b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(b.wb).getGoBackInvocations());
        shadowOf(b.wb).setCanGoBack(false);
        // With no history, back leaves the app, and so does the exit menu item.
        assertTrue(exits(() -> b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))));
        assertTrue(exits(() -> shadowOf(b).clickMenuItem(R.id.exit)));
        assertTrue(b.isFinishing());
    }

    @Test
    public void fileTypeBookmarkAndUserAgentRules() throws Exception
    {
        BWeb b = start();
        // The extension comes from the stream's content alone: PBN text, a DLM [Tournament] layout
        // and a LIN record.
        assertEquals(".PBN", b.inferFileExtension(new ByteArrayInputStream("% PBN\n[Board \"1\"]\n".getBytes())));
        assertEquals(".DLM", b.inferFileExtension(new ByteArrayInputStream("[Tournament]\nFrom board=1\n".getBytes())));
        assertEquals(".LIN", b.inferFileExtension(new ByteArrayInputStream("pn|a,b|md|3SAK|\n".getBytes())));
        Vector<String> mine = new Vector<>(Arrays.asList("http://a/\nClub", "http://b/\nHome"));
        b.mergeBookmarks(new Vector<>(Arrays.asList("http://new/\nHome", "http://x/\nOther")), mine);
        assertEquals(Arrays.asList("http://a/\nClub", "http://new/\nHome"), mine);
        // The first agent loses its Build/ token inside the parentheses, and the space before ')'
        // stays. The second, with no Android version and a longer token, comes back unchanged.
        assertEquals("Mozilla/5.0 (Linux; Android 4.4; Nexus 7 ) Chrome",
                b.convertUAString("Mozilla/5.0 (Linux; Android 4.4; Nexus 7 Build/KOT49H) Chrome"));
        assertEquals("Mozilla/5.0 (Linux; Nexus 4 Build/KOT49H1234567) Chrome",
                b.convertUAString("Mozilla/5.0 (Linux; Nexus 4 Build/KOT49H1234567) Chrome"));
    }
}
