package com.telvafen.mdm.bridge;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * The phone's own stores (contacts, SMS, call log) as the host holds them: each path answers the rows
 * a test put there, whatever the selection.
 */
public class HostProvider extends ContentProvider {
    static final Map<String, MatrixCursor> TABLES = new HashMap<String, MatrixCursor>();

    public static void put(String authority, String path, String[] columns, Object[]... rows) {
        MatrixCursor table = new MatrixCursor(columns);
        for (Object[] row : rows) {
            table.addRow(row);
        }
        TABLES.put(authority + path, table);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor table = TABLES.get(uri.getAuthority() + uri.getPath());
        if (table == null) {
            return null;
        }
        MatrixCursor copy = new MatrixCursor(table.getColumnNames());
        for (table.moveToPosition(-1); table.moveToNext();) {
            Object[] row = new Object[table.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                row[i] = table.getString(i);
            }
            copy.addRow(row);
        }
        return copy;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
