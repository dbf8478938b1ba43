/*
 * Stores name/value string pairs in one table of an app-private SQLite database, which the
 * constructor opens or creates before any other call. Rows are added with createRow, changed with
 * updateRow and removed with deleteRow, all keyed by the name column. Reads return a Row: a match
 * gives its three columns as strings, no match gives a Row with all fields null, and an
 * SQLException gives null. Each method locks the same per-instance object, so calls on one helper
 * run one at a time.
 */
package com.obrinex.sdk.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obrinex.sdk.core.Logger;

/**
 * 
 * Helper class to manage DataBase of a given DataBaseName and given DataBaseTable Name
 */
public class DBHelper {
	private SQLiteDatabase db;
	/**
	 * Lock shared by the constructor and every method of this instance.
	 */
	private final Object mSync = new Object();
	private String dataBaseTableName = "";

	public DBHelper(Context ctx, String dbName, String dbTableName) {

		synchronized (mSync) {

			try {

				dataBaseTableName = dbTableName;
				// MODE_PRIVATE keeps the database file readable only by this app.
				db = ctx.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);

				// IF NOT EXISTS lets the helper be built again for an existing table without
				// error. The table name is pasted into the SQL text, so it must be a plain SQL
				// identifier.
				db.execSQL("CREATE TABLE IF NOT EXISTS " + dbTableName + "(_id INTEGER PRIMARY KEY autoincrement, "
						+ "nameString text not null, " + "valueString text not null);");

			} catch (Exception e) {
				Logger.debug("DataBase Creation or Opening Failed");

			}
		}
	}

	public void close() {
		synchronized (mSync) {

			db.close();
		}
	}

	public boolean isOpen() {
		synchronized (mSync) {

			return db.isOpen();
		}
	}

	public void createRow(long rowId, String nameStr, String valueStr) {

		synchronized (mSync) {

			// _id is not set here because SQLite assigns it through autoincrement. Nothing stops
			// two rows from having the same name.
			ContentValues initialValues = new ContentValues();
			initialValues.put("nameString", nameStr);
			initialValues.put("valueString", valueStr);

			// insert reports failure as -1 rather than throwing, so a failed insert is only
			// logged.
			if (db.insert(dataBaseTableName, null, initialValues) == -1) {

				Logger.debug("DB Create Row failed");
			}
		}
	}

	public void deleteRow(String nameRef) {

		synchronized (mSync) {

			// Removes every row whose name matches, not only the first.
			if (db.delete(dataBaseTableName, "nameString=?", new String[] { String.valueOf(nameRef) }) == -1) {
				Logger.debug("DB Delete Row failed");
			}
		}
	}

	public Row fetchRowbyId(long rowIdRef) {

		synchronized (mSync) {

			try {
				Row row = null;

				Cursor c = db.query(dataBaseTableName, new String[] { "_id", "nameString", "valueString" }, "_id=?",
						new String[] { String.valueOf(rowIdRef) }, null, null, null);

				// Only the first row of the result is read, so with duplicate names one of them is
				// returned.
				if (c.getCount() > 0) {
					c.moveToNext();
					// The numeric _id is turned into its decimal text, so 7 becomes "7".
					row = new Row(Long.toString(c.getLong(0)), c.getString(1), c.getString(2));
				} else {
					row = new Row(null, null, null);

				}

				c.close();
				return row;

			} catch (SQLException e) {

				Log.e("Exception on query", e.toString());
				return null;

			}
		}
	}

	public Row fetchRowbyName(String nameString) {

		synchronized (mSync) {

			try {

				Row row = null;

				Cursor c = db.query(dataBaseTableName, new String[] { "_id", "nameString", "valueString" },
						"nameString=?", new String[] { String.valueOf(nameString) }, null, null, null);

				if (c.getCount() > 0) {
					c.moveToNext();
					row = new Row(Long.toString(c.getLong(0)), c.getString(1), c.getString(2));
				} else {

					row = new Row(null, null, null);

				}

				c.close();

				return row;

			} catch (SQLException e) {
				Log.e("Exception on query", e.toString());

				return null;

			}
		}
	}

	public void updateRow(String nameStr, String valueStr) {

		synchronized (mSync) {

			ContentValues args = new ContentValues();
			args.put("nameString", nameStr);
			args.put("valueString", valueStr);

			// Changes every row with this name, and the name is rewritten to itself. If no row
			// matches, nothing is inserted, so new entries must go through createRow.
			db.update(dataBaseTableName, args, "nameString=?", new String[] { String.valueOf(nameStr) });

		}
	}

	public Cursor GetAllRows() {

		synchronized (mSync) {

			try {

				// The lock is held only while the query runs. The caller reads the returned cursor
				// without the lock and must close it.
				return db.query(dataBaseTableName, new String[] { "_id", "nameString", "valueString" }, null, null,
						null, null, null);

			} catch (SQLException e) {

				Log.e("Exception on query", e.toString());
				return null;

			}
		}
	}

	/**
	 * Holds one row's columns as strings. When no row matched, every field is null.
	 */
	public class Row {
		private String rowId = null;
		private String name = null;
		private String value = null;

		Row(String row_val, String name_val, String value_val) {
			rowId = row_val;
			name = name_val;
			value = value_val;
		}

		public String getRowId() {

			return rowId;

		}

		public String getName() {

			return name;

		}

		public String getValue() {

			return value;

		}
	}
}
