package com.telvafen.mdm;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.telvafen.mdm.model.AppSource;
import com.telvafen.mdm.model.LocationItem;
import com.telvafen.mdm.model.MessageItem;
import com.telvafen.mdm.model.SyncItem;
import com.telvafen.mdm.model.UrlItem;
import com.telvafen.mdm.network.EventRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * The agent's local store (database CCMDB): applications to install or remove, the message history,
 * managed Wi-Fi networks, e-mail accounts and the last account commands. open() opens the one shared
 * connection that the static members use, and each open() is closed again by one init().
 */
public final class MdmDatabase {

	static final String CREATE_EMAIL_ACCOUNTS_SQL = "CREATE TABLE EMAILACCOUNTS (_id INTEGER primary key autoincrement, "
			+ "AqmId VARCHAR(500), AccountType INTEGER DEFAULT 0);";
	static final String CREATE_DATA_USAGE_SQL = "CREATE TABLE DATAUSAGE (_id INTEGER primary key, BootTime INTEGER, "
			+ "WifiTx INTEGER, WifiRx INTEGER, CellTx INTEGER, CellRx INTEGER);";
	static final String CREATE_LAST_COMMAND_SQL = "CREATE TABLE LASTCOMMAND (CommandId INTEGER primary key, Data BLOB);";

	private static DatabaseHelper helper;
	private static SQLiteDatabase db;
	private static int openCount;
	private final Context context;

	public MdmDatabase(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public final void open() {
		synchronized (MdmDatabase.class) {
			if (openCount++ == 0) {
				helper = new DatabaseHelper(context);
				db = helper.getWritableDatabase();
			}
		}
	}

	/** Opens the store, creating or upgrading its tables first where needed. */
	public final void initDatabase() {
		open();
	}

	/** Closes what open() opened; the connection closes when no opener holds it any more. */
	public static synchronized void init() {
		if (openCount > 0 && --openCount > 0) {
			return;
		}
		openCount = 0;
		if (helper != null) {
			helper.close();
		}
		helper = null;
		db = null;
	}

	// Applications

	public static int countApplicationsInState(int state) {
		return (int) DatabaseUtils.queryNumEntries(db, "APPLICATIONS", "State = ?", new String[] { String.valueOf(state) });
	}

	public static boolean hasApplicationsInState(int state) {
		return countApplicationsInState(state) > 0;
	}

	public static Cursor queryApplicationsByState(int state) {
		return queryApplicationsByStates(new Integer[] { state });
	}

	public static Cursor queryApplicationsByStates(Integer[] states) {
		StringBuilder where = new StringBuilder("State IN (");
		String[] args = new String[states.length];
		for (int i = 0; i < states.length; i++) {
			where.append(i == 0 ? "?" : ", ?");
			args[i] = String.valueOf(states[i]);
		}
		return db.query("APPLICATIONS", null, where.append(')').toString(), args, null, null, "ApplicationName");
	}

	/** The ignored applications: ignored installs (6) and ignored removals (7). */
	public static Cursor getFlaggedApplications() {
		return queryApplicationsByStates(new Integer[] { 6, 7 });
	}

	/** The application row as an AppSource whose rank is its State, or null when there is none. */
	public static AppSource getApplication(long id) {
		Cursor c = db.query("APPLICATIONS", null, "_id = ?", new String[] { String.valueOf(id) }, null, null, null);
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			AppSource src = new AppSource();
			src.setVersion(c.getInt(c.getColumnIndexOrThrow("Version")));
			String setupLoc = c.getString(c.getColumnIndexOrThrow("SetupLoc"));
			src.setUrl(setupLoc == null ? "" : setupLoc);
			src.setPackageName(c.getString(c.getColumnIndexOrThrow("PackageName")));
			src.setName(c.getString(c.getColumnIndexOrThrow("ApplicationName")));
			src.setRank(c.getInt(c.getColumnIndexOrThrow("State")));
			src.setEnabled(c.getInt(c.getColumnIndexOrThrow("Managed")) != 0);
			return src;
		} finally {
			c.close();
		}
	}

	public static void setApplicationState(String packageName, int state) {
		ContentValues values = new ContentValues();
		values.put("State", state);
		db.update("APPLICATIONS", values, "PackageName = ?", new String[] { packageName });
	}

	public static boolean hasApplicationPackage(String packageName) {
		return DatabaseUtils.queryNumEntries(db, "APPLICATIONS", "PackageName = ?", new String[] { packageName }) > 0;
	}

	/** Stores an installed package in the given state. */
	public static void upsertApplication(PackageManager pm, PackageInfo info, int state, boolean managed) {
		String name = info.applicationInfo != null ? String.valueOf(pm.getApplicationLabel(info.applicationInfo)) : info.packageName;
		upsertApplication(info.packageName, name, info.versionCode, state, null, managed);
	}

	public static void upsertApplication(String packageName, String name, int version, int state, String setupLoc, boolean managed) {
		ContentValues values = new ContentValues();
		values.put("PackageName", packageName);
		values.put("ApplicationName", name);
		values.put("Version", version);
		values.put("State", state);
		if (setupLoc != null) {
			values.put("SetupLoc", setupLoc);
		}
		values.put("Managed", managed ? 1 : 0);
		if (db.update("APPLICATIONS", values, "PackageName = ?", new String[] { packageName }) == 0) {
			db.insert("APPLICATIONS", null, values);
		}
	}

	public static void deleteApplication(String packageName) {
		db.delete("APPLICATIONS", "PackageName = ?", new String[] { packageName });
	}

	public static void deleteAllApplications() {
		db.delete("APPLICATIONS", null, null);
	}

	// Messages

	public static long insertMessage(SyncItem item) {
		ContentValues values = new ContentValues();
		values.put("MsgId", item.getId());
		values.put("MsgTime", item.getTime());
		values.put("UserName", item.getSummary());
		values.put("Type", item.getKind());
		values.put("Data", item.toXml());
		return db.insert("MESSAGES", null, values);
	}

	/** A user's messages, URLs and locations, grouped by Type as the history's sections are. */
	public static Cursor queryMessagesByUser(String user) {
		return db.query("MESSAGES", null, "UserName = ?", new String[] { user }, null, null, "Type, _id");
	}

	/** Oldest first. */
	public static Cursor queryMessagesByUserAndType(String user, int type) {
		return db.query("MESSAGES", null, "UserName = ? AND Type = ?", new String[] { user, String.valueOf(type) }, null, null, "_id");
	}

	/** Rows of (count, Type), one per type the user has. */
	public static Cursor countMessagesByType(String user) {
		return db.rawQuery("SELECT COUNT(*), Type FROM MESSAGES WHERE UserName = ? GROUP BY Type ORDER BY Type", new String[] { user });
	}

	public static void deleteMessage(int id) {
		db.delete("MESSAGES", "_id = ?", new String[] { String.valueOf(id) });
	}

	public static void deleteMessagesByUser(String user) {
		db.delete("MESSAGES", "UserName = ?", new String[] { user });
	}

	/** The item of the cursor's row, by Type, with its _id as status; null for an unknown Type. */
	public static SyncItem readMessage(Cursor cursor) {
		SyncItem item;
		switch (cursor.getInt(cursor.getColumnIndexOrThrow("Type"))) {
		case 1:
			item = new MessageItem();
			break;
		case 2:
			item = new UrlItem();
			break;
		case 3:
			item = new LocationItem();
			break;
		default:
			return null;
		}
		item.loadFromXml(cursor.getString(cursor.getColumnIndexOrThrow("Data")));
		item.setId(cursor.getString(cursor.getColumnIndexOrThrow("MsgId")));
		item.setTime(cursor.getString(cursor.getColumnIndexOrThrow("MsgTime")), true);
		item.setSummary(cursor.getString(cursor.getColumnIndexOrThrow("UserName")));
		item.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
		return item;
	}

	// Account commands

	public static void saveLastCommand(int commandId, byte[] data) {
		ContentValues values = new ContentValues();
		values.put("CommandId", commandId);
		values.put("Data", data);
		db.insertWithOnConflict("LASTCOMMAND", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public static byte[] getLastCommand(int commandId) {
		Cursor c = db.query("LASTCOMMAND", new String[] { "Data" }, "CommandId = ?", new String[] { String.valueOf(commandId) }, null, null, null);
		try {
			return c.moveToFirst() ? c.getBlob(0) : null;
		} finally {
			c.close();
		}
	}

	public static int clearLastCommands() {
		return db.delete("LASTCOMMAND", null, null);
	}

	// E-mail accounts: AqmId is the account's name.

	/** Replaces the stored accounts of the type. */
	public static void saveEmailAccounts(int type, List<String> names) {
		db.beginTransaction();
		try {
			db.delete("EMAILACCOUNTS", "AccountType = ?", new String[] { String.valueOf(type) });
			for (String name : names) {
				ContentValues values = new ContentValues();
				values.put("AqmId", name);
				values.put("AccountType", type);
				db.insert("EMAILACCOUNTS", null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	// Wi-Fi networks: _id is the network id, Type the security type, Pass the key, Managed the level.

	public static ArrayList<EventRecord> getWifiNetworks() {
		ArrayList<EventRecord> list = new ArrayList<EventRecord>();
		Cursor c = db.query("WIFINETWORKS", null, null, null, null, null, "_id");
		try {
			while (c.moveToNext()) {
				EventRecord rec = new EventRecord();
				rec.timestamp = c.getLong(c.getColumnIndexOrThrow("_id"));
				rec.tag = c.getString(c.getColumnIndexOrThrow("SSID"));
				rec.eventType = c.getInt(c.getColumnIndexOrThrow("Type"));
				rec.message = c.getString(c.getColumnIndexOrThrow("Pass"));
				rec.success = c.getInt(c.getColumnIndexOrThrow("Hidden")) != 0;
				rec.level = c.getInt(c.getColumnIndexOrThrow("Managed"));
				list.add(rec);
			}
		} finally {
			c.close();
		}
		return list;
	}

	/** Replaces the stored networks with the given ones. */
	public static void saveWifiNetworks(ArrayList<EventRecord> networks) {
		db.beginTransaction();
		try {
			db.delete("WIFINETWORKS", null, null);
			for (EventRecord rec : networks) {
				ContentValues values = new ContentValues();
				values.put("_id", rec.timestamp);
				values.put("SSID", rec.tag);
				values.put("Type", rec.eventType);
				values.put("Pass", rec.message);
				values.put("Hidden", rec.success ? 1 : 0);
				values.put("Managed", rec.level);
				db.insert("WIFINETWORKS", null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
