/*
 * Spinner adapter with a fixed number of items, where the item at position p displays p+1 in
 * black, at 14 sp in the closed spinner and at 18 sp in the drop-down list. A supplied convertView
 * is cast to TextView and reused, and otherwise a new TextView is made from the stored context.
 */
package uk.co.welnolio.DDummy;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

public class mySpinnerAdapter implements SpinnerAdapter
{
    int count;
    Context ctx;
    public mySpinnerAdapter(Context ctx, int c)
    {
        this.count = c;
        this.ctx = ctx;
    }
    /**
     * The item list never changes, so observers are ignored.
     */
    public void registerDataSetObserver (DataSetObserver observer)
    {
    }
    public void unregisterDataSetObserver (DataSetObserver observer)
    {

    }
    public int getCount()
    {
        return this.count;
    }

    public Object getItem(int position)
    {
        // Returns the zero-based position as text, while the views show the position plus one.
        return Integer.toString(position);
    }
    public long getItemId(int position)
    {
        return position;
    }
    public boolean hasStableIds()
    {
        return(true);
    }
    public View getView(int position,
                        View convertView,
                        ViewGroup parent)
    {
        TextView t;

         if (convertView == null)
         {
             t = new TextView(ctx);
         }
         else
         {
            t = (TextView) convertView;
         }
         t.setText( "" + (position + 1));
         t.setTextSize(14);
         t.setEnabled(true);
         t.setTextColor(Color.BLACK);
         return t;
    }
    public int getItemViewType(int position)
    {
        return(0);
    }

    public int getViewTypeCount()
    {
        return(1);
    }

    /**
     * Reports non-empty even when count is zero.
     */
    public boolean isEmpty()
    {
        return(false);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        TextView t;

        if (convertView == null)
        {
            t = new TextView(ctx);
        }
        else
        {
            t = (TextView) convertView;
        }
        t.setText( "" + (position + 1));
        t.setTextSize(18);
        t.setEnabled(true);
        t.setTextColor(Color.BLACK);

        return t;
    }

}
