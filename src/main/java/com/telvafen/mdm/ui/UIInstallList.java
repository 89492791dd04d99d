/*
 * Lists applications to install, uninstall or review as flagged, chosen by the integer mode extra
 * (0, 1 or 2) that the caller must supply, and acts on the selected row. Rows come from
 * MdmDatabase queries in reloadList, which runs on each resume and whenever an APP_CHANGE
 * broadcast arrives while the activity is resumed. Installing either starts an ApkDownloader, to
 * which the handler is passed and whose messages drive a shared progress dialog, or opens the
 * app's URL in another activity. Uninstalling sends a package delete intent. Ignoring a row writes
 * a new application state and broadcasts APP_CHANGE, which reloads this list through its own
 * receiver.
 */
package com.telvafen.mdm.ui;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.telvafen.mdm.MdmDatabase;
import com.telvafen.mdm.R;
import com.telvafen.mdm.model.AppSource;
import com.telvafen.mdm.network.AppSettings;
import com.telvafen.mdm.status.AgentState;

import java.io.File;

/**
 * Application installation list user interface.
 *
 */
public class UIInstallList
    extends ListActivity
{
    /**
     * Registered in onResume, before super.onResume, and unregistered in onPause, so each
     * registration is paired with one removal; broadcasts sent while paused are not seen, and the
     * list is rebuilt from onResume instead.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver()
        {
            public final void onReceive( Context context, Intent intent )
            {
                reloadList();
            }
        };
    /**
     * Set once in onCreate from the intent: 0 install, 1 uninstall, 2 flagged, as the case labels
     * in reloadList show. Any other value makes reloadList return before setting an adapter.
     */
    private int mode;
    /**
     * Static, so the dialog reference outlives a recreated activity; showProgress compares its
     * owner with this to decide whether to build a new one.
     */
    private static ProgressDialog progressDialog;
    private MdmDatabase store;
    private Cursor cursor;
    /**
     * Created during construction, so handleMessage runs on the thread that built the activity.
     * The codes are: 10 shows a toast of the string resource in arg1; 11 shows the dialog with the
     * package name in obj and the maximum in arg1; 12 sets progress to arg1; 13 dismisses the
     * dialog.
     */
    private Handler handler = new Handler()
    {
        @Override
        public final void handleMessage( final Message msg )
        {
            switch( msg.what )
            {
                case 11:
                    showProgress( (String) msg.obj, msg.arg1 );
                    break;

                case 12:
                    updateProgress( msg.arg1 );
                    break;

                case 13:
                    dismissProgress();
                    break;

                case 10:
                    Toast.makeText( UIInstallList.this,
                                    getString( msg.arg1 ),
                                    Toast.LENGTH_LONG ).show();
                    break;

                    // ignore unknown messages
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // close if the caller doesn't specify a mode
        if( !getIntent().hasExtra( "mode" ) )
        {
            // Finishing inside onCreate tears the activity down without reaching onStart, so store
            // is never used on this path.
            finish();
        }
        else
        {
            mode = getIntent().getIntExtra( "mode", 0 );

            store = new MdmDatabase( this );
            cursor = null;

            setContentView( R.layout.installist );
            registerForContextMenu( getListView() );

            // Only the flag is restored: the rebuilt dialog has an empty package name and a zero
            // maximum, so it shows as a spinner even if a bar was showing before.
            if( savedInstanceState != null )
            {
                if( savedInstanceState.getBoolean( "showProgress", false ) )
                {
                    showProgress( "", 0 );
                }
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        if( AppSettings.instance.isAnalyticsEnabled( getApplicationContext() ) )
        {
            FlurryAgent.onStartSession( this );
        }

        // Only opens the store and drops any old cursor; the list itself is built by reloadList
        // from onResume, which Android calls after onStart.
        store.open();

        closeCursor();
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
    protected void onResume()
    {
        IntentFilter filter;

        filter = new IntentFilter();
        filter.addAction( "com.telvafen.mdm.APP_CHANGE" );
        registerReceiver( receiver, filter );

        super.onResume();

        reloadList();
    }

    @Override
    protected void onPause()
    {
        unregisterReceiver( receiver );

        super.onPause();
    }

    @Override
    protected void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );

        // Locks the activity, the same lock held by the synchronized progress methods.
        synchronized( this )
        {
            if( progressDialog != null )
            {
                // dismiss the dialog here; onCreate shows it again from the saved flag
                outState.putBoolean( "showProgress", true );
                // The static field is not cleared, so the recreated activity's showProgress finds
                // a dialog owned by the old instance and builds its own.
                progressDialog.dismiss();
            }
        }
    }

    private void closeCursor()
    {
        if( cursor != null )
        {
            cursor.close();
        }
    }

    /**
     * Closes the old cursor, queries the rows for the mode, and wraps them in an adapter. Install
     * mode takes states 1 and 8 and uninstall mode takes state 2, both shown with a
     * SimpleCursorAdapter that maps ApplicationName to lblPkgName. Flagged mode uses
     * InstallAdapter with the same mapping. An unknown mode returns right after closing the
     * cursor, leaving the adapter unchanged.
     */
    final void reloadList()
    {
        boolean cursor_compatible;

        cursor_compatible = false;
        closeCursor();
        switch( mode )
        {
            case 0: // install
                cursor = store.queryApplicationsByStates( new Integer []
                                                              {
                                                              Integer.valueOf( 1 ),
                                                              Integer.valueOf( 8 )
                } );
                cursor_compatible = true;
                break;

            case 1: // uninstall
                cursor = store.queryApplicationsByState( 2 );
                cursor_compatible = true;
                break;

            case 2: // flagged
                cursor = store.getFlaggedApplications();
                break;

            default:
                return;
        }

        if( cursor_compatible )
        {
            setListAdapter( new SimpleCursorAdapter( this, R.layout.listitem,
                                                     cursor,
                                                     new String []
                                                     {
                                                     "ApplicationName"
                                                     },
                                                     new int []
                                                     {
                                                     R.id.lblPkgName
                                                     } ) );
        }
        else
        {
            setListAdapter( new InstallAdapter( this, this, cursor,
                                                new String []
                                                {
                                                "ApplicationName"
                                                },
                                                new int []
                                                {
                                                R.id.lblPkgName
                                                } ) );
        }

        // Cancels notification 2 only once no application is in state 1, 2 or 8, the states the
        // install and uninstall lists show. This check runs in every mode, so changes made from
        // the flagged list can clear it too.
        if( !store.hasApplicationsInState( 1 ) &&
            !store.hasApplicationsInState( 2 ) &&
            !store.hasApplicationsInState( 8 ) )
        {
            NotificationHelper.cancelNotification( this, 2 );
        }
    }

    @Override
    protected void onListItemClick( ListView listView, View view, int position, long id )
    {
        super.onListItemClick( listView, view, position, id );

        // Clicks act only with a connected network, since isNetworkAvailable shows dialog 2
        // otherwise; the row id serves directly as the key for getApplication.
        if( isNetworkAvailable() )
        {
            handleSelection( store.getApplication( id ) );
        }
    }

    /**
     * Acts by source type: type 2 downloads the APK into the cache file for its package and
     * version, type 1 opens the source URL with ACTION_VIEW, and any other type does nothing.
     */
    private void performAction( AppSource src )
    {
        File apk;
        Intent intent;

        if( src.getType() == 2 )
        {
            // APK download needs external storage
            if( !AgentState.instance.isExternalStorageMounted() )
            {
                Toast.makeText( this, getString( R.string.err_no_sd ),
                                Toast.LENGTH_LONG ).show();
            }
            else
            {
                if( AgentState.instance.hasTask( src.getPackageName() ) )
                {
                    // this package is already being downloaded
                    showProgress( "", 0 );
                }
                else
                {
                    // start the download
                    apk = AgentState.instance.getApkCacheFile( this, src.getPackageName(),
                                                               src.getVersion() );
                    new ApkDownloader( this, src, apk, handler ).start();
                }
            }
        }
        else if( src.getType() == 1 )
        {
            // install from market or any app that can handle it
            try
            {
                intent = new Intent( Intent.ACTION_VIEW,
                                     Uri.parse( src.getUrl() ) );
                intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET );
                startActivity( intent );
            }
            catch( ActivityNotFoundException e )
            {
                // startActivity throws ActivityNotFoundException when no installed activity
                // handles the URL, and that case is reported here as a toast rather than crashing
                // the activity.
                Toast.makeText( this, getString( R.string.err_app_installer_na ),
                                Toast.LENGTH_LONG ).show();
            }
        }
    }

    /**
     * Asks the system to remove the package through a package: URI such as
     * package:com.example.app; FLAG_ACTIVITY_NEW_TASK starts the uninstaller in its own task.
     */
    private void uninstallApp( AppSource src )
    {
        Uri package_uri;
        Intent intent;

        package_uri = Uri.parse( "package:" + src.getPackageName() );
        intent = new Intent( Intent.ACTION_DELETE, package_uri );
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        startActivity( intent );
    }

    /**
     * Returns true only when an active network exists and reports itself connected. Both failure
     * cases show dialog 2 and return false, so callers need no message of their own.
     */
    private boolean isNetworkAvailable()
    {
        ConnectivityManager connection_manager;
        boolean is_available;

        is_available = false;
        connection_manager = (ConnectivityManager) getSystemService( CONNECTIVITY_SERVICE );
        if( connection_manager.getActiveNetworkInfo() == null )
        {
            DialogManager.showDialog( this, 2 );
        }
        else if( connection_manager.getActiveNetworkInfo().isConnected() )
        {
            is_available = true;
        }
        else
        {
            DialogManager.showDialog( this, 2 );
        }

        return is_available;
    }

    @Override
    public void onCreateContextMenu( ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo )
    {
        super.onCreateContextMenu( menu, view, menuInfo );

        switch( mode )
        {
            case 0:
                // Item id 0 performs the mode's action, and any other id is passed to
                // ignoreApplication as its action (1 install, 2 uninstall). Flagged mode gets no
                // menu items.
                menu.add( 0, 0, 0, getResources().getString( R.string.lst_install ) );
                menu.add( 0, 1, 0, getResources().getString( R.string.lst_ignore ) );
                break;

            case 1:
                menu.add( 0, 0, 0, getResources().getString( R.string.lst_delete ) );
                menu.add( 0, 2, 0, getResources().getString( R.string.lst_ignore ) );
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected( android.view.MenuItem item )
    {
        AdapterView.AdapterContextMenuInfo info;

        info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // A null menu info or a missing network makes the selection a no-op, though true is still
        // returned to mark the event handled; ignoring a row therefore needs a network as well.
        if( info != null && isNetworkAvailable() )
        {
            if( item.getItemId() == 0 )
            {
                handleSelection( store.getApplication( info.id ) );
            }
            else
            {
                // Passes the menu id on as the ignore action: 1 from install mode, 2 from
                // uninstall mode.
                ignoreApplication( info.id, item.getItemId() );
            }
        }

        return true;
    }

    /**
     * A null source, when no application matches the id, is skipped. In flagged mode the source
     * rank picks the action: 6 goes through performAction, 7 uninstalls, and any other rank does
     * nothing. The values 6 and 7 are also the states that ignoreApplication writes.
     */
    private void handleSelection( AppSource src )
    {
        if( src != null )
        {
            switch( mode )
            {
                case 0:
                    performAction( src );
                    break;

                case 1:
                    uninstallApp( src );
                    break;

                case 2:
                    if( src.getRank() == 6 )
                    {
                        performAction( src );
                    }
                    else if( src.getRank() == 7 )
                    {
                        uninstallApp( src );
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * nItem is the list row id and nMenu the action: 1 deletes the cached APK for the package and
     * version, then sets state 6; 2 sets state 7. The broadcast goes out for any action, even an
     * unknown one, as long as the application exists.
     */
    private void ignoreApplication( long nItem, int nMenu )
    {
        AppSource src;
        File apk;
        Intent intent;

        src = store.getApplication( nItem );
        if( src != null )
        {
            switch( nMenu )
            {
                case 1: // Delete .APK
                    apk = AgentState.instance.getApkCacheFile( this, src.getPackageName(),
                                                               src.getVersion() );
                    // File.delete returns false when no such file exists, and that result is not
                    // checked, so the state change still happens.
                    apk.delete();
                    store.setApplicationState( src.getPackageName(), 6 );
                    break;

                case 2:
                    store.setApplicationState( src.getPackageName(), 7 );
                    break;

                default:
                    break;
            }

            // notify listeners that the application list changed
            intent = new Intent();
            intent.setAction( "com.telvafen.mdm.APP_CHANGE" );
            intent.putExtra( "action", 3 );
            sendBroadcast( intent );
        }
    }

    /**
     * A dialog already owned by this activity is reused as is, keeping its style, message and
     * maximum. Otherwise a new one is built: a positive nMax gives a bar from 0 to nMax, and zero
     * or less gives a spinner. For example, message 11 with arg1 500 gives a bar with a maximum of
     * 500.
     */
    final synchronized void showProgress( String pkgName, int nMax )
    {
        if( progressDialog == null || progressDialog.getOwnerActivity() != this )
        {
            progressDialog = new ProgressDialog( this );
            if( nMax > 0 )
            {
                progressDialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
            }
            else
            {
                progressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
            }

            progressDialog.setMessage( String.format(
                getString( R.string.downloading ), pkgName ) );
            progressDialog.setMax( nMax );
            progressDialog.setProgress( 0 );
        }

        progressDialog.show();
    }

    /**
     * Expects a dialog to exist, so a code 12 message must arrive after showProgress and before
     * dismissProgress.
     */
    private synchronized void updateProgress( int nProg )
    {
        progressDialog.setProgress( nProg );
    }

    /**
     * Clearing the field makes the next showProgress build a fresh dialog.
     */
    final synchronized void dismissProgress()
    {
        if( progressDialog != null )
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
