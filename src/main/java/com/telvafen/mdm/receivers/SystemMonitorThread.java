package com.telvafen.mdm.receivers;

import android.content.Context;

import com.telvafen.mdm.network.ForcedCommands;
import com.telvafen.mdm.network.Prefs;
import com.telvafen.mdm.network.WifiHash;
import com.telvafen.mdm.status.AgentState;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.Queue;

/*
 *
 *	Monitor CPU and MEM usage in a separate thread in the background
 *
 */

public final class SystemMonitorThread extends Thread{
	
	private long prevBusyCpu;
	private long prevIdleCpu;
	private float cpuUsage;
	private Context context;
	private int tickCount;
	private Queue usageHistory;
	private volatile boolean stopRequested;
			
	public SystemMonitorThread(final Context context) {
		prevBusyCpu = 0;
		prevIdleCpu = 0;
		cpuUsage = 0;
		usageHistory = new LinkedList();
		this.context = context;
		stopRequested = false;
	}
	
	// request stop of thread. it may not be instant as thread may be sleeping...
	public final void requestStop(){
		stopRequested = true;
	}
	
	// called when thread is starting
	public final void run() {
		// run while agent is running (until requestStop() is called)

		tickCount = 0;
		
		while (AgentState.instance.isRunning() && !stopRequested) {
			
			float usage = readCpuUsage();
			
			// Add new value to history
			if (usageHistory.size() < 15) {
				// If we have less values than goal we just fill queue
				usageHistory.add(usage);
				AgentState.instance.statusData.cpu.setValue(Math.round(usage) < 0 ? 0 : Math.round(usage));
			} else {
				// Otherwise discard oldest value and add new one at the end
				usageHistory.add(usage);
				usageHistory.remove();
				
				// Calculate average over total history
				long total = 0;
				for (Object value : usageHistory) {
					total += (Float) value;
				}
				float average = Math.round(total / 15L);
				
				AgentState.instance.statusData.cpu.setValue(Math.round(average));
			}
							
			int i = 0;
			BufferedReader memInfo = null;
			String totalMemory = "";
			long freeMem = 0;
			long cachedMem = 0;
			try {
				memInfo = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/meminfo")), 1000);
				String line = "";
				
				while (line != null) {
					i++;
					line = memInfo.readLine();
					
					if (i == 1) {
						// Total RAM
						totalMemory = SystemMonitorThread.digitsOnly(line);
					}
					
					if (i == 2) {
						// Free memory
						freeMem = Long.parseLong(SystemMonitorThread.digitsOnly(line));
					}
	
					if (line != null && line.startsWith("Cached:")) {
						// Cached memory (its line number differs between kernels)
						cachedMem = Long.parseLong(SystemMonitorThread.digitsOnly(line));
					}
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			} finally {
				if (memInfo != null) {
					try {
						memInfo.close();
					} catch (IOException e) {
					}
				}
			}
			String freeMemory = Long.toString(freeMem + cachedMem);
			AgentState.instance.statusData.memory.setValue(freeMemory + " / " + totalMemory);
				
			String hash;
			if (tickCount == 10) { // Check WiFi hash every ten minutes
				hash = WifiHash.getWifiNetworksHash(context);
				if (hash != null) {
					String prevHash = Prefs.getWifiHash(context);
					if ((prevHash == null) || (!hash.equals(prevHash))) {
						// Queue a forced command and remember the new hash
						ForcedCommands.queueCommand(context, 17, true);
						Prefs.setWifiHash(context, hash);
					}
				}
				tickCount = 0;
			}
			
			// read and record again every 60 seconds
			try {
				Thread.sleep(60000);
				tickCount++;
			} catch (final InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	private float readCpuUsage() {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/stat")), 1000);           
			final String line = reader.readLine();
			reader.close();
			final String[] cpuStats = line.split(" ");
			
			// Calculate the usage from the busy and idle CPU ticks
			long currentBusyCpu =
							Long.parseLong(cpuStats[2]) + 
							Long.parseLong(cpuStats[3]) + 
							Long.parseLong(cpuStats[4]);

			long currentIdleCpu =
							Long.parseLong(cpuStats[5]);
			
			cpuUsage = (currentBusyCpu - prevBusyCpu) * 100.0F / ((currentBusyCpu - prevBusyCpu) + (currentIdleCpu - prevIdleCpu));
	
			// Update prev values
			prevBusyCpu = currentBusyCpu;
			prevIdleCpu = currentIdleCpu;
		} catch (final IOException e1) {
			e1.printStackTrace();
		}
		return cpuUsage;
	}
	
	private static String digitsOnly(final String line) {
		if (line == null) {
			return null;
		}
		
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < line.length(); i++) {
			char ch = line.charAt(i);
			if (Character.isDigit(ch)) {
				sb.append(ch);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Stores the hash of the current WiFi networks, if one is available.
	 * @param context the Android context object
	 */
	public static void storeDeviceIdentity(final Context context) {
		
		final String hash = WifiHash.getWifiNetworksHash(context);
		if (hash != null) {
			Prefs.setWifiHash(context, hash);
		}
	}
}
