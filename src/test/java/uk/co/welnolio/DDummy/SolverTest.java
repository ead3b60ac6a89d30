/*
 * Robolectric tests for the solve path. The page calls callDDS on the AndroidInterface object, and
 * each answer comes back as a javascript:dddload call whose session JSON TestSupport.session
 * extracts. start() opens DDummy on an empty boards file and fetches that interface, and ask()
 * sends one request and checks that the first answer names the expected command. The last tests
 * drive MyNative and Coordinator directly, without the page.
 */
package uk.co.welnolio.DDummy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.welnolio.DDummy.TestSupport.awaitLoads;
import static uk.co.welnolio.DDummy.TestSupport.session;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The solve jobs: the page's callDDS through Coordinator and the native library to dddload. */
@RunWith(RobolectricTestRunner.class)
public class SolverTest
{
    // Two cards a hand: N holds the top spades, E the top hearts, S the top diamonds, W the top clubs.
    static final String DEAL = "N:AK... .AK.. ..AK. ...AK";

    /**
     * Set by start(), which every test calls first.
     */
    DDummy d;
    DDummy.WebAppInterface page;

    void start() throws Exception
    {
        File f = DDummyTest.write("deal.json", "{\"boards\":[]}");
        d = Robolectric.buildActivity(DDummy.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(f))).setup().get();
        page = (DDummy.WebAppInterface) shadowOf(d.wb).getJavascriptInterface("AndroidInterface");
    }

    JSONObject ask(String identifier, String input, String command) throws Exception
    {
        page.callDDS(identifier, input);
        List<String> got = awaitLoads(d.wb, "javascript:dddload(", 1);
        // The command name is dddload's last argument, just before ");".
        assertTrue(got.get(0).endsWith("\",\"" + command + "\");"));
        return session(got.get(0));
    }

    @Test
    public void makeableSolvesTheFiveStrainsOfABoard() throws Exception
    {
        start();
        // Entries are separated by '!'. Each input entry (command, session, strain) pairs with the
        // message at the same position, and the message also carries the deal.
        StringBuilder ids = new StringBuilder(), input = new StringBuilder();
        for (int i = 0; i < 5; i++)
        {
            String sess = "pg7_" + i, strain = "NSHDC".substring(i, i + 1);
            // Sessions pg7_0 to pg7_4 share the root pg7, which the activity records as
            // sessionRoot.
            ids.append(i == 0 ? "" : "!").append("makeable ").append(sess).append(' ').append(strain).append(' ').append(DEAL);
            input.append(i == 0 ? "" : "!").append("makeable#").append(sess).append('#').append(strain);
        }
        page.callDDS(ids.toString(), input.toString());
        Map<String, String> tricks = new HashMap<>();
        // Answers may arrive in any order, so they are keyed by strain.
        for (String url : awaitLoads(d.wb, "javascript:dddload(", 5))
        {
            JSONObject s = session(url);
            assertEquals("0", s.getString("status"));
            tricks.put(s.getString("strain"), s.getString("tricks"));
        }
        // declarers N, S, E, W
        assertEquals("0000", tricks.get("N"));
        assertEquals("2200", tricks.get("S"));
        assertEquals("0022", tricks.get("H"));
        assertEquals("2200", tricks.get("D"));
        assertEquals("0022", tricks.get("C"));
        assertEquals("pg7", d.sessionRoot);
        File tmp = new File(d.getFilesDir(), "tmp");
        // Temp files are removed after the answers arrive; this polls for up to 500 × 10 ms before
        // requiring the folder to be empty.
        for (int i = 0; i < 500 && tmp.list().length > 0; i++)
            Thread.sleep(10);
        assertEquals(0, tmp.list().length);
    }

    @Test
    public void newAnswersEveryPlayableCardWithItsTricks() throws Exception
    {
        start();
        // W has led the club two; N can win with either top club (equals) and take both tricks.
        String msg = "new pg3_1 N W N:...AK .AK.. ..AK. A... C2";
        JSONObject s = ask(msg, "new#pg3_1#N", "new");
        // A new play session marks the activity active, and the answer maps each card N may play
        // to its tricks.
        assertTrue(d.activeSession);
        assertEquals("{\"CA\":2,\"CK\":2}", s.getJSONObject("cards").toString());
    }

    @Test
    public void calcparGoesFirstAndAnswersTheParFromDDS() throws Exception
    {
        start();
        // with one slot, a calcpar short of numbers must give its slot back for the next to run
        ((Coordinator) d.actx.workThread).maxThreads = 1;
        page.callDDS("9#10", "calcpar#pg4_0#0");
        // NS make 4S; EW's best is 7 tricks in hearts. None vulnerable.
        String nums = "9#10#6#7#7#9#10#6#7#7#4#3#7#6#6#4#3#7#6#6#0";
        JSONObject s = ask(nums, "calcpar#pg4_1#0", "calcpar");
        JSONObject par = s.getJSONObject("par");
        assertEquals("NS 420", par.getJSONArray("score").getString(0));
        assertTrue(par.getJSONArray("contracts").getString(0).contains("4S"));
    }

    @Test
    public void aDealThatDDSRefusesAnswersItsError() throws Exception
    {
        start();
        // E, the second hand listed, holds one card while the others hold two, so the deal is
        // refused with -14.
        JSONObject s = ask("makeable pg5_1 N N:AK... .A.. ..AK. ...AK", "makeable#pg5_1#N", "makeable");
        assertEquals("1", s.getString("status"));
        assertEquals("-14", s.getString("errno"));
        assertEquals("Wrong number of remaining cards in a hand", s.getString("errmsg"));
        // CX is not a card, so the current trick is refused with -12.
        s = ask("new pg5_2 N W N:...AK .AK.. ..AK. A... CX", "new#pg5_2#N", "new");
        assertEquals("1", s.getString("status"));
        assertEquals("-12 currentTrickSuit or currentTrickRank has wrong data", s.getString("errno") + " " + s.getString("errmsg"));
    }

    @Test
    public void stopQuitsTheRootsSessionsAndTellsThePage() throws Exception
    {
        start();
        ask("makeable pg6_1 N " + DEAL, "makeable#pg6_1#N", "makeable");
        // A leftover temp file for another session of the same root must be deleted by stop.
        File left = new File(d.getFilesDir(), "tmp/ddd_pg6_2.gib");
        assertTrue(left.createNewFile());
        d.onStop();
        // Stopping cancels the analysis on the page.
        assertEquals(1, awaitLoads(d.wb, "javascript:cancelAnalyseAll();", 1).size());
        assertFalse(left.exists());
        // with the temp folder gone, a quit still goes through
        for (File f : left.getParentFile().listFiles())
            f.delete();
        assertTrue(left.getParentFile().delete());
        d.wb.loadUrl("about:blank");
        d.onStop();
        assertEquals(1, awaitLoads(d.wb, "javascript:cancelAnalyseAll();", 1).size());
    }

    @Test
    public void theAbortFlagStopsAMakeableBetweenDeclarers() throws Exception
    {
        start();
        MyNative nn = new MyNative();
        String[] msg = ("makeable pg8_1 S " + DEAL).split(" ");
        String dir = d.getFilesDir() + "/";
        // The flag is per slot: set for slot 1, it aborts only calls made with slot 1, and
        // resetAbortFlag clears it.
        nn.abortDDS(1);
        assertTrue(nn.testNative(dir, 1, msg).contains("\"errmsg\":\"aborted\""));
        assertTrue(nn.testNative(dir, 0, msg).contains("\"tricks\":\"2200\""));
        nn.resetAbortFlag(1);
        assertTrue(nn.testNative(dir, 1, msg).contains("\"tricks\":\"2200\""));
        // A makeable with no strain or deal answers status 1.
        assertTrue(nn.testNative(dir, 0, new String[] {"makeable", "pg8_2"}).contains("\"status\":\"1\""));
        assertTrue(nn.testNative(dir, 0, new String[] {"solve", "pg8_3"}).contains("solve"));
    }

    @Test
    public void coordinatorQueueRules() throws Exception
    {
        Coordinator c = new Coordinator((app) RuntimeEnvironment.getApplication());
        // Four slots, so one free slot can take a makeable plus up to three more after it.
        c.maxThreads = 4;
        DDSRequest[] m = new DDSRequest[5];
        for (int i = 0; i < 5; i++)
        {
            m[i] = new DDSRequest("", new String[] {"makeable", "ab_" + i, "NSHDC".substring(i, i + 1)}, null, null);
            c.queue(m[i]);
        }
        DDSRequest par = new DDSRequest("", new String[] {"calcpar", "ab_9", "0"}, null, null);
        // queueFirst puts the calcpar ahead of the five makeables already waiting.
        c.queueFirst(par);
        assertSame(par, c.dequeue());
        // the first free slot goes to the first makeable and to the three after it
        assertSame(m[0], c.dequeue());
        assertEquals(0, m[3].preferredThread);
        assertEquals(-1, m[4].preferredThread);
        // With slot 0 marked busy, the next untied request goes to slot 1.
        c.insertProcessRecord(new Thread(), 0);
        assertSame(m[4], c.dequeue());
        assertEquals(1, m[4].preferredThread);
        // a freed slot serves the requests already tied to it
        c.removeProcessRecord(c.threadTable[0]);
        assertSame(m[1], c.dequeue());
        c.queue(new DDSRequest("", new String[] {"makeable", "abc_1", "N"}, null, null));
        c.queue(new DDSRequest("", new String[] {"makeable", "xy_1", "N"}, null, null));
        // Afterwards only xy_1 is left; m[2], m[3] and abc_1 were all removed.
        c.flushQueue("ab");
        assertEquals(1, c.workQueue.size());
        assertEquals("xy_1", c.workQueue.get(0).p[1]);
        // while slot 0 is busy, a play request behind a makeable waits: no other slot takes it
        c.insertProcessRecord(new Thread(), 0);
        c.workQueue.get(0).preferredThread = 0;
        c.queue(new DDSRequest("", new String[] {"new", "xy_2", "N"}, null, null));
        FutureTask<DDSRequest> next = new FutureTask<>(c::dequeue);
        new Thread(next).start();
        while (!next.isDone())
        {
            c.wakeup();
            Thread.sleep(10);
        }
        // When woken with nothing it may hand out, dequeue returns null instead of giving the tied
        // request to another slot.
        assertNull(next.get());
    }
}
