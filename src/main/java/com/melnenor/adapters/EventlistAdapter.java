/*
 * Builds one row view per event map for a list, colouring each row's border by position and
 * highlighting events not yet read. getView inflates a fresh row, fills it from the map keys
 * EventName and EventDescription, and asks DBAdapter.isEventRead about EventId, opening and
 * closing a read handle for each row.
 */
package com.melnenor.adapters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnenor.activities.R;
import com.melnenor.db.DBAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class EventlistAdapter extends BaseAdapter{


    /**
     * The constructor stores the caller's list itself, so the caller's later edits to it become
     * the adapter's rows.
     */
    private ArrayList<HashMap<String,String>> events = new ArrayList<HashMap<String,String>>();
    private DBAdapter dbAdapter;
    private SQLiteDatabase db;
    private Context ctx;

    public EventlistAdapter(ArrayList<HashMap<String,String>> events,Context ctx) {
        this.events = events;
        dbAdapter = new DBAdapter(ctx);
        this.ctx = ctx;
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public Object getItem(int pos) {
        // Returns the position rather than the event map; callers index the events list
        // themselves.
        return pos;
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is not reused, so every call inflates a new row.
        View mainRow  = inflater.inflate(R.layout.eventlist, parent, false);
        LinearLayout border = (LinearLayout)mainRow.findViewById(R.id.border);
        // Borders cycle every three rows: position 0 gets border_color3, 1 gets border_color1, 2
        // gets border_color2, and 3 starts again with border_color3.
        if (position % 3 == 1)
             border.setBackgroundResource(R.drawable.border_color1);
        else if (position % 3 == 2)
            border.setBackgroundResource(R.drawable.border_color2);
        else
            border.setBackgroundResource(R.drawable.border_color3);

        TextView eventName = (TextView)mainRow.findViewById(R.id.eventName);
        TextView eventDescription = (TextView)mainRow.findViewById(R.id.eventDescription);

        eventName.setText(events.get(position).get("EventName"));
        eventDescription.setText(events.get(position).get("EventDescription"));
      
        //Check If Event is previously read Or Not
        db = dbAdapter.getDatabaseinstance(false);
        boolean isRead = dbAdapter.isEventRead( db, events.get(position).get("EventId"));
        // Only unread events get the eventrow drawable; read ones keep the layout's default
        // background.
        if(!isRead){
        	LinearLayout ll_eventrow = (LinearLayout)mainRow.findViewById(R.id.eventrow);
        	ll_eventrow.setBackgroundResource(R.drawable.eventrow);
        }
        db.close();
        return mainRow;
    }
}
