/*
 * Pairs a Process with a copy of its session string.
 */
package uk.co.welnolio.DDummy;

public class processRecord
{
    public Process p;
    public String session = null;

    public processRecord( Process nm, String sess)
    {
        this.p = nm;
        this.session = new String(sess);

    }

}
