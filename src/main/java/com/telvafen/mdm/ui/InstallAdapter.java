/*
 * Fills each row of the install list from a cursor: the title comes from the ApplicationName
 * column and the caption from the State column. The adapter keeps its own reference to the cursor
 * it was given and moves it to the right row for every call. It inflates the listcomplex layout
 * only when no row view is offered for reuse.
 */
package com.telvafen.mdm.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.telvafen.mdm.R;

final class InstallAdapter extends SimpleCursorAdapter {
    private Cursor cursor;
    final UIInstallList list;
    private Context context;
    private int layoutId;

    public InstallAdapter(UIInstallList list, Context context, Cursor c, String[] from, int[] to) {
        super(context, R.layout.listcomplex, c, from, to);
        this.list = list;
        cursor = c;
        this.context = context;
        layoutId = R.layout.listcomplex;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutId, null);
        }
        // The cursor must be moved first, because both column reads below use the current row.
        // getColumnIndexOrThrow throws if a column is missing from the query.
        cursor.moveToPosition(position);
        ((TextView) v.findViewById(R.id.list_complex_title)).setText(cursor.getString(cursor.getColumnIndexOrThrow("ApplicationName")));
        TextView status = (TextView) v.findViewById(R.id.list_complex_caption);
        int statusId = cursor.getInt(cursor.getColumnIndexOrThrow("State"));
        // Only states 6 and 7 have a caption; any other state clears the text of a reused row.
        if (statusId == 6) {
            status.setText(context.getString(R.string.lst_status_is) + " " + context.getString(R.string.lst_ignored_install));
        } else if (statusId == 7) {
            status.setText(context.getString(R.string.lst_status_is) + " " + context.getString(R.string.lst_ignored_uninstall));
        } else {
            status.setText("");
        }
        return v;
    }
}
