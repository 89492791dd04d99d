/*
 * Lists messages from a cursor, grouped under header rows. The grouping comes from a map of
 * section type to the number of cursor rows in that section, taken in key order. Each list
 * position is either a header or a message. isHeaderPosition decides which, and as a side effect
 * sets sectionType and sectionOffset; getView, newView and bindView then read these, along with
 * the headerRow flag. Because of this shared state, every view must be built through getView,
 * which runs the check before inflating and binding.
 */
package com.telvafen.mdm.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.telvafen.mdm.MdmDatabase;
import com.telvafen.mdm.R;
import com.telvafen.mdm.model.SyncItem;

import java.util.Collections;
import java.util.Enumeration;
import java.util.TreeMap;

final class MessageAdapter extends CursorAdapter {
    private TreeMap sections;
    private int position;
    final UIHistory history;
    private int sectionType;
    private int sectionOffset;
    private boolean headerRow;

    public MessageAdapter(UIHistory history, Context context, Cursor cursor, TreeMap sections) {
        super(context, cursor);
        this.history = history;
        this.sections = sections;
    }

    public final void setSections(TreeMap sections) {
        this.sections = sections;
    }

    /**
     * Each section adds one header row, so sections {1:2, 2:3} with five cursor rows give 7 rows.
     */
    public final int getCount() {
        return getCursor().getCount() + sections.size();
    }

    public final int getViewTypeCount() {
        return 2;
    }

    public final boolean isEnabled(int pos) {
        return !isHeaderPosition(pos);
    }

    /**
     * Walks the sections, adding each one's size plus one for its header. With {1:2, 2:3},
     * position 3 equals the running total 3 and is the header of type 2. Position 4 falls inside
     * the second section and maps to cursor row 4 - 2 = 2, because two headers come before it.
     */
    private boolean isHeaderPosition(int pos) {
        boolean header = false;
        if (pos == 0 && sections.size() > 0) {
            sectionType = (Integer) sections.firstKey();
        } else {
            Enumeration keys = Collections.enumeration(sections.keySet());
            int entryCount = 0;
            int offset = 0;
            do {
                if (!keys.hasMoreElements()) {
                    return true;
                }
                entryCount++;
                int key = (Integer) keys.nextElement();
                offset += ((Integer) sections.get(key)) + 1;
                if (offset == pos) {
                    if (keys.hasMoreElements()) {
                        sectionType = (Integer) keys.nextElement();
                    } else {
                        // If the running total equals the position after the last section, the
                        // header type falls back to 1.
                        sectionType = 1;
                    }
                    return true;
                } else if (offset > pos) {
                    sectionType = key;
                    sectionOffset = pos - entryCount;
                    return header;
                }
            } while (true);
        }
        return true;
    }

    public final View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return headerRow ? inflater.inflate(R.layout.listheader, parent, false) : inflater.inflate(R.layout.listcomplex, parent, false);
    }

    /**
     * Ignores the recycled view and inflates a fresh one every time, since the row kind may differ
     * from the one offered. If the cursor move fails, the view is returned unbound.
     */
    public final View getView(int pos, View v, ViewGroup prnt) {
        this.position = pos;
        headerRow = isHeaderPosition(this.position);
        View view = newView(prnt.getContext(), getCursor(), prnt);
        if (!headerRow) {
            try {
                getCursor().moveToPosition(sectionOffset);
            } catch (Exception e) {
                return view;
            }
        }
        bindView(view, prnt.getContext(), getCursor());
        return view;
    }

    public final void bindView(View v, Context context, Cursor cursor) {
        if (!headerRow) {
            // A null item leaves the row's text and tag as they were inflated.
            SyncItem item = MdmDatabase.readMessage(cursor);
            if (item != null) {
                v.setTag(item);
                ((TextView) v.findViewById(R.id.list_complex_title)).setText(item.getDisplayText());
                ((TextView) v.findViewById(R.id.list_complex_caption)).setText(item.getSentLabel());
                return;
            }
            return;
        }
        String title;
        switch (sectionType) {
            case 1:
                title = this.history.getString(R.string.hst_messages);
                break;
            case 2:
                title = this.history.getString(R.string.hst_urls);
                break;
            case 3:
                title = this.history.getString(R.string.hst_maps);
                break;
            default:
                title = "";
                break;
        }
        ((TextView) v.findViewById(R.id.list_header_title)).setText(title);
    }
}
