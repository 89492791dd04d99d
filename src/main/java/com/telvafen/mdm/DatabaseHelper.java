/*
 * Creates and migrates the agent's SQLite database, named CCMDB at schema version 9.
 * SQLiteOpenHelper calls onCreate when the device has no database; that builds every table in its
 * current shape. It calls onUpgrade when the stored version is older; that applies, in order, each
 * migration step whose version test matches. Three of the table definitions come from shared
 * MdmDatabase constants, which both paths execute.
 */
package com.telvafen.mdm;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * This is the database helper for the Agent. This class inherits from
 * SQLiteOpenHelper and synchronizes close().
 */
final class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Version 9 is the schema this code targets; a database stored at a lower version is passed to
	 * onUpgrade with that old number.
	 */
	DatabaseHelper(Context context) {
		super(context, "CCMDB", null, 9);
	}

	/**
	 * A fresh install never runs the ALTER statements in onUpgrade, so the inline APPLICATIONS and
	 * WIFINETWORKS definitions here must already include every column those statements add.
	 */
	@Override
	public final void onCreate(SQLiteDatabase db) {

		String createSql = "CREATE TABLE APPLICATIONS (" + "_id INTEGER primary key autoincrement, "
				+ "PackageName VARCHAR(500) UNIQUE, " + "ApplicationName NVARCHAR(256), "
				+ "Version INTEGER NOT NULL, " + "State INTEGER NOT NULL, "
				+ "SetupLoc NVARCHAR(500), " + "Managed INTEGER DEFAULT 1" + ");";

		db.execSQL(createSql);

		createSql = "CREATE TABLE MESSAGES (" + "_id INTEGER primary key autoincrement, "
				+ "MsgId VARCHAR(500), " + "MsgTime VARCHAR(100), " + "UserName VARCHAR(100), "
				+ "Type INTEGER NOT NULL, " + "Data VARCHAR(2000)" + ");";

		db.execSQL(createSql);

		createSql = "CREATE TABLE WIFINETWORKS (" + "_id INTEGER primary key, "
				+ "SSID VARCHAR(100), " + "Type INTEGER NOT NULL, " + 
				  "Pass VARCHAR(255), " + "Hidden INTEGER, " + "Managed INTEGER" + ");";
			
		db.execSQL(createSql);
		
		db.execSQL(MdmDatabase.CREATE_EMAIL_ACCOUNTS_SQL);
		db.execSQL(MdmDatabase.CREATE_DATA_USAGE_SQL);
		db.execSQL(MdmDatabase.CREATE_LAST_COMMAND_SQL);

	}

	/**
	 * Steps run top to bottom and are cumulative. From oldV 3, for example, the WIFINETWORKS
	 * Managed column is added and EMAILACCOUNTS and the data usage table are created. The
	 * AccountType step is skipped because oldV is below 5. EMAILACCOUNTS is then rebuilt and the
	 * last command table created. Each step prints and rethrows its SQLException. SQLiteOpenHelper
	 * runs onUpgrade in a transaction, so a failure rolls back and leaves the stored version
	 * unchanged.
	 */
	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldV, int newV) {

		/*
		 * Add the Managed column to applications:
		 * State = 5 => State = 0, Managed = 0
		 */
		if (oldV <= 2) {
			try {
				String alterSql = "ALTER TABLE APPLICATIONS ADD Managed INTEGER DEFAULT 1;";
				db.execSQL(alterSql);
				// The new column has just defaulted every row to Managed 1; rows in State 5 are
				// then turned into unmanaged rows with State 0.
				alterSql = "UPDATE APPLICATIONS SET Managed = 0,  State = 0 WHERE State = 5;";
				db.execSQL(alterSql);
			} catch (SQLException ex) {
				ex.printStackTrace();
				throw ex;
			}
		}

		/*
		 * Create the wifinetworks table
		 */
		if (oldV < 3) {
			try {
				String createSql = "CREATE TABLE WIFINETWORKS (" + "_id INTEGER primary key, "
						+ "SSID VARCHAR(100), " + "Type INTEGER NOT NULL, "
						+ "Pass VARCHAR(255), " + "Hidden INTEGER, " + "Managed INTEGER" + ");";
				db.execSQL(createSql);
			} catch (SQLException ex) {
				ex.printStackTrace();
				throw ex;
			}
		}
		/*
		 * Add the Managed column to WIFINETWORKS (a table created above
		 * already has it)
		 */
		if (oldV == 3) {
			try {
				String alterSql = "ALTER TABLE WIFINETWORKS ADD Managed INTEGER DEFAULT 1;";
				db.execSQL(alterSql);
			} catch (SQLException ex) {
				ex.printStackTrace();
				throw ex;
			}
		}

		/*
		 * Adds Email Accounts table
		 */
		if (oldV < 5) {
			try {
				db.execSQL(MdmDatabase.CREATE_EMAIL_ACCOUNTS_SQL);
			} catch (SQLException ex) {
				ex.printStackTrace();
				throw ex;
			}
		}

		/*
		 * Adds Data Usage table
		 */
		if (oldV < 6) {
			try {
				db.execSQL(MdmDatabase.CREATE_DATA_USAGE_SQL);
			} catch (SQLException ex) {
				ex.printStackTrace();
				throw ex;
			}
		}

		/*
		 * Adds Account Type column (a table created above already has it)
		 */
		if (oldV >= 5 && oldV < 7) {
			try {
				String alterSql = "ALTER TABLE EMAILACCOUNTS ADD AccountType INTEGER DEFAULT 0;";
				db.execSQL(alterSql);
			} catch (SQLException ex) {
				ex.printStackTrace();
				throw ex;
			}
		}

		/*
		 * Recreates the Email Accounts table, keeping its rows
		 */
		if (oldV < 8) {
			try {
				// The copy below moves only _id, AqmId and AccountType from the renamed table, so
				// that table must already hold those three columns. Any other column of the new
				// definition gets its default or NULL.
				String alterSql = "ALTER TABLE EMAILACCOUNTS RENAME TO tmp";
				db.execSQL(alterSql);

				String createSql = MdmDatabase.CREATE_EMAIL_ACCOUNTS_SQL;
				db.execSQL(createSql);

				String insertSql = String.format("INSERT INTO %s(%s,%s,%s) SELECT %s,%s,%s FROM tmp", "EMAILACCOUNTS",
						"_id", "AqmId", "AccountType", "_id",
						"AqmId", "AccountType");
				db.execSQL(insertSql);

				String dropSql = "DROP TABLE tmp";
				db.execSQL(dropSql);
			} catch (SQLException ex) {
				ex.printStackTrace();
				throw ex;
			}
		}

		/*
		 * Add Last Command table
		 */
		if (oldV < 9) {
			try {
				db.execSQL(MdmDatabase.CREATE_LAST_COMMAND_SQL);
			} catch (SQLException ex) {
				ex.printStackTrace();
				throw ex;
			}
		}
	}

	@Override
	public final synchronized void close() {
		super.close();
	}

}
