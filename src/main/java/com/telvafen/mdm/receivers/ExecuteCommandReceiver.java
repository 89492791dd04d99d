/*
 * Drives the agent's server command loop from alarm broadcasts and holds its shared static state.
 * Each SERVICE_LOOP broadcast calls executeNextCommand. On a new thread serialized by lock, it
 * picks the scheduled or forced command id and builds the matching ServerRequest. It runs that
 * request over the connection kept in activeCommand under commandLock, then updates the backoff
 * and counters and sets the next SERVICE_LOOP alarm. Location tracking is stopped and restarted
 * around those alarms, and a reference-counted wake lock is held while a step runs. initialize
 * must run first, since it creates locationTracker, which several methods use without a null
 * check.
 */
package com.telvafen.mdm.receivers;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.os.SystemClock;

import com.telvafen.mdm.ProtocolLog;
import com.telvafen.mdm.R;
import com.telvafen.mdm.network.AppSettings;
import com.telvafen.mdm.network.ForcedCommands;
import com.telvafen.mdm.network.LocationClientConnector;
import com.telvafen.mdm.network.Prefs;
import com.telvafen.mdm.network.XmlSocketClient;
import com.telvafen.mdm.network.location.LocationManagerProvider;
import com.telvafen.mdm.network.location.LocationTracker;
import com.telvafen.mdm.network.location.PlayServicesLocationTracker;
import com.telvafen.mdm.status.AgentState;
import com.telvafen.mdm.status.AuthRequest;
import com.telvafen.mdm.status.AppsTask;
import com.telvafen.mdm.status.DataUsageRequest;
import com.telvafen.mdm.status.DeviceRegistrationRequest;
import com.telvafen.mdm.status.EmailSettingsCommand;
import com.telvafen.mdm.status.ExchangeSettingsRequest;
import com.telvafen.mdm.status.HeartbeatTask;
import com.telvafen.mdm.status.LocationMessageCommand;
import com.telvafen.mdm.status.LoginCommand;
import com.telvafen.mdm.status.MessageRequest;
import com.telvafen.mdm.status.PasswordRequest;
import com.telvafen.mdm.status.ResetTask;
import com.telvafen.mdm.status.ServerRequest;
import com.telvafen.mdm.status.SessionCommand;
import com.telvafen.mdm.status.SettingsCommand;
import com.telvafen.mdm.status.StartupRequest;
import com.telvafen.mdm.status.StatusRequest;
import com.telvafen.mdm.status.UrlMessageCommand;
import com.telvafen.mdm.status.WifiTask;
import com.telvafen.mdm.status.WipeTask;
import com.telvafen.mdm.ui.DialogManager;
import com.telvafen.mdm.ui.NotificationHelper;
import com.telvafen.mdm.util.LocalStore;

public class ExecuteCommandReceiver extends BroadcastReceiver
{
	/**
	 * Registered on the application context by registerReceivers, and kept so it can be
	 * unregistered before it is replaced or dropped.
	 */
	private static GeneralBroadcastReceiver generalReceiver;
	private static SystemMonitorThread commandThread;
	private static PowerManager.WakeLock wakeLock;
	/**
	 * Created by setupLocationTracker. stopExecution, scheduleNextCommand, restartLocation and the
	 * TRACKING_MODE_CHANGE branch call it without a null check.
	 */
	static LocationTracker locationTracker;

	/**
	 * nextCommand is the id the next step runs unless a forced command overrides it. lastCommand
	 * is the previous request's statusCode, handed to the next request as errorCode.
	 * commandCounter numbers requests from 1.
	 */
	static int nextCommand, lastCommand, commandCounter;
	/**
	 * Status recorded by saveState at the first failure, or -1 when nothing is saved.
	 */
	private static int savedCommand;
	/**
	 * Counts consecutive successful steps whose follow-up delay was zero.
	 */
	static int errorCount;
	/**
	 * retryDelay is the failure backoff, reset to 5000 on success. nextDelay is the wait before
	 * the next loop alarm.
	 */
	static long retryDelay, nextDelay;
	/**
	 * Connection reused between requests; it is replaced only while commandLock is held.
	 */
	static XmlSocketClient activeCommand;
	/**
	 * lock lets only one loop step run at a time; commandLock guards activeCommand.
	 */
	static Object lock = new Object(), commandLock = new Object();
	/**
	 * Outstanding acquire calls; the wake lock exists only while this is above zero.
	 */
	private static int wakeLockCount = 0;

	@Override
	public void onReceive(final Context c, Intent i)
	{
		String action = i.getAction();

		if (action.equals("com.telvafen.mdm.SERVICE_START"))
		{
			c.startService(new Intent(c, MDMService.class));
		}

		else if (action.equals("com.telvafen.mdm.SERVICE_STOP"))
		{
			// It uses the same action, request code and flag as scheduleNextCommand, so the
			// PendingIntent matches and cancel removes any pending loop alarm.
			PendingIntent pi = PendingIntent.getBroadcast(c, 0, new Intent("com.telvafen.mdm.SERVICE_LOOP"), PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
			am.cancel(pi);

			new Thread(new Runnable()
			{
				@Override
				public final void run()
				{
					// Queueing under lock waits for a running step to finish. The step started
					// next takes command id 4, which the switch builds as a StartupRequest, and
					// that command stops the service after it runs.
					synchronized (lock)
					{
						ForcedCommands.queueCommand(c, 4, false);
						executeNextCommand(c);
					}
				}
			}).start();

		}

		else if (action.equals("com.telvafen.mdm.SERVICE_LOOP"))
		{
			executeNextCommand(c);
		}

		else if (action.equals("com.telvafen.mdm.START_TRACKING"))
		{
			updateLocationUpdates(c, false);
		}

		else if (action.equals(Intent.ACTION_BOOT_COMPLETED))
		{
			// The LAN remote control starts with the device when the user asked for it.
			if (Prefs.isRcStartBoot(c) && Prefs.isLanRemoteControlEnabled(c))
			{
				LocalStore.setListener(c, false, 0, Prefs.getRcPort(c));
			}
		}

		else if (action.equals("com.telvafen.mdm.TRACKING_MODE_CHANGE"))
		{
			// Stops updates under the old mode, then restarts them in the new mode, with a prompt
			// if no location provider is enabled.
			locationTracker.stopUpdates(c);
			updateLocationUpdates(c, true);
		}
	}

	/**
	 * Resets the loop state before the service starts. It clears the stopped flag, rebuilds the
	 * tracker, starts the sequence at 1 and the backoff at 5000 ms, and takes the first command id
	 * from the stored registration status.
	 */
	public static void initialize(Context c)
	{
		AgentState.instance.stopped = false;
		AgentState.instance.setToken(c.getResources().getConfiguration().locale.getLanguage());
		AgentState.instance.updateLocation(c);
		setupLocationTracker(c);

		commandCounter = 1;
		errorCount = 0;
		savedCommand = -1;
		retryDelay = 5000;
		nextDelay = 0;

		nextCommand = AgentState.getRegistrationStatus(c);

		Prefs.instance.resetFields();
		// Drops a command 4 queued by an earlier stop, so it does not run first on the new start.
		ForcedCommands.removeForcedCommand(c, 4);
	}

	/**
	 * Deactivates any previous tracker. It then uses the Play Services tracker while that client
	 * is connected, and otherwise the LocationManager tracker fed by the network and GPS intents.
	 */
	public static void setupLocationTracker(Context c)
	{
		if (locationTracker != null)
		{
			locationTracker.setActive(c, false);
		}
		Intent updateIntent = new Intent("com.telvafen.mdm.LOCATION_UPDATE_GSERVICES");
		Intent gpsIntent = new Intent("com.telvafen.mdm.LOCATION_UPDATE_GPS");
		Intent networkIntent = new Intent("com.telvafen.mdm.LOCATION_UPDATE_NETWORK");

		LocationClientConnector locationClient = AgentState.instance.locationClient;

		if (locationClient.isConnected())
		{
			ProtocolLog.logInfo("Using Play Services Location Tracker", 1);
			locationTracker = new PlayServicesLocationTracker(locationClient.getClient(), updateIntent);
		}
		else
		{
			ProtocolLog.logInfo("Using OS Location Tracker", 1);
			locationTracker = new LocationManagerProvider(networkIntent, gpsIntent);
		}
	}

	/**
	 * Logs the throwable, stops the loop and ends the process with code 2. The SERVICE_CRASH alarm
	 * is set first because AlarmManager keeps it after the process ends, so the broadcast arrives
	 * about 9 s later.
	 */
	public static void handleCrash(Throwable ex, Context c)
	{
		if (ex != null)
		{
			ProtocolLog.logWarn("Unhandled Exception : " + ex.getMessage(), 1);
			ex.printStackTrace();
		}
		else
		{
			ProtocolLog.logWarn("Unhandled Exception : N/A", 1);
		}

		stopExecution(c, true);

		PendingIntent pi = PendingIntent.getBroadcast(c, 0, new Intent("com.telvafen.mdm.SERVICE_CRASH"), PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 9000L, pi);

		System.exit(2);
	}

	public static void shutdown(Context c)
	{
		ExecuteCommandReceiver.stopExecution(c, true);
	}

	/**
	 * Closes the shared connection, cancels the loop alarm, sets status 1, deactivates tracking,
	 * stops the monitor thread and unregisters the general receiver.
	 */
	public static void stopExecution(Context c, boolean notify)
	{
		synchronized (commandLock)
		{
			if (activeCommand != null)
			{
				activeCommand.close();
				activeCommand = null;
			}
		}

		cancelAlarm(c);

		// Status 1 is set with a notification unless the icon is shown and Prefs.getClose is 2. In
		// that case it is set silently and notification 1 is removed. Notification 2 is removed
		// either way.
		if (!AppSettings.getShowIcon(c) || Prefs.getClose(c) != 2)
		{
			if (notify) {
                AgentState.instance.setStatusNotifying(1, true);
            }
		}
		else
		{
            if (notify) {
                AgentState.instance.setStatusNotifying(1, false);
            }
			NotificationHelper.cancelNotification(c, 1);
		}

		NotificationHelper.cancelNotification(c, 2);

		locationTracker.setActive(c, false);

		setCommandThread(c, false);

		registerReceivers(c, false);
	}

	public static void cancelAlarm(Context c)
	{
		PendingIntent pi = PendingIntent.getBroadcast(c, 0, new Intent("com.telvafen.mdm.SERVICE_LOOP"), PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);
	}

	/**
	 * The wake lock taken here is released in the thread's finally, so the device stays awake from
	 * the alarm until the step ends, including while the thread waits for lock.
	 */
	public static void executeNextCommand(final Context c)
	{
		acquireWakeLock(c, true);
		new Thread(new Runnable()
		{
			@Override
			public final void run()
			{
				synchronized (lock)
				{
					try
					{
						// A stopped agent returns without setting an alarm, so the loop stays idle
						// until SERVICE_LOOP is broadcast again.
						if (!AgentState.instance.isRunning())
						{
							return;
						}

						boolean goOn = true;

						String domain = Prefs.getDomain(c);
						// With no stored domain the logon prompt is shown, and when showLogon
						// returns true the service stops instead of running a command.
						if ((domain == null || domain.length() <= 0) && DialogManager.showLogon(c, 0, true, false))
						{
							goOn = false;
							AgentState.instance.stopService();
						}

						if (!goOn)
						{
							AgentState.instance.stopped = true;
							c.stopService(new Intent(c, MDMService.class));
						}
						else
						{
							int nCmd = nextCommand;
							boolean forcedCommand = false;

							// A forced command replaces the scheduled one
							if (ForcedCommands.hasForcedCommand(c))
							{
								// Taking the forced command consumes it but leaves nextCommand
								// unchanged. nextCommand is replaced only after a successful
								// request.
								nCmd = ForcedCommands.takeForcedCommand(c);
								ProtocolLog.logWarn("ForcedNextCommand : " + nCmd + " Overriding : " + nextCommand, 10);
								forcedCommand = true;
							}

							ServerRequest cmd = null;
							switch (nCmd)
							{
							// Ids 0 and 9 both send a status request; statuses 9, 10 and 11 are
							// first moved back to 6.
							case 0:
							case 9:
								switch (AgentState.instance.getStatus())
								{
								case 9:
								case 10:
								case 11:
									AgentState.instance.setStatus(6);
									break;
								}
								cmd = new StatusRequest(c);
								break;
							case 1:
								cmd = new DeviceRegistrationRequest(c);
								break;
							case 2:
								cmd = new AuthRequest(c);
								break;
							case 3:
								cmd = new SessionCommand(c);
								break;
							case 4:
								cmd = new StartupRequest(c);
								break;
							case 5:
								cmd = new SettingsCommand(c);
								break;
							case 7:
								cmd = new AppsTask(c);
								break;
							case 8:
								// A forced login always runs. A scheduled one falls back to a
								// status request while a dialog is open or while the account or
								// cached password is empty, and in the empty case it also shows
								// the logon dialog.
								if (!forcedCommand)
								{
									if (DialogManager.isDialogActive())
									{
										cmd = new StatusRequest(c);
									}
									else if (Prefs.instance.getAccount(c).length() <= 0 || Prefs.instance.getCachedPassword(c).length() <= 0)
									{
										if (Prefs.instance.getAccount(c).length() == 0 || Prefs.instance.getCachedPassword(c).length() == 0)
										{
											DialogManager.showLogonDialog(c, false);
											cmd = new StatusRequest(c);
										}
										else
										{
											cmd = new StatusRequest(c);
										}
									}
									else
									{
										cmd = new LoginCommand(c);
									}
								}
								else
								{
									cmd = new LoginCommand(c);
								}
								break;
							case 10:
								// Ids 10, 11 and 12 run their command only when checkCommandGate
								// allows it, otherwise a status request is sent. The gate may have
								// set the status to the given value.
								if (checkCommandGate(c, forcedCommand, 9))
								{
									cmd = new LocationMessageCommand(c);
								}
								else
								{
									cmd = new StatusRequest(c);
								}

								break;
							case 11:
								if (checkCommandGate(c, forcedCommand, 10))
								{
									cmd = new UrlMessageCommand(c);
								}
								else
								{
									cmd = new StatusRequest(c);
								}
								break;
							case 12:
								if (checkCommandGate(c, forcedCommand, 11))
								{
									cmd = new MessageRequest(c);
								}
								else
								{
									cmd = new StatusRequest(c);
								}
								break;
							case 13:
								cmd = new PasswordRequest(c);
								break;
							case 14:
								cmd = new WipeTask(c);
								break;
							case 17:
								cmd = new WifiTask(c);
								break;
							case 18:
								cmd = new ResetTask(c);
								break;
							case 19:
								cmd = new EmailSettingsCommand(c);
								break;
							case 20:
								cmd = new HeartbeatTask(c);
								break;
							case 22:
								cmd = new ExchangeSettingsRequest(c);
								break;
							case 23:
								cmd = new DataUsageRequest(c);
								break;
							// An unknown id leaves cmd null, so after the prompt close is set to 1
							// and the service stops.
							default:
								ProtocolLog.logError("Unkown Command received by server: " + nCmd);
								DialogManager.showPrompt(c, 13, c.getString(R.string.pmt_upgrade_client), false);
								break;
							}

							if (cmd != null)
							{
								cmd.errorCode = lastCommand;

								String className = "";
								// The class name is derived only when level 9 is loggable;
								// otherwise an empty name is logged.
								if (ProtocolLog.isLoggable(9))
								{
									String name = cmd.getClass().toString();
									className = name.substring(name.lastIndexOf(".") + 1);
								}
								ProtocolLog.logWarn("Executing : " + className, 9);

								long startTime = SystemClock.uptimeMillis();

								cmd.sequence = commandCounter++;

								boolean executed;
								// The request borrows the shared connection. On success, whatever
								// connection it ends with becomes the shared one. On failure, a
								// still-connected shared connection is closed.
								synchronized (commandLock)
								{
									cmd.connection = activeCommand;
									executed = cmd.execute();
									if (!executed)
									{
										if (activeCommand != null && activeCommand.isConnected())
										{
											activeCommand.close();
										}
									}
									else
									{
										activeCommand = cmd.connection;
									}
								}

								lastCommand = cmd.statusCode;

								// A statusCode of -1 skips both the failure and the success
								// handling, so the next alarm reuses the previous nextCommand and
								// nextDelay.
								if (!executed && cmd.statusCode != -1)
								{
									ProtocolLog.logWarn("Execute Failed", 12);
									// saveState keeps only the status from before the first of
									// several failures.
									saveState();
									if (cmd.getClass() != StartupRequest.class)
									{
										// A failed StartupRequest gets no status change or
										// backoff. Without a network, status -2 is set and the
										// step returns with no alarm.
										if (!AgentState.instance.isConnected(c))
										{
											AgentState.instance.setStatus(-2);
											AgentState.instance.setPauseMillis(-1);
											cmd.resetState();
											locationTracker.stopUpdates(c);
											return;
										}
										else
										{
											// Back off exponentially between 10 s and 30 min
											AgentState.instance.setStatus(-1);
											// From 5000 ms, the first failure gives max(10000,
											// 10000) = 10000, then 20000, 40000 and so on. After
											// 1280000, the next doubling (2560000) is capped at
											// 1800000.
											retryDelay = Math.min(Math.max(retryDelay * 2, 10000), 1800000L);
											nextDelay = retryDelay;
											AgentState.instance.setPauseMillis((int) nextDelay);
										}
									}
								}
								else if (cmd.statusCode != -1)
								{
									// Any other non-failing result resets the backoff to 5000 and
									// restores a status saved by an earlier failure.
									retryDelay = 5000;
									restoreState();

									if (cmd.statusCode == 35 || cmd.statusCode == 34)
									{
										// Codes 34 and 35 drop the shared connection reference, so
										// the next request does not reuse it.
										activeCommand = null;
									}

									if (cmd.statusCode != 0)
									{
										boolean noLog = false;
										// No error dialog is shown for these codes, for 19 while
										// the account or cached password is empty, or for any code
										// when the request needs a restart.
										switch (cmd.statusCode)
										{
										case 9:
										case 11:
										case 21:
										case 25:
										case 18:
										case 10:
										case 28:
											noLog = true;
											break;
										case 19:
											if (Prefs.instance.getAccount(c).length() == 0 || Prefs.instance.getCachedPassword(c).length() == 0)
											{
												noLog = true;
											}
											break;
										}

										if (!noLog && !cmd.needsRestart)
										{
											DialogManager.showError(c, cmd.statusCode, cmd.errorMessage);
										}

										if (cmd.statusCode == 29)
										{
											// For code 29 the logon prompt runs, and the service
											// stops when it returns true.
											if (DialogManager.showLogon(c, 1, true, false))
											{
												AgentState.instance.stopped = true;
												c.stopService(new Intent(c, MDMService.class));
												return;
											}
										}
									}

									// getRetryDelay supplies the next command id and getPriority
									// the delay before it, in milliseconds as added to the clock
									// in scheduleNextCommand.
									nextCommand = cmd.getRetryDelay();
									nextDelay = cmd.getPriority();

									// When the gate allows a waiting message, URL or map command,
									// it is scheduled at once.
									switch (nextCommand)
									{
									case 10:
										if (checkCommandGate(c, false, 9))
										{
											nextDelay = 0;
										}
										break;
									case 11:
										if (checkCommandGate(c, false, 10))
										{
											nextDelay = 0;
										}
										break;
									case 12:
										if (checkCommandGate(c, false, 11))
										{
											nextDelay = 0;
										}
										break;
									}

									// Example: 50 successes in a row, each asking for zero delay,
									// bring errorCount to 50. The server_error text is logged
									// once, and that step and every later zero-delay step wait
									// 60000 ms until a nonzero delay resets the count.
									if (nextDelay == 0)
									{
										errorCount++;
									}
									else
									{
										errorCount = 0;
									}

									// Throttle after too many immediate follow-up commands
									if (errorCount >= 50)
									{
										if (errorCount == 50)
										{
											ProtocolLog.logInfo(c.getString(R.string.server_error), 1);
										}
										nextDelay = 60000;
									}
								}

								if (AgentState.instance.isRunning())
								{
									// StartupRequest and HeartbeatTask are one-shot: they set no
									// next alarm and stop the service after running.
									if (cmd.getClass() != StartupRequest.class && cmd.getClass() != HeartbeatTask.class)
									{
										ProtocolLog.logInfo("Exec Time : " + (SystemClock.uptimeMillis() - startTime) + "ms - Next Cmd : " + nextCommand + " in " + nextDelay + "ms", 11);
										scheduleNextCommand(c, nextDelay);
									}
								}

								if (cmd.getClass() == StartupRequest.class || cmd.getClass() == HeartbeatTask.class)
								{
									AgentState.instance.stopped = true;
									c.stopService(new Intent(c, MDMService.class));
								}
							}
							else
							{
								Prefs.setClose(c, 1);
								AgentState.instance.stopService();
							}
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						// Any exception in the step is retried 9000 ms later.
						scheduleNextCommand(c, 9000);
					}
					finally
					{
						// Runs on every exit path, including the early returns, and balances the
						// acquire in executeNextCommand.
						acquireWakeLock(c, false);
					}
				}
			}
		}).start();

	}

	/**
	 * Sets the single SERVICE_LOOP alarm, which replaces any pending one, and arranges location
	 * tracking around it.
	 */
	public static void scheduleNextCommand(Context c, long nextDelay)
	{
		PendingIntent pi = PendingIntent.getBroadcast(c, 0, new Intent("com.telvafen.mdm.SERVICE_LOOP"), PendingIntent.FLAG_CANCEL_CURRENT);
		long schedule = System.currentTimeMillis() + nextDelay;
		AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, schedule, pi);

		// At status 1 or below, tracking stops with no restart alarm.
		if (AgentState.instance.getStatus() <= 1)
		{
			locationTracker.stopUpdates(c);
		}
		else if (nextDelay > 120000L || !locationTracker.isTracking())
		{
			locationTracker.stopUpdates(c);

			// Restart tracking two minutes before the next command
			pi = PendingIntent.getBroadcast(c, 0, new Intent("com.telvafen.mdm.START_TRACKING"), PendingIntent.FLAG_CANCEL_CURRENT);
			// With a 300000 ms delay this fires 180000 ms from now. With a delay under 120000 ms
			// the time is already past, so AlarmManager delivers it at once.
			am.set(AlarmManager.RTC_WAKEUP, schedule - 120000L, pi);
		}
	}

	/**
	 * Returns true only when automatic messages are on or the command was forced, and the status
	 * isn't 8. When neither holds, it stores nextCmd as the status and returns false.
	 */
	static boolean checkCommandGate(Context c, boolean forcedCommand, int nextCmd)
	{
		boolean runCommand = false;

		if (AppSettings.getAutoMsg(c) || forcedCommand)
		{
			runCommand = AgentState.instance.getStatus() != 8;
		}
		else
		{
			AgentState.instance.setStatus(nextCmd);
		}

		return runCommand;
	}

	public static void restartTracking(Context c)
	{
		setCommandThread(c, true);

		registerReceivers(c, true);

		restartLocation(c);
	}

	public static void restartLocation(Context c)
	{
		// Tracking mode 0 leaves location updates off.
		if (AppSettings.getTrackingMode(c) != 0)
		{
			locationTracker.stopUpdates(c);
			locationTracker.setActive(c, true);
			updateLocationUpdates(c, true);
		}
	}

	private static void registerReceivers(Context c, boolean register)
	{
		if (register)
		{

			// A previous instance is unregistered first, so two receivers are never left
			// registered. Both calls use the application context, so they match.
			if (generalReceiver != null)
			{
				c.getApplicationContext().unregisterReceiver(generalReceiver);
			}

			generalReceiver = new GeneralBroadcastReceiver();

			IntentFilter batt = new IntentFilter();
			batt.addAction(Intent.ACTION_BATTERY_CHANGED);
			batt.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			batt.addAction("com.telvafen.mdm.OPENMSG");
			batt.addAction("com.telvafen.mdm.OPENMAP");
			batt.addAction("com.telvafen.mdm.OPENURL");
			c.getApplicationContext().registerReceiver(generalReceiver, batt);
		}
		else
		{
			if (generalReceiver != null)
			{
				c.getApplicationContext().unregisterReceiver(generalReceiver);
			}

			generalReceiver = null;
		}
	}

	private static void setCommandThread(Context c, boolean state)
	{
		if (state)
		{
			// A new monitor thread starts only when none is alive. Stopping asks the thread to
			// stop and drops the reference without waiting.
			if (commandThread == null || !commandThread.isAlive())
			{
				commandThread = new SystemMonitorThread(c);
				commandThread.start();
			}
		}
		else
		{
			if (commandThread != null && commandThread.isAlive())
			{
				commandThread.requestStop();
			}

			commandThread = null;
		}
	}

	/**
	 * The first acquire creates and takes a partial wake lock, and the matching last release frees
	 * it. For example, two overlapping steps raise the count to 2, and the lock is released only
	 * when both finish. The method is synchronized on the class, so the count and the lock change
	 * together.
	 */
	@SuppressLint("Wakelock")
	static synchronized void acquireWakeLock(Context context, boolean acquire)
	{
		if (acquire)
		{
			if (wakeLockCount == 0)
			{
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
				wakeLock.acquire();
			}
			wakeLockCount++;
		}
		else
		{
			wakeLockCount--;
			if (wakeLockCount == 0)
			{
				wakeLock.release();
				wakeLock = null;
			}
		}
	}

	private static void updateLocationUpdates(Context c, boolean checkGPS)
	{
		if (locationTracker == null)
		{
			ProtocolLog.logError("Cannot start location updates, tracker is null");
			return;
		}

		if (checkGPS)
		{
			LocationManager manager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
			// A disabled provider only shows dialog 3; updates are still started.
			if (!AgentState.isLocationProviderEnabled(manager, c))
			{
				DialogManager.showDialog(c, 3);
			}
		}

		locationTracker.startUpdates(c, AppSettings.getTrackingMode(c));
	}

	public static void releaseCommand()
	{
		// The unlocked check avoids taking commandLock when there is no connection, and the value
		// is checked again inside the lock.
		if (activeCommand != null)
		{
			synchronized (commandLock)
			{
				if (activeCommand != null && activeCommand.isConnected())
				{
					activeCommand.close();
				}
				activeCommand = null;
			}
		}
	}

	static synchronized void saveState()
	{
		// Only the first failure after a restore records a status.
		if (savedCommand == -1)
		{
			savedCommand = AgentState.instance.getStatus();
		}
	}

	static synchronized void restoreState()
	{
		// The saved status comes back only while the current status is 4 or below. Either way, the
		// saved value is cleared.
		if (savedCommand != -1 && AgentState.instance.getStatus() <= 4)
		{
			DialogManager.resetSuppressed();
			AgentState.instance.setStatus(savedCommand);
			savedCommand = -1;
		}
		else
		{
			savedCommand = -1;
		}
	}
	/**
	 * Registered while the service runs: battery level and connectivity for the client info, and the
	 * status notification's actions, which run the waiting message, URL or map command now.
	 */
	static final class GeneralBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context c, Intent i)
		{
			String action = i.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action))
			{
				int scale = i.getIntExtra("scale", 100);
				// Battery percent is the level scaled to 100. Level 3 with scale 4 gives 75, and a
				// scale of 0 gives 0 instead of dividing by zero.
				AgentState.instance.statusData.battery.setValue(scale > 0 ? i.getIntExtra("level", 0) * 100 / scale : 0);
			}
			else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
			{
				AgentState.instance.reportIpAddress(c);
				AgentState.instance.reportNetworkType(c);
				AgentState.instance.reportRoaming(c);
				// Back online after status -2, which scheduled no alarm: run the loop again.
				if (AgentState.instance.getStatus() == -2 && AgentState.instance.isConnected(c))
				{
					AgentState.instance.requestServiceLoop();
				}
			}
			else if ("com.telvafen.mdm.OPENMSG".equals(action))
			{
				// Queued as forced, these ids pass checkCommandGate when taken unless the status
				// is 8.
				ForcedCommands.queueCommand(c, 12, true);
			}
			else if ("com.telvafen.mdm.OPENURL".equals(action))
			{
				ForcedCommands.queueCommand(c, 11, true);
			}
			else if ("com.telvafen.mdm.OPENMAP".equals(action))
			{
				ForcedCommands.queueCommand(c, 10, true);
			}
		}
	}
}
