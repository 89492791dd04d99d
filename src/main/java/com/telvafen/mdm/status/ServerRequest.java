/*
 * Base for each client-to-server call. It builds a cloudAPI XML request, sends it over an
 * XmlSocketClient and routes the reply through handleStatus and then handleResponse. Subclasses
 * supply addParams, handleResponse, a request type and a flag mask. The mask bits choose which
 * sections buildRequest appends: auth info for MODE_SESSION, clientInfo for MODE_DEVICE and
 * traffic counters for MODE_DATA. handleStatus reads statusCode and errorMessage after sendRequest
 * returns, and only when it accepts does handleResponse run. execute creates the connection lazily
 * and keeps it for reuse across calls.
 */
package com.telvafen.mdm.status;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.SystemClock;

import xml.ReportBuilder;
import xml.ReportElement;

import com.telvafen.mdm.ProtocolLog;
import com.telvafen.mdm.R;
import com.telvafen.mdm.util.LocalStore;
import com.telvafen.mdm.model.MessageItem;
import com.telvafen.mdm.network.AppSettings;
import com.telvafen.mdm.network.Prefs;
import com.telvafen.mdm.network.StateHolder;
import com.telvafen.mdm.network.TrackedValue;
import com.telvafen.mdm.network.TrafficCounters;
import com.telvafen.mdm.network.TrafficSnapshot;
import com.telvafen.mdm.network.XmlSocketClient;
import com.telvafen.mdm.receivers.LocationIntentService;
import com.telvafen.mdm.ui.DialogManager;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class ServerRequest {
    /**
     * Read by execute, where -1 skips the reconnect prompt, and by DeviceRegistrationRequest,
     * where 10 forces account fields.
     */
    public int errorCode;
    public String errorMessage;
    /**
     * Bit flags tested with & in buildRequest. MODE_UNSPECIFIED (-1) includes all three bits, so
     * it passes every test.
     */
    protected static final int MODE_NONE = 0;
    protected static final int MODE_DEVICE = 1;
    protected static final int MODE_SESSION = 2;
    protected static final int MODE_DATA = 4;
    protected static final int MODE_UNSPECIFIED = -1;
    public final int maxAttempts;
    /**
     * Set after statuses 34 and 35 close the connection, and by AuthRequest.
     */
    public boolean needsRestart;
    public int sequence;
    public int statusCode;
    protected Context context;
    public int priority;
    public String sessionToken;
    /**
     * An empty host or a port of -1 makes execute fall back to the server and port saved in Prefs.
     */
    public String serverHost;
    public int serverPort;
    public int retryDelay;
    public int flags;
    /**
     * Created by the first execute and reused after that. Closed on statuses 34 and 35.
     */
    public XmlSocketClient connection;

    public ServerRequest(final Context context) {
        this.maxAttempts = 4;
        this.needsRestart = false;
        this.statusCode = 0;
        this.priority = 0;
        this.context = context;
        this.sessionToken = "";
        this.serverHost = "";
        this.serverPort = -1;
    }

    public boolean execute() {
        try {
            // Only a null connection is rebuilt, so later changes to the server fields or Prefs do
            // not affect an existing one.
            if (this.connection == null) {
                String host;
                if ((host = this.serverHost).equals("")) {
                    host = Prefs.instance.getServer(this.context);
                }
                int port;
                if ((port = this.serverPort) == -1) {
                    port = Prefs.instance.getPort(this.context);
                }
                this.connection = new XmlSocketClient(this.context, host, port);
            }
            final Document document = this.connection.sendRequest(this);
            if (this.handleStatus()) {
                // Traffic counters are marked sent only on the old-version path. The totals sent
                // when isNewVersion is true are not marked here.
                if (!Prefs.instance.isNewVersion() && this.hasDataFlag()) {
                    AgentState.instance.getNetworkInfo(this.context).markSent();
                }
                if (this.hasSessionFlag()) {
                    AgentState.instance.getAuthInfo(this.context).markSent();
                }
                Element documentElement = null;
                // A null document passes null to handleResponse.
                if (document != null) {
                    documentElement = document.getDocumentElement();
                }
                return this.handleResponse(documentElement);
            }
            // a status rejected by handleStatus() still counts as a finished request
            return true;
        } catch (Exception ex) {
            // Every failure returns false. Null messages and server-certificate errors are dropped
            // silently. "Could not connect to server" may prompt a logon. Any other message is
            // printed.
            if (ex.getMessage() != null) {
                if (!ex.getMessage().contains("Invalid server certificate")) {
                    if (ex.getMessage().startsWith("Could not connect to server") && this.errorCode != -1) {
                        // The logon is offered only when the device is connected, no session id is
                        // stored and errorCode is not -1. If showLogon returns false, the service
                        // stops. statusCode -1 records the failure.
                        if (AgentState.instance.isConnected(this.context) && (Prefs.instance.getSessionId(this.context) == null || Prefs.instance.getSessionId(this.context).length() <= 0)) {
                            DialogManager.showDialogWithWait(this.context, 1, true);
                            if (!DialogManager.showLogon(this.context, 1, false, true)) {
                                AgentState.instance.stopService();
                            }
                            this.statusCode = -1;
                        }
                    } else {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return false;
    }

    protected abstract void addParams(final ReportBuilder reportBuilder);

    protected abstract boolean handleResponse(final Element element);

    public abstract int getRequestType();

    public abstract int getRequiredFlags();

    public final ReportBuilder buildRequest() {
        // addParams runs before the flagged sections, so the subclass fields precede auth info,
        // clientInfo and data info in the request.
        final ReportBuilder reportBuilder = new ReportBuilder("cloudAPI");
        reportBuilder.addAttribute("version", "1");
        reportBuilder.addAttribute("language", AgentState.instance.getToken());
        this.addParams(reportBuilder);
        if (this.hasSessionFlag()) {
            reportBuilder.addChild(AgentState.instance.getAuthInfo(this.context).buildElement());
        }
        // The device section checks only the flag bit. Session and data also need an app setting
        // (see hasSessionFlag and hasDataFlag).
        if ((this.getRequiredFlags() & this.MODE_DEVICE) == this.MODE_DEVICE) {
            reportBuilder.addChild(this.buildClientInfo());
        }
        if (this.hasDataFlag()) {
            long rebootCount;
            ReportElement reportElement;
            // New version: totDataInfo with the stored usage id, where wifi is total minus mobile.
            // Example: totalTx 1000 and mobileTx 300 give wifiTx 700 and cellTx 300. Old version:
            // dataInfo keyed by the snapshot's reboot count.
            if (Prefs.instance.isNewVersion()) {
                final TrafficCounters trafficCounters = AgentState.instance.getDataRoamingInfo(this.context).readTotals();
                rebootCount = Prefs.getDataUsageId(this.context);
                reportElement = new ReportElement("totDataInfo");
                reportElement.addNumber("id", rebootCount);
                reportElement.addNumber("wifiTx", trafficCounters.totalTx - trafficCounters.mobileTx);
                reportElement.addNumber("wifiRx", trafficCounters.totalRx - trafficCounters.mobileRx);
                reportElement.addNumber("cellTx", trafficCounters.mobileTx);
                reportElement.addNumber("cellRx", trafficCounters.mobileRx);
            } else {
                final TrafficSnapshot trafficSnapshot = AgentState.instance.getNetworkInfo(this.context).current();
                rebootCount = trafficSnapshot.rebootCount;
                reportElement = new ReportElement("dataInfo");
                reportElement.addNumber("id", rebootCount);
                reportElement.addNumber("wifiTx", trafficSnapshot.getWifiTx());
                reportElement.addNumber("wifiRx", trafficSnapshot.getWifiRx());
                reportElement.addNumber("cellTx", trafficSnapshot.mobileTx);
                reportElement.addNumber("cellRx", trafficSnapshot.mobileRx);
            }
            reportBuilder.addChild(reportElement);
        }
        return reportBuilder;
    }

    public int getPriority() {
        return this.priority;
    }

    private boolean hasSessionFlag() {
        // The session section also requires the allow-call-history setting.
        return (this.getRequiredFlags() & this.MODE_SESSION) == this.MODE_SESSION && AppSettings.getAllowCallHistory(this.context);
    }

    private boolean hasDataFlag() {
        // The data section also requires the send-data-usage setting.
        return (this.getRequiredFlags() & this.MODE_DATA) == this.MODE_DATA && AppSettings.getSendDataUsage(this.context);
    }

    private ReportElement buildClientInfo() {
        final ReportElement reportElement = new ReportElement("clientInfo");
        final StateHolder statusData = AgentState.instance.statusData;
        // Without statusData, a warning is logged and an empty clientInfo element is returned.
        if (statusData == null) {
            ProtocolLog.logWarn("Client info is not set", 1);
        } else {
            // Unknown-sources, roaming and both location-provider states are refreshed before the
            // fields are written, so these entries reflect the current device.
            statusData.unknownSources.setValue(AgentState.isUnknownSourcesAllowed(this.context));
            AgentState.instance.reportDataRoaming(this.context);
            final LocationManager locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                statusData.gpsTracking.setValue(locationManager.isProviderEnabled("gps"));
                statusData.networkTracking.setValue(locationManager.isProviderEnabled("network"));
            }
            // Each field is written only when its tracker reports a change; see addField.
            addField(reportElement, "ipAddress", statusData.ipAddress);
            addField(reportElement, "network", statusData.network);
            addField(reportElement, "battery", statusData.battery);
            addField(reportElement, "memory", statusData.memory);
            addField(reportElement, "cpu", statusData.cpu);
            addField(reportElement, "unkownSources", statusData.unknownSources);
            addField(reportElement, "gpsTracking", statusData.gpsTracking);
            addField(reportElement, "networkTracking", statusData.networkTracking);
            addField(reportElement, "dataRoamingEnabled", statusData.dataRoamingEnabled);
            addField(reportElement, "isRoaming", statusData.roaming);
            if (Prefs.instance.isGcmRegIdChanged(this.context)) {
                reportElement.addText("gcmRegId", Prefs.instance.getGcmRegId(this.context, true));
            }
            final int trackingMode = AppSettings.getTrackingMode(this.context);
            // Location is sent only when a value exists, it has changed and trackingMode is
            // nonzero. It is read with takeValue while holding the location tracker's lock.
            if (statusData.location.peekValue() != null && statusData.location.isChanged() && trackingMode != 0) {
                synchronized (AgentState.instance.statusData.location) {
                    final Location location = (Location) statusData.location.takeValue();
                    reportElement.addText("coordinates", location.getLatitude() + ":" + location.getLongitude());
                    reportElement.addText("direction", String.valueOf((double) location.getBearing()));
                    if (location.getAccuracy() != 0.0f) {
                        // An accuracy of 0 is omitted. Otherwise it is formatted to at most two
                        // decimals, with a comma separator replaced by a dot, so 7.126 becomes
                        // "7.13".
                        reportElement.addText("accuracy", new DecimalFormat("#.##").format(location.getAccuracy()).replace(',', '.'));
                    }
                    final int providerCode = LocationIntentService.getProviderCode(location.getProvider());
                    if (providerCode != 0) {
                        reportElement.addNumber("provider", providerCode);
                    }
                    try {
                        // Geocoder.isPresent exists from API 9. Its absence, or any lookup
                        // failure, lands in the empty catch, so the coordinates already added are
                        // still sent without address fields.
                        if (Build.VERSION.SDK_INT >= 9 && !Geocoder.isPresent()) {
                            throw new UnsupportedOperationException("Geocoder is not present");
                        }
                        final List<Address> list = new Geocoder(this.context).getFromLocation(((Location) statusData.location.peekValue()).getLatitude(),
                            ((Location) statusData.location.peekValue()).getLongitude(), 1);
                        Address address = null;
                        if (list != null && list.size() != 0) {
                            address = list.get(0);
                        }
                        // featureName is added only when it differs from the street name.
                        if (!address.getFeatureName().equals(address.getThoroughfare())) {
                            reportElement.addText("addrFeature", address.getFeatureName());
                        }
                        reportElement.addText("addrStreet", address.getThoroughfare());
                        reportElement.addText("addrLocality", address.getLocality());
                        reportElement.addText("addrRegion", address.getAdminArea());
                        reportElement.addText("addrCountry", address.getCountryName());
                        reportElement.addText("addrPostCode", address.getPostalCode());
                    } catch (Exception ex) {
                    }
                    // posTime is the fix's age in seconds. On API 17 and later, elapsed-realtime
                    // nanoseconds are divided by 1e9 and truncated. Older versions round the
                    // wall-clock difference to the nearest second: 2600 ms gives (2600 + 500) /
                    // 1000 = 3.
                    reportElement.addNumber("posTime", Build.VERSION.SDK_INT >= 17 ? ((SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000000L) : ((int) ((System.currentTimeMillis() - location.getTime() + 500L) / 1000L)));
                }
            }
            // The same lock-state string is sent as both lock and wipe.
            if (statusData.lockState.isChanged()) {
                final String asString = statusData.lockState.asString();
                reportElement.addText("lock", asString);
                reportElement.addText("wipe", asString);
            }
        }
        return reportElement;
    }

    private static void addField(final ReportElement reportElement, final String name, final TrackedValue trackedValue) {
        // A missing tracker logs a warning. An unchanged value is left out.
        if (trackedValue == null) {
            ProtocolLog.logWarn("Data is null for field " + name, 1);
        } else if (trackedValue.isChanged()) {
            reportElement.addText(name, trackedValue.asString());
        }
    }

    protected boolean handleStatus() {
        // Only 0 and 31 return true and let execute call handleResponse. Status 2 fills in a
        // default message if it is blank and stops the service, and 4, 5, 12 and 17 also stop it.
        // 34 and 35 close the connection and ask for a restart. The listed quiet statuses are
        // rejected without logging, and any other status is logged as unhandled.
        switch (this.statusCode) {
            case 0:
            case 31:
                return true;
            case 2:
                if (this.errorMessage == null || this.errorMessage.trim().equals("")) {
                    this.errorMessage = this.context.getString(R.string.err_protocol_mismatch_error);
                }
                AgentState.instance.stopService();
                return false;
            case 4:
            case 5:
            case 12:
            case 17:
                AgentState.instance.stopService();
                return false;
            case 34:
                // Relies on execute having created the connection before handleStatus runs.
                this.connection.close();
                this.needsRestart = true;
                return false;
            case 35:
                // the error message carries the new server as "host[:port]"
                String host = this.errorMessage;
                // With no colon, the whole message becomes the host and port 587 is used.
                // Otherwise the second part is the port. A non-numeric port makes parseInt throw,
                // which execute catches, so it returns false before anything is saved.
                String port = "587";
                if (host.contains(":")) {
                    String[] split = host.split(":");
                    host = split[0];
                    if (split.length >= 2) {
                        port = split[1];
                    }
                }
                Prefs.instance.setServer(this.context, host, Integer.parseInt(port));
                // The local store is cleared before the restart onto the new server.
                LocalStore.clear(this.context);
                this.connection.close();
                this.needsRestart = true;
                return false;
            case 6:
            case 9:
            case 11:
            case 14:
            case 16:
            case 18:
            case 29:
                return false;
            default:
                ProtocolLog.logError("Unhandled Error : " + this.errorMessage + " (" + this.statusCode + ")");
                return false;
        }
    }

    public int getRetryDelay() {
        return this.retryDelay;
    }

    public int getPollInterval() {
        // Default interval. StartupRequest overrides it with 5000.
        return 60000;
    }

    public void resetState() {
        // Marking the lock state as changed makes the next clientInfo include lock and wipe again.
        AgentState.instance.statusData.lockState.markChanged();
    }

    protected final void showNoConnectivityDialog() {
        // Builds a local-only message with id "-1", the current local time and the no-connectivity
        // title and body, then opens it.
        final MessageItem messageItem = new MessageItem();
        Calendar calendar = Calendar.getInstance();
        messageItem.setId("-1");
        final String title = this.context.getString(R.string.dialog_no_connectivity_title);
        this.context.getString(R.string.app_name);
        messageItem.setTitle(title);
        messageItem.setBody(this.context.getString(R.string.dialog_no_connectivity_messsage));
        messageItem.setTime(calendar.getTime().toLocaleString(), true);
        messageItem.setSummary(AgentState.getStoredString());
        messageItem.openMessage(this.context, true);
    }
}
