/*
 * Runs hand calculations requested by a web page in native code on a bounded pool of worker
 * threads. Requests arrive through queue, queueFirst or multiQueue into a shared work queue. The
 * coordinator's own run loop takes them with dequeue, which waits on this object's monitor until a
 * request can be placed, and then starts a ddsThread in a slot of threadTable. Each worker posts
 * its result back to the WebView through the request's Handler and frees its slot with
 * removeProcessRecord, whose notify lets dequeue look again. A quit request aborts and joins the
 * session's workers and deletes its temp files.
 */
package uk.co.welnolio.DDummy;

import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;

import java.io.File;
import java.util.Vector;

class Coordinator extends Thread
{
    /**
     * Pending requests in arrival order; every access is under this object's lock, and dequeue
     * inspects index 0 first.
     */
    Vector<DDSRequest> workQueue;
    /**
     * Slot i holds the worker running in slot i, or null when free; only the first maxThreads
     * slots are used, and the slot index is the number handed to the native calls.
     */
    Thread threadTable[];
    /**
     * Number of occupied slots; dequeue compares it with maxThreads to decide that no slot is
     * free.
     */
    int pcount = 0;
    int maxThreads = 0;
    /**
     * For a makeable request with no preferred slot, the position in this string of the first
     * character of its third parameter picks the slot.
     */
    String trumpToThread = "CDHSN";

    app actx;

    public Coordinator(app actx)
    {
        this.workQueue = new Vector<DDSRequest>();
        this.threadTable = new Thread[8];
        this.actx = actx;

        // Pool size is the processor count clamped to between 1 and the table size: 4 processors
        // give 4 threads, 12 give 8.
        int t = Runtime.getRuntime().availableProcessors();
        Log.i("***DDummy - available processors:", "" + t);
        this.maxThreads = (t>0)?t:1;
        if (maxThreads > threadTable.length)
        {
            maxThreads = threadTable.length;
        }
        Log.i("***DDummy - Number of DDS Threads:", "" + maxThreads);

    }

    // insertProcessRecord - find a free slot to store a thread reference in
    // Returns the slot number

    synchronized public int insertProcessRecord(Thread t)
    {
        // Takes the first null slot below maxThreads and counts it in pcount; run calls this only
        // after dequeue returned a request while pcount was below maxThreads.
        int i = 0;

        for (i = 0; i < maxThreads; i++)
        {
            if (threadTable[i] == null)
                break;
        }
        if (threadTable[i] == null)
        {
            pcount++;
            threadTable[i] = t;
        }
        else
        {
            Log.i("****DDummy serious error in insertProcessRecord: ","no free thread table entry");
        }
        return(i);
    }

    /**
     * Places the worker in the given slot without searching and counts it; dequeue returns a
     * makeable request only with preferredThread set to a slot it found null.
     */
    synchronized public int insertProcessRecord(Thread t, int pos)
    {
        pcount++;
        threadTable[pos] = t;
        return(pos);
    }

    /**
     * Clears every slot holding this worker, decrements pcount and notifies, so a dequeue waiting
     * for a free slot re-evaluates the queue.
     */
    synchronized public void removeProcessRecord (Thread t)
    {
        for (int i = 0; i < maxThreads; i++)
        {
            if (threadTable[i] == t)
            {
                threadTable[i] = null;
                pcount--;
                this.notify();
            }
        }
    }


    // Break up a message with multiple hand requests in it
    synchronized public void  multiQueue(String msg, String jsess, Handler handler, WebView wv)

    {
        // The i-th '!'-separated message pairs with the i-th '!'-separated parameter group, split
        // on '#' into command, session and a third parameter; jsess needs at least as many groups
        // as msg.
        String m[] = msg.split("!");
        String pstrings[] = jsess.split("!");

        for (int i = 0; i < m.length; i++)
        {
            String p[] = pstrings[i].split("#");
            DDSRequest h = new DDSRequest( new String(m[i]),p, handler, wv);
            ((Coordinator) actx.workThread).queue(h);
        }
    }

    /**
     * Appends and notifies, so a dequeue waiting on an empty queue wakes up.
     */
    synchronized public void queue(DDSRequest p)
    {
        try
        {
            workQueue.addElement(p);
            this.notify();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Inserts at the head, so dequeue's checks, which start from index 0, consider it next.
     */
    synchronized public void queueFirst(DDSRequest p)
    {
        try
        {
            workQueue.add(0,p);
            this.notify();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Wakes a waiting dequeue without adding work, so it re-checks the queue and the slot count.
     */
    synchronized public void wakeup()
    {
        this.notify();
    }

    // Remove possible backlog for a session from the queue
    synchronized public void flushQueue(String msg)
    {
        // Walks from the end so that removing an element doesn't shift entries not yet checked;
        // matches on the session parameter by prefix.
        for (int i = workQueue.size()-1; i >= 0; i--)
        {
            if (workQueue.elementAt(i).p[1].startsWith(msg))
            {
                workQueue.remove(i);
            }
        }
    }

    // dequeue - return the first waiting process request for a thread to work on
    synchronized DDSRequest dequeue()
    {
        // Returns null whenever it had to wait, so run simply calls again after the next notify.
        DDSRequest p = null;
        try
        {
            // A single wait, not a loop: after a wakeup the size is checked again below, and a
            // still-empty queue falls through to return null.
            if (workQueue.size() == 0)
            {
                this.wait();
            }
            if (workQueue.size() > 0)
            {
                p = workQueue.elementAt(0);

                // The head request decides which path is taken, but no request is taken while
                // every slot is busy.
                if (pcount == maxThreads) // no free thread
                {
                    this.wait();
                    return (null);
                }
                // For each free slot, this first hands out a makeable request already tied to that
                // slot, and otherwise the first untied one.
                if (p.p[0].equals("makeable"))
                {
                    for (int i = 0; i < maxThreads; i++)
                    {
                        // Is this thread free?
                        if (threadTable[i] == null)
                        {
                            // If we already have a matched thread already use it
                            for (int j = 0; j < workQueue.size(); j++)
                            {
                                p = workQueue.elementAt(j);
                                if (i == p.preferredThread && p.p[0].equals("makeable"))
                                {
                                    workQueue.removeElementAt(j);
                                    return (p);
                                }
                            }
                            // look for an unmatched preferred thread
                            for (int j = 0; j < workQueue.size(); j++)
                            {
                                p = workQueue.elementAt(j);
                                if (p.preferredThread == -1 && p.p[0].equals("makeable"))
                                {
                                    // Ties this request and the next three, counting from position
                                    // j, to slot i. Example: with five untied makeable entries and
                                    // slot 2 free, entries 0 to 3 get preferredThread 2; entry 0
                                    // is returned, and entries 1 to 3 then wait for slot 2.
                                    p.preferredThread = i;
                                    // preset the preferred thread for the next 3 entries in the list
                                    for (int k = j; k < j + 4 && k < workQueue.size(); k++)
                                    {
                                        workQueue.elementAt(k).preferredThread = i;
                                    }
                                    workQueue.removeElementAt(j);
                                    return (p);
                                }
                            }
                        }
                    }
                    // Free slots exist, but every makeable request is tied to a busy slot, so this
                    // waits for a slot to be released.
                    this.wait();
                    return (null);
                }
                else
                {
                    // Other requests only run in thread slot 0,
                    // otherwise put the process on hold and wait.
                    if (p.p[0].equals("quit") | p.p[0].equals("calcpar"))
                    {
                        // just do it
                        workQueue.removeElementAt(0);
                        return (p);
                    }
                    // Any other command is taken only when slot 0 is free, so such requests run
                    // one after another.
                    if (threadTable[0] == null)
                    {
                        workQueue.removeElementAt(0);
                        return (p);
                    }
                    else
                    {
                        this.wait();
                        return (null);
                    }
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return (p);
    }

    /**
     * Runs on the coordinator thread when a quit request is dequeued, so no new worker starts
     * while it aborts, joins and deletes.
     */
    public void cleanup(final WebView wv, final Handler handler , boolean tellWebView, String sess)
    {
        ddsThread p;
        MyNative nn = new MyNative();

        // abort all hand calculations for the session
        Thread [] temptable = threadTable.clone();
        // Works from a copy because finishing workers null their slots while this runs; the copy
        // keeps each worker reachable for the join below.
        for (int i = 0; i < maxThreads; i++)
        {
            if ((temptable[i] != null) && (((ddsThread)temptable[i]).session.startsWith(sess)))
            {
                // The abort is addressed by slot number, the same number the worker passed to the
                // native call.
                nn.abortDDS(i);
            }
        }

        // then wait for the threads to finish
        for (int i = 0; i < maxThreads; i++)
        {
            p = (ddsThread) temptable[i];
            if ((p != null) && (p.session.startsWith(sess)))
            {
                try
                {
                    // Waits for the worker to end before clearing that slot's abort flag, so the
                    // flag isn't reset while the aborted calculation is still running.
                    p.join();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                try
                {
                    nn.resetAbortFlag(i);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        // then remove all temp files for that session
        File dir = new File (actx.getFilesDir() + "/tmp/");
        // listFiles returns null if the directory is missing or can't be read: then there is nothing to delete.
        File [] sContents = dir.listFiles();
        for (int i =0; sContents != null && i < sContents.length; i++)
        {
            File f = sContents[i];
            // Deletes any plain file whose name contains the session string anywhere.
            if (f.getName().contains(sess) && !f.isDirectory())
            {
                f.delete();
            }
        }

        if (tellWebView)
        {
            // The WebView call is posted to the handler's thread rather than made from the
            // coordinator thread.
            handler.post(new Runnable()
            {

                public void run()
                {
                    wv.loadUrl("javascript:cancelAnalyseAll();");
                }
            });
        }

    }

    public void run()
    {
        // Never returns; dequeue blocks this thread when there is nothing to start.
        while (true)
        {
            DDSRequest p;

            p = dequeue();

            if (p != null)
            {
                final String message = new String(p.message);
                final String command = new String(p.p[0]);
                final String session = new String(p.p[1]);
                final Handler handler = p.hm;
                final WebView wv = p.wv;



                if (command.equals("quit"))
                {
                    // A third parameter of "1" asks for the page to be told that the analysis was
                    // cancelled.
                    cleanup(wv, handler, p.p[2].equals("1"), session);
                }
                else
                {
                    try
                    {
                        ddsThread t = this.new ddsThread()
                        {
                            public void run()
                            {
                                try
                                {

                                    final String retval;

                                    // Every command except calcpar passes the space-separated
                                    // words of the message to the native solver, together with
                                    // this worker's slot number.
                                    if (!command.equals("calcpar"))
                                    {
                                        String a[] = message.split(" ");

                                        MyNative nn = new MyNative();
                                        retval = nn.testNative(actx.getFilesDir().getAbsolutePath() + "/", thread,
                                                a);
                                    }
                                    else
                                    {
                                        int[] pints = new int[21];
                                        String[] pstrings = message.split("#");
                                        // calcpar needs exactly 21 "#"-separated integers. Fewer,
                                        // or a non-number, throws and the thread releases its slot
                                        // and ends without answering.
                                        for (int j = 0; j < 21; j++)
                                        {
                                            pints[j] = Integer.valueOf(pstrings[j]);
                                        }
                                        MyNative nn = new MyNative();
                                        String par = nn.calcPar(pints);
                                        // wrap the par result in a session response
                                        retval = "{\"sess\":{\"status\":\"0\",\"errno\":\"0\",\"errmsg\":\"\",\"sockref\":\""
                                                + session + "\"," + par + "}}";
                                    }

                                    // escape quotes so the result can be passed as a JavaScript string
                                    final String escaped = retval.replace("\"", "\\\"");

                                    // The result and the command go to the page's dddload function
                                    // on the handler's thread.
                                    handler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            String resJS = "javascript:dddload(\"" + escaped + "\",\"" + command + "\");";
                                            wv.loadUrl(resJS);
                                        }
                                    });

                                    // release the thread slot
                                    removeProcessRecord(this);
                                    // once a makeable calculation completes, remove its temp files
                                    if (command.equals("makeable") )
                                    {
                                        // The session's .lck and .gib files are removed only after
                                        // a makeable run ends.
                                        String tfs = actx.getFilesDir() + "/tmp/ddd_" + session + ".lck";
                                        File tf = new File (tfs);
                                        tf.delete();
                                        tfs = actx.getFilesDir() + "/tmp/ddd_" + session + ".gib";
                                        tf = new File (tfs);
                                        tf.delete();


                                    }


                                } catch (Exception e)
                                {
                                    e.printStackTrace();
                                    // A failure still frees the slot, so the pool doesn't shrink.
                                    removeProcessRecord(this);
                                }
                            }
                        };
                        int requestedThreadId = -1;

                        if (command.equals("makeable"))
                        {
                            if (p.preferredThread == -1)
                            {
                                // Example: with maxThreads 4, 'H' is at index 2 and gives slot 2;
                                // with maxThreads 2 it gives slot 0. A character not in the string
                                // gives -1, and -1 % n is -1 in Java, so the free-slot search is
                                // used.
                                requestedThreadId = (trumpToThread.indexOf(p.p[2].charAt(0))) % maxThreads;
                            }
                            else
                            {
                                requestedThreadId = p.preferredThread;
                            }
                        }

                        // -1 means no preferred thread
                        if (requestedThreadId == -1)
                        {
                            // The slot is recorded before start, so the worker's
                            // removeProcessRecord finds it, and setThreadNumber runs before start
                            // so run sees the slot and the session.
                            int threadId = (insertProcessRecord(t));
                            t.setThreadNumber(threadId, session);
                        }
                        else
                        {
                            int threadId = (insertProcessRecord(t, requestedThreadId));
                            t.setThreadNumber(threadId,session);
                        }
                        t.start();

                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Worker whose slot number and session let cleanup find and abort the workers of one session.
     */
    class ddsThread extends Thread
    {
        int thread;
        String session;

        public void setThreadNumber(int s, String sess)
        {
            this.thread = s;
            this.session = sess;
        }
    }

}
