/*
 * Applies a list of managed WiFi networks to the device through WifiManager. Each network is an
 * EventRecord: tag holds the SSID, message the key, success the hidden flag, eventType the
 * security kind and timestamp a key that stays the same across runs. apply loads the records
 * stored by the previous run from MdmDatabase and pairs them with device networks through
 * mapNetworkIds (timestamp to networkId). It then adds or updates each new record with
 * addOrUpdateNetwork, drops mapped networks that are no longer listed, saves the new list, handles
 * the explicit removal list and may reconnect. WiFi is switched on for the work when it was off
 * and switched off again afterwards; exportNetworks reports configured networks that match no
 * stored record.
 */
package com.telvafen.mdm.objectexecutors;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import xml.ReportElement;

import com.telvafen.mdm.MdmDatabase;
import com.telvafen.mdm.ProtocolLog;
import com.telvafen.mdm.objects.ExecutableObject;
import com.telvafen.mdm.objects.WifiInfo2;
import com.telvafen.mdm.network.EventRecord;
import com.telvafen.mdm.network.WifiHash;
import com.telvafen.mdm.receivers.SystemMonitorThread;

import java.io.IOException;
import java.io.ObjectInput;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class WifiConfigExecutor extends ObjectExecutor{
    /**
     * Field initialisers run after super(context_) returns, so this reads whatever this.context
     * holds at that point; apply returns false when the service is null.
     */
    private WifiManager wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    /**
     * Holds the last configuration given to apply or read by readFrom; apply reads its network and
     * removal lists from here several times.
     */
    private WifiInfo2 config;

    public WifiConfigExecutor(Context context_) {
        super(context_);
    }
	
	/**
	 * Returns false only when no WifiManager exists or reconnecting throws; unsupported network
	 * types and failed adds are only logged, and the result stays true.
	 */
	@Override
	public final boolean apply(ExecutableObject object){
        // Remembers that WiFi was off on entry so the final step can turn it off again.
        boolean enabledByUs = false;
        
        config = (WifiInfo2) object;
        
        if (wifiManager == null)
        	return false;
        WifiInfo connectedInfo = wifiManager.getConnectionInfo();     
        if (!wifiManager.isWifiEnabled()) {
            enableWifi();
            enabledByUs = true;
            // WiFi was just switched on, so there is no earlier connection to restore and the
            // reconnect step at the end is skipped.
            connectedInfo = null;
        }
            
        
        // load the previously stored networks
        MdmDatabase oldFilesStore = new MdmDatabase(this.context);
	    oldFilesStore.open();        	    
	    // These are the records written by saveWifiNetworks on the last successful run; their
	    // timestamps identify which device networks this code created.
	    ArrayList<EventRecord> storedNetworks = MdmDatabase.getWifiNetworks();
	    MdmDatabase.init();
	    

        // A null list skips adding, updating and pruning; removeStaleNetworks then also returns at
        // once, but the reconnect step still runs.
        ArrayList<EventRecord> networks = config.getNetworks();
        if (networks != null){
            List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
            
            // An empty device list is accepted only while WiFi reports enabled; with WiFi off and
            // no configs, nothing is changed and the database keeps its old records.
            if (configs != null && (configs.size() != 0 || wifiManager.isWifiEnabled())) {
                // Maps each stored record's timestamp to the device networkId it matches with keys
                // compared, so a listed network is updated instead of added twice.
                Hashtable<Long,Integer> networkMap = mapNetworkIds(storedNetworks,configs);
                
                //apply all the networks by adding or updating them:
                for (EventRecord network : networks) {
                    WifiConfiguration wifiConfig = null;
                    // eventType selects the security: 1 open, 2 WEP, 3 WPA personal; any other
                    // value, including 4 (enterprise in matchesNetwork), is logged and skipped.
                    switch (network.eventType) {
                        case 1:
                            // OPEN
                            wifiConfig = new WifiConfiguration();
                            // WifiConfiguration takes the SSID wrapped in double quotes, e.g. tag
                            // Office becomes "Office", the same form matchesNetwork compares
                            // against.
                            wifiConfig.SSID = "\"" + network.tag + "\"";
                            wifiConfig.hiddenSSID = network.success;

                            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                            break;

                        case 2:
                            // WEP 64 or 128
                            wifiConfig = new WifiConfiguration();
                            wifiConfig.SSID = "\"" + network.tag + "\"";
                            wifiConfig.hiddenSSID = network.success;

                            wifiConfig.wepTxKeyIndex = 0;
                            String wepKey = network.message;
                            // The key goes in slot 0, in the form from quoteKey, which is also the
                            // slot and form matchesNetwork checks.
                            wifiConfig.wepKeys[0] = quoteKey(wepKey);

                            // General settings
                            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                            wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                            wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                            break;

                        case 3:
                            // WPA
                            wifiConfig = new WifiConfiguration();
                            wifiConfig.SSID = "\"" + network.tag + "\"";
                            wifiConfig.hiddenSSID = network.success;

                            // The passphrase is stored quoted, e.g. abc12345 becomes "abc12345",
                            // which matchesNetwork compares in the same quoted form.
                            wifiConfig.preSharedKey = "\"" + network.message + "\"";

                            // General settings

                            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

                            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

                            wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);

                            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

                            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                            break;
                            
                        default:
                            // Unsupported network
                            ProtocolLog.logError("WiFi network Type : " + network.eventType + " not supported");
                    }
                    // Only the default branch leaves wifiConfig null.
                    if (wifiConfig == null) {
                        // Unsupported network
                        continue;
                    }
                    // add or update the network
                boolean success = addOrUpdateNetwork(wifiManager, configs, networkMap, wifiConfig,network.timestamp);


                // On failure addOrUpdateNetwork has already dropped any mapping for this
                // timestamp, so the record is not left tied to a stale id.
                if (!success){
                    ProtocolLog.logWarn("Could not add WiFi network : "+network.tag,1);                               
                }
            }
            //remove mapped networks that are no longer on the list:
            removeMissingNetworks(networks,networkMap,wifiManager,storedNetworks);
                
            // Pruning runs after all adds so networkMap holds the ids just assigned; the device
            // list is saved first and then the new records become the stored list for the next
            // run.
            wifiManager.saveConfiguration();
            oldFilesStore = new MdmDatabase(this.context);
			oldFilesStore.open();
            // The stored list is only replaced on this path, so a run that could not read the
            // device networks keeps the previous records.
            MdmDatabase.saveWifiNetworks(networks);
			MdmDatabase.init();
            }
        }
        
        //remove the networks listed for removal:
        removeStaleNetworks(config.getNetworks(),config.getNetworksToRemove());
            
        SystemMonitorThread.storeDeviceIdentity(this.context);
        // connectedInfo describes the connection from before any change; it is null when this call
        // turned WiFi on.
        if (connectedInfo != null && wifiManager.isWifiEnabled()) {
            try {
                // canReconnect gives false only when the new record for the connected SSID equals
                // the stored record with the same timestamp, so an unchanged network is left
                // connected.
                if (canReconnect(connectedInfo, config.getNetworks(), storedNetworks)) {
                    reconnectNetwork(connectedInfo);
                }
            } catch (Exception e) {
                ProtocolLog.logError("Error reconnecting to WiFi Network: " + e.getMessage());
                return false;
            }
        }
           
        // Turns WiFi off only if this call turned it on; the early return after a reconnect error
        // skips this step.
        if (enabledByUs)
            wifiManager.setWifiEnabled(false);
        return true;
    }

    /**
     * Finds the first new network with the SSID we are connected to and looks up the stored network with the same timestamp.
     * @returns false if the stored network matches the new one, true otherwise
     */
    private static boolean canReconnect(WifiInfo connectedWifiInfo, ArrayList<EventRecord> newNetworks, ArrayList<EventRecord> oldNetworks){
    	EventRecord connectedWifiUpdated = null;
    	// Any missing input counts as a change, so the caller reconnects.
    	if (connectedWifiInfo == null || oldNetworks == null || newNetworks == null)
    		return true;
    	
    	Iterator<EventRecord> newIt = newNetworks.iterator();
    	//search for our connected network in the new networks
    	while (newIt.hasNext()){
    		EventRecord newone = newIt.next();
    		// The connected SSID is compared in quoted form, e.g. tag Office matches "Office";
    		// only the first record with that SSID is used.
    		if (connectedWifiInfo.getSSID().equals("\""+newone.tag+"\"")){//we are connected to this network
    			connectedWifiUpdated = newone;
    			break;
    		}
    	}
    	if (connectedWifiUpdated == null)
    		return true;
    	
    	//now check the stored network with the same timestamp
    	Iterator<EventRecord> oldIt = oldNetworks.iterator();
    	while (oldIt.hasNext()){
    		EventRecord old = oldIt.next();
    		// Only the first stored record with the same timestamp is checked; a difference, or no
    		// such record, returns true.
    		if (old.timestamp == connectedWifiUpdated.timestamp){
    			if (old.matches(connectedWifiUpdated))
    				return false;//equal. no need to reconnect
    			break;
    		}
    	}
       return true;
    }	    
    
    /**
     * Deletes device networks that are not tied to any current record but match an entry of the
     * removal list; returns false when the current list is null or the device list cannot be read.
     */
    private boolean removeStaleNetworks(ArrayList<EventRecord> networks, ArrayList<EventRecord> removedNetworks){
        if (networks == null){
            return false;
        }
        
        if (removedNetworks.size() == 0)// nothing to remove
        	return true;
        
	     List<WifiConfiguration> oldConfigs = wifiManager.getConfiguredNetworks();
	     if (oldConfigs != null && (oldConfigs.size() != 0 || wifiManager.isWifiEnabled())) { 
	         // The mapping uses the current list, so a device network still tied to a current
	         // record is never removed here even if it also appears on the removal list.
	         Hashtable<Long,Integer> networkMap = mapNetworkIds(networks,oldConfigs);
	         for (WifiConfiguration config_ : oldConfigs){
	             if (!networkMap.containsValue(config_.networkId)){// the network does not exist in our list
	            	 //search the removal list for it:
	            	 for (EventRecord removed : removedNetworks){
	        			 // Passing false skips the key check, so a removal entry needs only the
	        			 // SSID and type, plus a non-null key field for WEP and WPA.
	        			 if (matchesNetwork(removed,config_,false)){
	                         wifiManager.removeNetwork(config_.networkId);
	                         // Removing the matched entry makes each removal entry delete at most
	                         // one device network; the break right after keeps the for-each loop
	                         // from going on over the changed list.
	                         removedNetworks.remove(removed);
	        				 break;
	        			 }
		        	 }
	            }
	        }
	        wifiManager.saveConfiguration();
	    }else{
	        return false;
	    }        
        return true;
    }
    
    /**
     * Adds or updates the device network for the record keyed by backupVersion (its timestamp),
     * keeps networkIdMap in step with the outcome and returns whether WifiManager accepted it.
     */
    private static boolean addOrUpdateNetwork(WifiManager wifiManager_, List<WifiConfiguration> configs, Hashtable <Long,Integer> networkIdMap, WifiConfiguration network, long backupVersion){
        WifiConfiguration matched = null;
        // -1 means no device network is known for this record, the same value WifiManager returns
        // when an add or update fails.
        int networkId = -1;
        int resultId;
        
        //check if we already have this network in our list:
        if (networkIdMap.containsKey(backupVersion)){
            networkId = networkIdMap.get(backupVersion);
        }
        // Confirms that the mapped id still exists in configs; if it does not, the mapping is
        // dropped and the network is added fresh.
        if (networkId != -1){
            Iterator<WifiConfiguration> it = configs.iterator();
            matched = null;
            while (it.hasNext()){
                matched = it.next();
                if (matched.networkId == networkId)
                    break;
                matched = null;
            }
            if (matched == null){//mapping is stale
                networkIdMap.remove(backupVersion);
                networkId = -1;
            }
        }

        if (networkId == -1){//network does not exist yet
            //add the network to the device:
            network.status = WifiConfiguration.Status.ENABLED;
            resultId = wifiManager_.addNetwork(network);
        }else{//we just need to update an existing network
            // A change of security type, e.g. a stored WEP network now sent as WPA, is handled by
            // removing and re-adding instead of updating.
            if (WifiHash.getSecurityType(matched) == WifiHash.getSecurityType(network)){
                // updateNetwork finds its target through networkId, so the new configuration must
                // carry the existing id.
                network.networkId = networkId;
                resultId = wifiManager_.updateNetwork(network);
            }else{//need to remove existing and add new
            	wifiManager_.removeNetwork(matched.networkId);
                resultId = wifiManager_.addNetwork(network);
            }            
        }
        if (resultId == -1){//fail
            if (networkId != -1){//was an exising network that has failed with update
                networkIdMap.remove(backupVersion);
            }
            return false;
        }else{//success in add or update operation
            // addNetwork can return a new id, so the entry is overwritten; removeMissingNetworks
            // then sees the current id.
            networkIdMap.put(backupVersion, resultId);
            return true;
        }
    }
    
    /**
     * Pairs records with device networks in list order: each record takes the first configured
     * network that matches with keys compared and is not yet taken, so two identical records map
     * to two separate configs. Records with no match get no entry, and a repeated timestamp
     * overwrites the earlier entry.
     */
    private static Hashtable mapNetworkIds(List<EventRecord> oldNetworks, List<WifiConfiguration> configs){
    	Hashtable<Long,Integer> mapping = new Hashtable<Long,Integer>();
    	Iterator<EventRecord> oldNetworkIt = oldNetworks.iterator();
    	Iterator<WifiConfiguration> configIt;
    	EventRecord oldNetwork;
    	WifiConfiguration configuration;
    	
    	while(oldNetworkIt.hasNext()){
    		oldNetwork = oldNetworkIt.next();
    		configIt = configs.iterator();
    		while (configIt.hasNext()){
    			configuration = configIt.next();
    			if (matchesNetwork(oldNetwork,configuration,true) && !mapping.containsValue(configuration.networkId)){//each configured network is mapped only once
    				mapping.put(oldNetwork.timestamp, configuration.networkId);
    				break;//only map this old network once though
    			}
    		}
    	}
    	
    	return mapping;
    }
    
    
    private void reconnectNetwork(WifiInfo connectedWifiInfo) {
        // Re-enables the network we were connected to; otherwise the first configured network
        // found in the scan results with a matching security type.
        if (!wifiManager.isWifiEnabled())
            return;
        // The saved network is found by id and accepted when its SSID equals the connected SSID
        // either raw or wrapped in quotes.
        if (connectedWifiInfo != null && connectedWifiInfo.getSSID() != null){
            String SSID = "\"" + connectedWifiInfo.getSSID() + "\"";         
            int networkID = connectedWifiInfo.getNetworkId();
            List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
            Iterator<WifiConfiguration> confIt = configs.iterator();
            WifiConfiguration config;
            while (confIt.hasNext()){
                config = confIt.next();
                if (config.networkId == networkID){
                    if (config.SSID.equals(connectedWifiInfo.getSSID()) || config.SSID.equals(SSID)){
                        wifiManager.enableNetwork(connectedWifiInfo.getNetworkId(), false);
                        wifiManager.reconnect();
                        return;
                    }    
                }
            }
        }
        boolean thisIsIt = false;
        
        List<ScanResult> scanResults = wifiManager.getScanResults();
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        Iterator<WifiConfiguration> configIt = configurations.iterator();
        WifiConfiguration wifiConfiguration; 
        while (configIt.hasNext()) {
            wifiConfiguration = configIt.next();
            Iterator<ScanResult> resultsIt = scanResults.iterator();
            while (resultsIt.hasNext()) {
                ScanResult scanResult = resultsIt.next();
                if (wifiConfiguration.SSID.equals("\"" + scanResult.SSID + "\"")) {
                    // This network applies to the AP.
                    int securityType;
                    // The capabilities string is checked for WPA before WEP, e.g. [WPA2-PSK-CCMP]
                    // gives 3 and [WEP] gives 2, and the result is compared with
                    // WifiHash.getSecurityType.
                    if (scanResult.capabilities.toUpperCase(Locale.ENGLISH).contains("WPA"))
                        securityType = 3;
                    else if (scanResult.capabilities.toUpperCase(Locale.ENGLISH).contains("WEP"))
                        securityType = 2;
                    else
                        securityType = 1;
                    if (WifiHash.getSecurityType(wifiConfiguration) == securityType) {
                        thisIsIt = true;
                    }
                }
                // This check sits inside the scan loop, so the first configuration in list order
                // with a matching AP is enabled; passing false leaves the other networks enabled.
                if (thisIsIt) {
                    // This is the AP available in range
                    // enable the network and reconnect to this AP
                    wifiManager.enableNetwork(wifiConfiguration.networkId, false);
                    wifiManager.reconnect();
                    return;
                }
            }
        }
    }
    
    /**
     * Removes each mapped device network whose timestamp is missing from the new list, unless the
     * stored record with that timestamp has level 2. E.g. map {7->12, 9->15} with only timestamp 7
     * in the new list: id 15 is removed unless stored record 9 has level 2.
     */
    private static void removeMissingNetworks(ArrayList<EventRecord> newNetworks, Hashtable<Long, Integer> networkMap, WifiManager wifiManager, ArrayList<EventRecord> oldStored){
        boolean delete = true;
        long mapKey;
        EventRecord network;
        Iterator<EventRecord> networksIt;
        Iterator<Long> ids = networkMap.keySet().iterator();
                
        while (ids.hasNext()){
            mapKey = ids.next();
            delete = true;
            // is this network number in the new networks?
            networksIt = newNetworks.iterator();
            while (networksIt.hasNext()){
                network = networksIt.next();
                if (network.timestamp == mapKey){// exists in new list
                    delete = false;
                    break;
                }
            }
            if (delete){// we need to search it in the old networks.
                networksIt = oldStored.iterator();
                while (networksIt.hasNext()){
                    network = networksIt.next();
                    if (network.timestamp == mapKey && network.level == 2){
                        delete = false;
                        break;
                    }
                }
                if (delete)
                    wifiManager.removeNetwork(networkMap.get(mapKey));            }
        }        
    }
    
    /**
     * The SSID must match in quoted form. Open networks then always match; WEP and WPA need a
     * non-null key field and, when compareKeys is true, a key equal to the expected form or the
     * literal "*"; type 4 needs IEEE8021X key management, and any other type never matches.
     */
    private static boolean matchesNetwork(EventRecord network, WifiConfiguration configuration, boolean compareKeys){
        boolean matches = false;
        
        if (configuration.SSID.equals("\"" + network.tag + "\"")){
            switch(network.eventType){
                case 1://open
                    matches = true;
                    break;
                
                case 2://WEP
                    if (configuration.wepKeys[0] != null){
                        matches = !compareKeys || configuration.wepKeys[0].equals(quoteKey(network.message)) || configuration.wepKeys[0].equals("*");
                    }
                                        
                    break;
                    
                case 3: //WPA
                    if (configuration.preSharedKey != null){
                        matches = !compareKeys || configuration.preSharedKey.equals("\""+network.message+"\"") || configuration.preSharedKey.equals("*");
                    }
                    break;
                                    
                case 4: //WPA Enterprise
                    matches = configuration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X);
                    break;
            }
        }
        return matches;
    }
    
    // A 10- or 26-character hex key (64- or 128-bit WEP) is used as a raw WEP key; any other key is quoted
    private static String quoteKey(String key){
        if (key == null)
            return null;
        String newData = "\"" + key + "\"";
        if (key.length() == 10 || key.length() == 26){
            // Check for bad wep key 
            boolean containsNonHex = false;
            // The loop stops at the first non-hex character, e.g. ABCDEFGHIJ (10 characters) fails
            // at G and is returned quoted.
            for (int i = 0; i < key.length() && !containsNonHex; i++) {
                char currentChar = key.charAt(i);
                // Validate against hex
                if ((currentChar >= '0' && currentChar <= '9') || (currentChar >= 'A' && currentChar <= 'F') || (currentChar >= 'a' && currentChar <= 'f'))
                    continue;
                containsNonHex = true;
            }
            if (!containsNonHex)
                newData =  key;
        }
        return newData;
    }
        
    /**
     * Only requests a scan; reconnectNetwork later reads the results through getScanResults.
     */
    public final void startScan(){
    	this.wifiManager.startScan();
    }
    
    /**
     * Reports whether WiFi is disabled, then adds one network child, with type, name and hidden
     * flag, for each configured network that is not matched to a stored record.
     */
    public final void exportNetworks(ReportElement report) {
        List<WifiConfiguration> configs = this.wifiManager.getConfiguredNetworks();
        // Written before the empty check, so a device with no networks still reports the WiFi
        // state.
        report.addBoolean("disabled", wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED);
        
        if (configs == null || configs.isEmpty()){
        	return;//no configured wifi networks on the phone         	
        }
	     
	    //find saved networks
	     MdmDatabase oldFilesStore = new MdmDatabase(this.context);
		 oldFilesStore.open();
	     ArrayList<EventRecord> storedNetworks = MdmDatabase.getWifiNetworks();
		 MdmDatabase.init();
	     Hashtable<Long,Integer> networkMap = mapNetworkIds(storedNetworks,configs);
        
        //read the rest
        Iterator<WifiConfiguration> it = configs.iterator();
        while (it.hasNext()) {
            WifiConfiguration config_ = it.next();
            if (networkMap.containsValue(config_.networkId))//this is a saved network - no need to export it
            	continue;
            
            if (config_.SSID != null && config_.SSID.length()!=0){
            	ReportElement reportNode = new ReportElement("network");
            	report.addChild(reportNode);
            	reportNode.addNumber("type",WifiHash.getSecurityType(config_));
            	// Drops the first and last characters, the surrounding quotes, e.g. "Cafe" becomes
            	// Cafe.
            	reportNode.addText("name", config_.SSID.substring(1, config_.SSID.length() - 1));
            	reportNode.addBoolean("hidden", config_.hiddenSSID);
            }        	
        }
    }
    
    
    
    /**
     * Applies the same rule as removeMissingNetworks with the arguments in another order;
     * removeAllNetworks passes an empty current list, so every mapped network goes except those
     * whose stored record has level 2.
     */
    private static void removeUnmappedNetworks(Hashtable<Long, Integer> networkMap, WifiManager wifiManager, ArrayList<EventRecord> oldStored, ArrayList<EventRecord> currentNetworks) {
        boolean delete = true;
        long mapKey;
        EventRecord network;
        Iterator<EventRecord> networksIt;
        Iterator<Long> ids = networkMap.keySet().iterator();
                
        while (ids.hasNext()){
            mapKey = ids.next();
            delete = true;
            // is this network number in the new networks?
            networksIt = currentNetworks.iterator();
            while (networksIt.hasNext()){
                network = networksIt.next();
                if (network.timestamp == mapKey){// exists in new list
                    delete = false;
                    break;
                }
            }
            if (delete){
                // we need to search it in the old networks.
                networksIt = oldStored.iterator();
                while (networksIt.hasNext()){
                    network = networksIt.next();
                    if (network.timestamp == mapKey && network.level == 2){
                        delete = false;
                        break;
                    }
                }
                if (delete)
                    wifiManager.removeNetwork(networkMap.get(mapKey));
            }
        }
    }
       
    /**
     * Turns WiFi on, then polls getConfiguredNetworks up to five times and sleeps 6 s after each
     * null result, so it can block for about 30 s; it returns true only once a list is obtained.
     */
    private boolean enableWifi() {
    	boolean succes = false;
        if (wifiManager.setWifiEnabled(true)){//enable wifi succeeded - could not get configured networks yet
        	List<WifiConfiguration> networkList = null;
        	int retries = 0;
        	try {
        		do {
        			retries++;
        			networkList = wifiManager.getConfiguredNetworks();
        			if (networkList == null){
        				Thread.sleep(6000);
        			}
        		}while (networkList == null && retries < 5);

			} 
        	catch (InterruptedException ex) {
				ex.printStackTrace();
			}
        	if (networkList == null)
        		ProtocolLog.logWarn("Failed to obtain wifi configuration after "+retries+" retries",1);
        	else
        		succes = true;
        }
        return succes;
    }
    
    /**
     * Removes device networks that match stored records and empties the stored list; networks that
     * match no stored record stay on the device.
     */
    public final void removeAllNetworks(){
        boolean enabledByUs = false;
        if (!wifiManager.isWifiEnabled()) {
            enableWifi();
            enabledByUs = true;
        }
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null && configs.size() != 0) {
            
        	MdmDatabase mdm = new MdmDatabase(this.context);
        	mdm.open();
        	    
        	ArrayList<EventRecord> storedNetworks = MdmDatabase.getWifiNetworks();
            Hashtable<Long,Integer> networkMap = mapNetworkIds(storedNetworks, configs);
            
            removeUnmappedNetworks(networkMap,wifiManager,storedNetworks,new ArrayList<EventRecord>()); //delete all networks
            
            wifiManager.saveConfiguration();
            // With an empty stored list, the next apply has no records to map and treats every
            // network it receives as new.
            MdmDatabase.saveWifiNetworks(new ArrayList<EventRecord>());
            MdmDatabase.init();
            if (enabledByUs) wifiManager.setWifiEnabled(false);
        }else{
        	ProtocolLog.logWarn("Did not contain any networks....",1);
            if (enabledByUs) wifiManager.setWifiEnabled(false);
            // only disable wifi if we enabled it
        }
    }
	
    
	/**
	 * Deserialises a WifiInfo2 from the stream, keeps it in config and returns it; on either
	 * failure config becomes null and null is returned.
	 */
	@Override
	public final ExecutableObject readFrom(int objectSize, ObjectInput input) {
		try {
			config = (WifiInfo2)input.readObject();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			config = null; // nothing read: no configuration is applied again
		} catch (IOException e) {
			e.printStackTrace();
			config = null;
		}
		return config;
	}
}
