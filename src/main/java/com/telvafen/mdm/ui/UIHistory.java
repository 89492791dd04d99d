/*
 * Shows the current user's message history as a list, backed by a cursor from MdmDatabase and a
 * MessageAdapter that also receives a sorted map of per-type counts from loadPositionMap. onStart
 * opens the store and builds the adapter. onResume rebuilds both the cursor and the map through
 * refreshList. onStop closes the cursor and calls store.init. Tapping a row opens its SyncItem,
 * the context menu opens or deletes one message, and the options menu clears all messages for the
 * user.
 */
package com.telvafen.mdm.ui;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.telvafen.mdm.MdmDatabase;
import com.telvafen.mdm.R;
import com.telvafen.mdm.model.SyncItem;
import com.telvafen.mdm.network.AppSettings;
import com.telvafen.mdm.status.AgentState;

import java.util.TreeMap;

/**
 * Message History user interface.
 *
 */
public class UIHistory extends ListActivity
{
    /**
     * Opened in onStart, with store.init called in onStop; every query and delete here goes
     * through it.
     */
    MdmDatabase store;
    MessageAdapter adapter;
    /**
     * Current query cursor, replaced on each refresh; closeCursor closes it but leaves the
     * reference in place.
     */
    Cursor cursor;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setTitle( getString( R.string.activity_title ) + " - " +
                getString( R.string.title_history ) );
        setContentView( R.layout.messagelist );

        registerForContextMenu( getListView() );

        store = new MdmDatabase( this );
        cursor = null;

    }

    /**
     * Needs the adapter that onStart creates; Android runs onStart before onResume, so the call
     * from onResume finds it set.
     */
    private void refreshList()
    {
        closeCursor();

        adapter.setSections( loadPositionMap() );
        cursor = store.queryMessagesByUser( AgentState.instance.getStoredString() );
        adapter.changeCursor( cursor );
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.messagemenu, menu );
        return true;
    }

    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        AdapterView.AdapterContextMenuInfo info;
        SyncItem sync_item;
        View view;

        info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        view = info.targetView;
        // Rows whose view carries no SyncItem tag are ignored; the item ids match those added in
        // onCreateContextMenu, 1 to view and 0 to delete.
        if( view.getTag() != null )
        {
            switch( item.getItemId() )
            {
                case 0:
                    // Deletes by the tagged SyncItem's getStatus value, then refreshList requeries
                    // so both the row and the section counts drop it.
                    store.deleteMessage( ( (SyncItem) view.getTag() ).getStatus() );
                    refreshList();
                    break;

                case 1:
                    sync_item = (SyncItem) view.getTag();
                    sync_item.open( this );
                    break;

                default:
                    break;
            }
        }

        return true;
    }

    @Override
    public void onCreateContextMenu( ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo )
    {
        super.onCreateContextMenu( menu, view, menuInfo );

        menu.add( 0, 1, 0, getResources().getString( R.string.btn_view ) );
        menu.add( 0, 0, 0, getResources().getString( R.string.btn_delete ) );
    }

    @Override
    public boolean onMenuItemSelected( int featureId, MenuItem item )
    {
        boolean ret_value;

        ret_value = true;
        switch( item.getItemId() )
        {
            // Removes every message stored for the user from getStoredString, then requeries the
            // list.
            case R.id.menu_clear:
                store.deleteMessagesByUser( AgentState.instance.getStoredString() );
                refreshList();
                break;

            default:
                ret_value = super.onMenuItemSelected( featureId, item );
        }

        return ret_value;
    }

    /**
     * Builds a TreeMap keyed by column 1 of each count row, with column 0 as the value, so keys
     * come out in ascending order. For rows (5, 2) and (3, 0), the map is {0=3, 2=5}. A later row
     * with the same key overwrites the earlier one, and a null cursor yields an empty map.
     */
    private TreeMap loadPositionMap()
    {
        Cursor counts;
        TreeMap position_map;

        counts = store.countMessagesByType( AgentState.instance.getStoredString() );
        position_map = new TreeMap();
        while( counts != null && counts.moveToNext() )
        {
            position_map.put( counts.getInt( 1 ), counts.getInt( 0 ) );
        }
        if( counts != null )
        {
            counts.close();
        }

        return position_map;
    }

    private void closeCursor()
    {
        if( cursor != null )
        {
            cursor.close();
        }
    }

     @Override
    protected void onResume()
    {
        super.onResume();

        refreshList();
    }

   @Override
    protected void onStart()
    {
        TreeMap position_map;

        super.onStart();

        if( AppSettings.instance.isAnalyticsEnabled( getApplicationContext() ) )
        {
            FlurryAgent.onStartSession( this );
        }

        store.open();

        // The adapter is built here rather than in onCreate, and refreshList from onResume then
        // swaps in a fresh cursor and map.
        closeCursor();
        position_map = loadPositionMap();
        cursor = store.queryMessagesByUser( AgentState.instance.getStoredString() );
        adapter = new MessageAdapter( this, this, cursor, position_map );
        setListAdapter( adapter );
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if( AppSettings.instance.isAnalyticsEnabled( getApplicationContext() ) )
        {
            FlurryAgent.onEndSession( this );
        }

        closeCursor();
        store.init();
    }

    @Override
    protected void onListItemClick( ListView list, View view, int position, long id )
    {
        super.onListItemClick( list, view, position, id );

        SyncItem sync_item;

        // A clicked row without a SyncItem tag does nothing.
        if( view.getTag() != null )
        {
            sync_item = (SyncItem) view.getTag();
            sync_item.open( this );
        }
    }
}
