/*
 * Tells other apps one read-only fact: whether the agent holds a session id. query builds a
 * one-row, one-column cursor from Prefs on each call. delete, insert and update change nothing and
 * return zero rows or a null Uri.
 */
package com.telvafen.mdm.receivers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.telvafen.mdm.network.Prefs;

public class VersionContentProvider extends ContentProvider {

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.item/vnd.tcx.mdm.version";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(
		        new String[]{"Activation"},
		        1);
		// A non-empty session id counts as activated and gives 1; an empty one gives 0.
		boolean activation = Prefs.instance.getSessionId(getContext()).length() != 0;
		cursor.addRow(new Object[]{ activation ? 1 : 0 });
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

}
