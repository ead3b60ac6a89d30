/*
 * Robolectric tests for the DDummy solver activity. Each test opens it on a file or intent, lets
 * it convert the hand into a JSON boards file, and checks that file and the buildPage call made
 * once the event page finishes. write() puts fixtures in the app's files directory, which BWebTest
 * also uses, and read() loads any written file back as text. Other tests cover page bridge calls
 * through prompt, saving boards as PBN to a picked document, stored options and orientation, and
 * the static PBN and LIN helpers.
 */
package uk.co.welnolio.DDummy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.welnolio.DDummy.TestSupport.idle;
import static uk.co.welnolio.DDummy.TestSupport.lastUrl;
import static uk.co.welnolio.DDummy.TestSupport.prompt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.PopupMenu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DDummyTest
{
    /**
     * Every opened file first loads this solver page, and the page is then built by script.
     */
    static final String EVENT = "file:///android_asset/www/event.htm";
    /**
     * Hands in N, E, S, W order, each written spades.hearts.diamonds.clubs; this is also the order
     * of the Deal array in the boards file.
     */
    static final String[] DEAL = {"AKQJ.AKQ.AKQ.AKQ", "T987.JT9.JT9.JT9", "6543.876.876.876", "2.5432.5432.5432"};
    /**
     * Board 1 has a comment line, a two-line comment, a deal listed from E and a trick table.
     * Board 2 has no Deal. Board 3 gives Love as its vulnerability.
     */
    static final String PBN = "% PBN 2.1\n; a comment line\n{ a comment\nover two lines }\n"
            + "[Board \"1\"]\n[Dealer \"E\"]\n[Vulnerable \"NS\"]\n"
            + "[Deal \"E:" + DEAL[1] + " " + DEAL[2] + " " + DEAL[3] + " " + DEAL[0] + "\"]\n"
            + "[OptimumScore \"NS 420\"]\n[OptimumResultTable \"Declarer;Denomination\\2R;Result\\2R\"]\n"
            + table("9 10 6 7 7", "4 3 7 6 6") + "\n"
            + "[Board \"2\"]\n[Dealer \"S\"]\n[Vulnerable \"None\"]\n\n"
            + "[Board \"3\"]\n[Dealer \"W\"]\n[Vulnerable \"Love\"]\n[Deal \"N:" + String.join(" ", DEAL) + "\"]\n";
    /**
     * md lists three hands and leaves the fourth empty for DDummy to infer; the auction ends in 2D
     * doubled, and two cards are played.
     */
    static final String LIN = "pn|Ann,Bob,Cat,Dan|st||md|3SAKQJT98765432,HAKQJT98765432,DAKQJT98765432,|sv|n|"
            + "ah|Board 3|mb|1D|mb|p|mb|2D|mb|d|mb|p|mb|p|mb|p|pc|CA|pc|D2|mc|8|";

    /**
     * Builds OptimumResultTable rows for declarers N, S, E, W in turn, each over the strains NT,
     * S, H, D, C. N and S take the ns counts and E and W the ew counts, so table("9 10 6 7 7",
     * ...) starts "N NT 9\nN S 10\n".
     */
    static String table(String ns, String ew)
    {
        StringBuilder sb = new StringBuilder();
        for (int d = 0; d < 4; d++)
        {
            String[] tricks = (d < 2 ? ns : ew).split(" ");
            for (int s = 0; s < 5; s++)
                sb.append("NSEW".charAt(d)).append(' ').append(new String[] {"NT", "S", "H", "D", "C"}[s]).append(' ')
                        .append(tricks[s]).append('\n');
        }
        return sb.toString();
    }

    /**
     * Each call overwrites the file of that name, so tests that reuse boards.json start from the
     * text given.
     */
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

    static String read(File f) throws Exception
    {
        return new String(Files.readAllBytes(f.toPath()));
    }

    static DDummy open(Intent intent)
    {
        // setup() runs onCreate, where the file is converted and the event page is requested.
        return Robolectric.buildActivity(DDummy.class, intent).setup().get();
    }

    static DDummy open(File f)
    {
        return open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));
    }

    static JSONObject board(DDummy d, int n) throws Exception
    {
        // n counts from zero in the boards array of the file the activity wrote.
        return new JSONObject(read(d.jsonFile)).getJSONArray("boards").getJSONObject(n);
    }

    static void assertBuildsPage(DDummy d, String options, String controls)
    {
        assertEquals(EVENT, lastUrl(d.wb));
        shadowOf(d.wb).getWebViewClient().onPageFinished(d.wb, EVENT);
        // The root name, the stored options and the page controls reach the page as three quoted
        // JSON string arguments.
        assertEquals("javascript:buildPage(" + JSONObject.quote(d.jsonFileRoot) + "," + JSONObject.quote(options) + ","
                + JSONObject.quote(controls) + ");", lastUrl(d.wb));
    }

    @Test
    public void opensPbnDlmLinAndJsonFilesOnTheSolverPage() throws Exception
    {
        DDummy d = open(write("hands.pbn", PBN));
        JSONObject b = board(d, 0);
        assertEquals("E", b.getString("Dealer"));
        assertEquals("NS", b.getString("Vulnerable"));
        // The Deal tag lists E first, yet the stored array is back in N, E, S, W order.
        assertEquals(new JSONArray(DEAL).toString(), b.getJSONArray("Deal").toString());
        // Tricks run N, S, E, W with five strains each, one hex digit per count, so 10 becomes a:
        // N and S give 9a677, E and W give 43766.
        assertEquals("9a6779a6774376643766", b.getString("DoubleDummyTricks"));
        assertEquals("NS 420", b.getString("OptimumScore"));
        // Index 1 is board 3, because board 2 has no Deal; its Love vulnerability is stored as
        // None.
        assertEquals("None", board(d, 1).getString("Vulnerable"));
        assertBuildsPage(d, "{}", "{}");

        // This DLM board 1 comes out with dealer N and no vulnerability.
        d = open(write("hands.dlm", "[Tournament]\nFrom board=1\nTo board=1\n[Hands]\nBoard 01=aaaaaabffffffkkkkkklpppppp\n"));
        b = board(d, 0);
        assertEquals("N", b.getString("Dealer"));
        assertEquals("None", b.getString("Vulnerable"));
        assertEquals("[\"AKQJT98765432...\",\".AKQJT98765432..\",\"..AKQJT98765432.\",\"...AKQJT98765432\"]",
                b.getJSONArray("Deal").toString());
        assertBuildsPage(d, "{}", "{}");

        // md lists the hands starting from S. The stored N, E, S, W order puts md's third hand
        // first, and E, empty in md, gets the thirteen clubs nobody else holds.
        d = open(write("hand.lin", LIN));
        b = board(d, 0);
        assertEquals("3", b.getString("board"));
        assertEquals("NS", b.getString("Vulnerable"));
        assertEquals("[\"..AKQJT98765432.\",\"...AKQJT98765432\",\"AKQJT98765432...\",\".AKQJT98765432..\"]",
                b.getJSONArray("Deal").toString());
        // 1D p 2D d p p p ends in 2D doubled, written with x; N declares as the first of its side
        // to bid diamonds.
        assertEquals("2Dx", b.getString("Contract"));
        assertEquals("N", b.getString("Declarer"));
        assertEquals("[\"CA\",\"D2\"]", b.getJSONArray("Played").toString());
        assertEquals("[\"Ann\",\"Bob\",\"Cat\",\"Dan\"]", b.getJSONArray("PlayerNames").toString());
        assertBuildsPage(d, "{}", "{}");

        // A .json file is used as it is, without conversion.
        File json = write("boards.json", "{\"boards\":[]}");
        d = open(json);
        assertEquals(json, d.jsonFile);
        assertBuildsPage(d, "{}", "{}");
    }

    @Test
    public void aHandFromAnotherAppIsWrittenAndItsControlsFollow() throws Exception
    {
        String hand = "{\"boards\":[{\"board\":\"1\",\"Dealer\":\"N\",\"Vulnerable\":\"None\",\"Deal\":[\"AK...\",\".AK..\",\"..AK.\",\"...AK\"]}]}";
        // The hand extra is written verbatim to the boards file, and the command extra becomes the
        // page controls.
        DDummy d = open(new Intent().putExtra("hand", hand).putExtra("command", "getHand").putExtra("forceLandscape", false));
        assertEquals(hand, read(d.jsonFile));
        // forceLandscape false clears the temporary lock and leaves the orientation to the sensor.
        assertFalse(d.getPreferences(Activity.MODE_PRIVATE).getBoolean("temporaryOrientationLocked", true));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, d.getRequestedOrientation());
        assertBuildsPage(d, "{}", "{\"command\":\"getHand\"}");
    }

    @Test
    public void saveBoardsWritesPbnToTheChosenDocument() throws Exception
    {
        DDummy d = open(write("boards.json", "{\"boards\":[]}"));
        String boards = "{\"boards\":[{\"board\":\"1.Open\",\"Dealer\":\"E\",\"Vulnerable\":\"NS\",\"Deal\":"
                + new JSONArray(DEAL) + ",\"DoubleDummyTricks\":\"9a677-a677*3766437660\",\"OptimumScore\":\"NS 420\"},"
                + "{\"board\":\"1.Closed\",\"Dealer\":\"E\",\"Vulnerable\":\"NS\",\"Deal\":" + new JSONArray(DEAL) + "}]}";
        prompt(d.wb, "saveBoards", boards);
        Intent picker = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        Uri doc = Uri.parse("content://documents/hands.pbn");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(d.getContentResolver()).registerOutputStream(doc, out);
        shadowOf(d).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(doc));
        String pbn = out.toString();
        // Every line, from the header on, ends with CRLF.
        assertTrue(pbn.startsWith("% PBN 2.1\r\n"));
        // Only one Event tag and one Board tag are written, and the board number loses its suffix.
        assertEquals(1, pbn.split("\\[Event ").length - 1);
        assertEquals(1, pbn.split("\\[Board ").length - 1);
        assertTrue(pbn.contains("[Board \"1\"]\r\n"));
        assertTrue(pbn.contains("[Deal \"E:" + DEAL[1] + " " + DEAL[2] + " " + DEAL[3] + " " + DEAL[0] + "\"]\r\n"));
        assertTrue(pbn.contains("[DoubleDummyTricks \"9a677-a677*3766437660\"]\r\n"));
        // Strain and tricks are right-aligned in two columns each, so N's 9 in NT prints as "N NT
        // 9".
        assertTrue(pbn.contains("[OptimumResultTable \"Declarer;Denomination\\2R;Result\\2R\"]\r\nN NT  9\r\nN  S 10\r\n"));
        // S's '-' in NT and E's '*' in NT both print as 0.
        assertTrue(pbn.contains("S NT  0\r\nS  S 10\r\n"));
        assertTrue(pbn.contains("E NT  0\r\n"));
        assertTrue(pbn.contains("[OptimumScore \"NS 420\"]\r\n"));
    }

    @Test
    public void savedOptionsAreReadBackAtTheNextStart() throws Exception
    {
        File json = write("boards.json", "{\"boards\":[]}");
        DDummy d = open(json);
        // The options are stored as the page sent them and come back as buildPage's second
        // argument when the activity opens again.
        prompt(d.wb, "saveOptions", "{\"autoSolve\":true}");
        assertEquals("Current Option Settings Saved As Default", ShadowToast.getTextOfLatestToast());
        assertBuildsPage(open(json), "{\"autoSolve\":true}", "{}");
    }

    @Test
    public void pageCalls() throws Exception
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(write("boards.json", "{\"boards\":[]}")));
        // truefilename replaces the file name in the header, and setModified appends (modified).
        DDummy d = open(intent.putExtra("truefilename", "club.pbn"));
        prompt(d.wb, "setModified", "");
        assertEquals("Bridge Solver - club.pbn (modified)", d.header.getText().toString());
        // Once the page claims the back key, the key is consumed and becomes exitBoardsMode on the
        // page.
        prompt(d.wb, "overrideBackButton", "1");
        assertTrue(d.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        idle();
        assertEquals("javascript:exitBoardsMode();", lastUrl(d.wb));
        assertEquals(d.wb.getWidth() + "#" + d.wb.getHeight(), prompt(d.wb, "getDimensions", ""));
        prompt(d.wb, "showToast", "Solved");
        assertEquals("Solved", ShadowToast.getTextOfLatestToast());
        // sendHand returns the page's text to the caller in handDetails and finishes the activity.
        prompt(d.wb, "sendHand", "{\"board\":\"1\"}");
        assertTrue(d.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        assertEquals("{\"board\":\"1\"}", shadowOf(d).getResultIntent().getStringExtra("handDetails"));
        d = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(write("boards.json", "{\"boards\":[]}"))));
        prompt(d.wb, "exit", "");
        assertTrue(d.isFinishing());
    }

    @Test
    public void menuShowsAboutAndFlipsTheOrientationLock() throws Exception
    {
        DDummy d = open(write("boards.json", "{\"boards\":[]}"));
        // With no saved preference, the activity starts locked to landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, d.getRequestedOrientation());
        d.findViewById(R.id.ddmenu_dots).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem lock = popup.getMenu().findItem(R.id.orientationLock);
        assertTrue(lock.isChecked());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(lock);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, d.getRequestedOrientation());
        assertFalse(d.getPreferences(Activity.MODE_PRIVATE).getBoolean("orientationLocked", true));
        // The unlocked state is stored, so the next open, even on a file with no boards key,
        // follows the sensor.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, open(write("boards.json", "{}")).getRequestedOrientation());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.about));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("Current Version: 1.0"));
    }

    @Test
    public void aPageThatFailsToLoadShowsTheErrorPage() throws Exception
    {
        DDummy d = open(write("boards.json", "{\"boards\":[]}"));
        // -14 on a local asset URL gives the not-found text instead of the retry message.
        shadowOf(d.wb).getWebViewClient().onReceivedError(d.wb, -14, "not found", "file:///android_asset/www/none.htm");
        assertEquals("file:///android_asset/www/error.html", lastUrl(d.wb));
        assertEquals("requested page not found", prompt(d.wb, "getError", ""));
    }

    @Test
    public void pbnRules() throws Exception
    {
        // Comment marks inside a quoted tag value are kept; a ';' line and a {...} block outside
        // quotes are removed.
        assertEquals("[Board \"1\"]\n[Deal \"x;y{z}\"]\n", DDummy.stripComments("; note\n[Board \"1\"]\n{ a\nb }\n[Deal \"x;y{z}\"]\n"));
        // pbnToJson is static and writes straight to the given file, so no activity is needed.
        File json = new File(RuntimeEnvironment.getApplication().getFilesDir(), "t.json");
        // a board without [Deal] is skipped; a table with no result from 2 to 6 shows results under 7 as '-'
        DDummy.pbnToJson(write("t.pbn", PBN.replace(table("9 10 6 7 7", "4 3 7 6 6"), table("9 10 1 7 7", "0 0 7 1 1"))).getPath(), json);
        JSONArray boards = new JSONObject(read(json)).getJSONArray("boards");
        assertEquals(2, boards.length());
        assertEquals("3", boards.getJSONObject(1).getString("board"));
        assertEquals("9a-779a-77--7----7--", boards.getJSONObject(0).getString("DoubleDummyTricks"));
    }

    @Test
    public void linContractDeclarerAndInferredHand() throws Exception
    {
        DDummy d = open(write("boards.json", "{\"boards\":[]}"));
        String[][] auctions = {{"p", "p", "p", "p"}, {"1S", "2H", "p", "4H", "d", "p", "p", "p"},
                {"p", "1N", "p", "3N", "p", "p", "d", "r", "p", "p", "p"}};
        String[] expected = {"Passed E", "4HxS", "3NxxS"};
        for (int i = 0; i < auctions.length; i++)
        {
            StringWriter sw = new StringWriter();
            // Only the auction varies; the dealer is E throughout.
            d.writeLinHand(new PrintWriter(sw, true), "1", "E", "None", "", "", "", "",
                    new Vector<>(Arrays.asList(auctions[i])), new Vector<>(), "", new String[0]);
            JSONObject b = new JSONObject(sw.toString());
            // An all-pass auction gives Passed, with the dealer E as declarer. Otherwise the
            // declarer is the first of the final side to bid the strain (S for both 4H and 3N),
            // and d and r add x and xx.
            assertEquals(expected[i], b.getString("Contract") + (i == 0 ? " " : "") + b.getString("Declarer"));
        }
        int[][] taken = new int[4][13];
        // Each call marks one hand's cards in taken, with suits named by the letters S, H, D, C.
        d.convertHand(taken, "SAKQJT98765432HAKQ");
        d.convertHand(taken, "HJT98765432DAKQJ");
        // The inferred hand holds every card left unmarked: no spades or hearts, the diamonds
        // below the J, and all clubs.
        assertEquals("..T98765432.AKQJT98765432", d.inferHand(taken));
    }
}
