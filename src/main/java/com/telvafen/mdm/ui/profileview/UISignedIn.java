/*
 * Shows the signed-in profile screen: account, server, connection and monitoring status, plus a
 * toggle that starts or stops the agent service and a confirmed sign-out. onCreate binds the
 * views, mirrors the agent state with refreshStatus and only then attaches the listeners. While
 * the activity is resumed, a receiver for the two status broadcasts re-runs refreshViews,
 * refreshStatus and loadSavedValues, and sends the user to sign-in once the session id is empty.
 * The mirroring flag is shared between refreshStatus and the toggle listener, and isTransitioning
 * decides between the content panel and the logging-off panel.
 */
package com.telvafen.mdm.ui.profileview;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.telvafen.mdm.R;
import com.telvafen.mdm.ui.UIAbout;
import com.telvafen.mdm.ui.UIAboutCEP;
import com.telvafen.mdm.ui.UIHistory;
import com.telvafen.mdm.ui.UISettings;
import com.telvafen.mdm.util.ViewUtils;
import com.telvafen.mdm.network.AppSettings;
import com.telvafen.mdm.network.ForcedCommands;
import com.telvafen.mdm.network.Prefs;
import com.telvafen.mdm.status.AgentState;
import com.telvafen.mdm.ui.NotificationHelper;

public class UISignedIn extends UIBaseProfileView {

  private TextView deviceNameValue;
  private TextView accountNameValue;
  private TextView mdmServerValue;
  private TextView usernameValue;
  private TextView connectionValue;
  private TextView callHistoryStatus;
  private TextView locHistoryStatus;
  private TextView dataUsageStatus;
  private LinearLayout loggingOffLayout;
  private LinearLayout contentLayout;
  private LinearLayout deviceMonitoringLayout;
  private LinearLayout callHistoryImgLayout;
  private LinearLayout locHistoryImgLayout;
  private LinearLayout dataUsageImgLayout;
  private LinearLayout usernameImgLayout;
  private Button signOutButton;
  private ToggleButton loginToggle;
  /** Set while refreshStatus mirrors the agent's state on the toggle. */
  private boolean mirroring;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
    setTitle(R.string.activity_title);
    setContentView(R.layout.uisignedin);
    signOutButton = (Button) findViewById(R.id.btnSignout);
    loginToggle = (ToggleButton) findViewById(R.id.btnLoginLogout);
    loggingOffLayout = (LinearLayout) findViewById(R.id.lytLoggingOff);
    contentLayout = (LinearLayout) findViewById(R.id.lytContent);
    deviceMonitoringLayout = (LinearLayout) findViewById(R.id.lytDeviceMonitoring);
    callHistoryImgLayout = (LinearLayout) findViewById(R.id.lytCallHistoryImg);
    locHistoryImgLayout = (LinearLayout) findViewById(R.id.lytLocHistoryImg);
    dataUsageImgLayout = (LinearLayout) findViewById(R.id.lytDataUsageImg);
    usernameImgLayout = (LinearLayout) findViewById(R.id.lytUsernameImg);
    deviceNameValue = (TextView) findViewById(R.id.lblDeviceNameValue);
    accountNameValue = (TextView) findViewById(R.id.lblAccountNameValue);
    mdmServerValue = (TextView) findViewById(R.id.lblMDMServerValue);
    usernameValue = (TextView) findViewById(R.id.lblUsernameValue);
    connectionValue = (TextView) findViewById(R.id.lblConnectionValue);
    callHistoryStatus = (TextView) findViewById(R.id.lblCallHistOnoff);
    locHistoryStatus = (TextView) findViewById(R.id.lblLocHistOnOff);
    dataUsageStatus = (TextView) findViewById(R.id.lblDataUsageOnOff);

    // Called before bindListeners, so this first setChecked reaches no listener at all.
    refreshStatus();

    bindListeners();
    super.onCreate(savedInstanceState);
  }

  final void refreshStatus() {
    // The flag brackets only setChecked. If the checked state changes, the listener still runs
    // refreshViews but returns before starting or stopping the service.
    mirroring = true;
    loginToggle.setChecked(AgentState.instance.isRunning());
    mirroring = false;

    // Each line turns a boolean setting into on/off text, and these labels change only when this
    // method runs.
    callHistoryStatus.setText(ViewUtils.getOnOffText(this, AppSettings.instance.getAllowCallHistory(this)));
    locHistoryStatus.setText(ViewUtils.getOnOffText(this, AppSettings.instance.getTrackingMode(this)));
    dataUsageStatus.setText(ViewUtils.getOnOffText(this, AppSettings.instance.getSendDataUsage(this)));
  }

  /**
   * Active only between onResume and onPause. Both actions get the same refresh, and only
   * NEW_SETTINGS adds a toast.
   */
  private BroadcastReceiver statusReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context paramContext, Intent paramIntent) {
      // refreshViews reads the toggle before refreshStatus updates it. If refreshStatus then flips
      // the toggle, the listener runs refreshViews again with the new state.
      refreshViews();
      refreshStatus();
      loadSavedValues();
      if (paramIntent.getAction().equals("com.telvafen.mdm.NEW_SETTINGS")) {
        Toast.makeText(UISignedIn.this, getString(R.string.new_settings), Toast.LENGTH_LONG).show();
      }
      String sessionID = Prefs.instance.getSessionId(paramContext);
      // Null and empty both count as signed out, so a cleared session sends the user to sign-in on
      // the next broadcast.
      if (sessionID == null || sessionID.length() == 0) {
        switchToSignIn(true);
      }
    }
  };

  @Override
  protected void onResume() {
    super.onResume();
    refreshStatus();
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.telvafen.mdm.NEW_SETTINGS");
    filter.addAction("com.telvafen.mdm.NEW_STATUS");
    // Registered here and unregistered in onPause, so the screen only reacts to broadcasts while
    // it is in the foreground.
    registerReceiver(statusReceiver, filter);
    // A new user, with no session yet, lands on the sign-in screen.
    if (Prefs.instance.getSessionId(this).length() == 0) {
      switchToSignIn(true);
    }

  }

  @Override
  protected void onPause() {
    super.onPause();
    // Stays null until the sign-out button is first clicked. The dialog is dismissed so it does
    // not stay open over a paused activity.
    if (signOutDialog != null && signOutDialog.isShowing()) {
      signOutDialog.dismiss();
    }
    unregisterReceiver(statusReceiver);
  }

  @Override
  protected final void bindListeners() {
    signOutButton.setOnClickListener(signOutClickListener);
    // Android calls this whenever the checked state changes, including through setChecked in
    // refreshStatus. That one only mirrors the agent's state, so only a change by the user starts
    // or stops the service.
    loginToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Runs even while mirroring, because the history icons and the toggle's enabled state
        // depend on the checked value.
        refreshViews();
        if (mirroring) {
          return;
        }
        if (!isChecked) {
          // A change by the user to off stores close state 2, stops the service and clears its
          // notifications. A change to on only asks AgentState to start the service.
          Prefs.instance.setClose(UISignedIn.this, 2);
          AgentState.instance.stopService();
          NotificationHelper.cancelAllNotifications(UISignedIn.this);
        } else {
          AgentState.instance.startMdmService(UISignedIn.this);
        }

      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    boolean transitioning = isTransitioning();
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.signedinmenu, menu);
    // Sync is offered only while the agent runs and no sign-out is in progress. refreshViews
    // invalidates the menu so this is recomputed when either changes.
    menu.findItem(R.id.menu_syncprofile).setVisible(AgentState.instance.isRunning() && !transitioning);
    return true;
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {

    switch (item.getItemId()) {
    case R.id.menu_syncprofile:
      // A manual sync refreshes the location and queues forced command 9, then confirms with a
      // short toast.
      AgentState.instance.updateLocation(this);
      ForcedCommands.queueCommand(this, 9, true);
      Toast.makeText(this, R.string.desc_update_request, Toast.LENGTH_SHORT).show();
      return true;
    case R.id.menu_history:
      startActivity(new Intent(this, UIHistory.class));
      return true;
    case R.id.menu_settings:
      startActivity(new Intent(this, UISettings.class));
      return true;
    case R.id.menu_about:
      startActivity(new Intent(this, UIAbout.class));
      return true;
    case R.id.menu_about_cep:
      startActivity(new Intent(this, UIAboutCEP.class));
      return true;

    default:
      return super.onMenuItemSelected(featureId, item);
    }
  }

  @Override
  protected final void refreshViews() {
    boolean transitioning = isTransitioning();

    // The content and logging-off panels are complementary: exactly one is visible, depending on
    // isTransitioning.
    ViewUtils.setVisible(contentLayout, !transitioning);
    loggingOffLayout.setVisibility(ViewUtils.toVisibility(transitioning));

    signOutButton.setVisibility(ViewUtils.toVisibility(AppSettings.instance.getAllowAcc(this)));
    // The monitoring section is hidden when monitoring settings are enforced, so the user only
    // sees it when they may change it.
    deviceMonitoringLayout.setVisibility(ViewUtils.toVisibility(!AppSettings.instance.getEnforceMonSett(this)));
    usernameImgLayout.setVisibility(ViewUtils.toVisibility(AppSettings.instance.getSupportMonSett(this)));

    // The on/off icons for call, location and data history are shown only when the toggle is on
    // and no transition is running.
    boolean loggedIn = loginToggle.isChecked() && !transitioning;
    ViewUtils.setVisible(callHistoryImgLayout, loggedIn);
    ViewUtils.setVisible(locHistoryImgLayout, loggedIn);
    ViewUtils.setVisible(dataUsageImgLayout, loggedIn);

    int status = AgentState.instance.getStatus();
    // The toggle is locked while the agent status is 4 or 12, or during a transition, which also
    // covers status 13. For example, status 12 gives enableButton false, and status 5 with no
    // transition gives true.
    boolean enableButton = !(status == 4 || status == 12 || transitioning);

    loginToggle.setEnabled(enableButton);
    // invalidateOptionsMenu exists only from API 11. Below that, onCreateOptionsMenu is not rerun
    // here.
    if (Build.VERSION.SDK_INT >= 11) {
      invalidateOptionsMenu();
    }
  }

  @Override
  protected final void loadSavedValues() {

    accountNameValue.setText(Prefs.instance.getDomain(this));

    // Shows the agent's current status text in the device name field.
    deviceNameValue.setText(AgentState.instance.statusText);

    connectionValue.setText(getConnText());

    String serverText = formatServerAddress(Prefs.instance.getServer(this), Prefs.instance.getPort(this));
    mdmServerValue.setText(serverText);

    String username = Prefs.instance.getAccount(this);
    // A null or empty account is shown as the anonymous label rather than a blank field.
    if (username != null && username.length() != 0) {
      usernameValue.setText(username);
    } else {
      usernameValue.setText(R.string.txt_anonymous);
    }

  }

  private String getConnText() {
    ConnectivityManager cm = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
    String status;
    // With no active network the label reads disconnected. Otherwise it joins the network type and
    // subtype, and appends the local IP in parentheses when one is found; for example, type MOBILE
    // and subtype LTE with an IP give "MOBILE LTE (ip)".
    if (cm.getActiveNetworkInfo() == null) {
      status = this.getString(R.string.tlt_status_disconnected);
    } else {
      String ip = AgentState.getLocalIpAddress(this);
      if (ip != null) {
        status = String.format(
            "%s %s (%s)",
            cm.getActiveNetworkInfo().getTypeName(),
            cm.getActiveNetworkInfo().getSubtypeName(),
            ip);
      } else {
        status = String.format(
            "%s %s",
            cm.getActiveNetworkInfo().getTypeName(),
            cm.getActiveNetworkInfo().getSubtypeName());
      }
    }

    return status;
  }

  /**
   * Sign-out always asks for confirmation first. The dialog is kept in signOutDialog so onPause
   * can dismiss it.
   */
  private final View.OnClickListener signOutClickListener = new View.OnClickListener() {

    @Override
    public final void onClick(View v) {

      AlertDialog.Builder builder = new AlertDialog.Builder(UISignedIn.this);
      builder.setPositiveButton(
          R.string.btn_Signout,
          new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int id) {
              // Newer builds sign out through the logging-off state plus a background check. Otherwise settings,
              // notifications and roaming data are reset here before returning to sign-in.
              if (Prefs.instance.buildVersion >= 775) {
                setSignInMode();
                ForcedCommands.startBackgroundCheck(UISignedIn.this);
              } else {
                // Stores close state 2, as the toggle does, then resets the profile and monitoring
                // flags before leaving for sign-in.
                Prefs.instance.setClose(UISignedIn.this, 2);
                applyProfile("", "device-management.example", 587);
                AppSettings.instance.setUseUserSett(UISignedIn.this, false);
                AppSettings.instance.setEnforceMonSett(UISignedIn.this, true);
                AppSettings.instance.setAllowLANRemoteControl(UISignedIn.this, true);
                NotificationHelper.cancelAllNotifications(UISignedIn.this);
                UISignedIn.this.switchToSignIn(false);
                // Roaming data is reset after switching to sign-in, so it also starts fresh for
                // the next session.
                AgentState.instance.getDataRoamingInfo(UISignedIn.this).reset();
              }
            }
          });
      // A null listener means Cancel only closes the dialog and changes no state.
      builder.setNegativeButton(R.string.cancel, null);
      builder.setMessage(R.string.signout_dlg_txt).setTitle(R.string.btn_Signout);
      signOutDialog = builder.create();
      signOutDialog.show();
    }
  };

  /**
   * Package-private and null until the first sign-out click. onPause checks for null before using
   * it.
   */
  AlertDialog signOutDialog;

  /**
   * The view is transitioning while dispMode is 3 (logging off) or the agent status is 13.
   */
  private boolean isTransitioning() {
    return (dispMode == 3 || AgentState.instance.getStatus() == 13);
  }

}
