/*
 * Keeps notifications in a local SQLite table, notification_info_1, looked up by no_id.
 * insertNotificationInfoBySql replaces a notification: inside one transaction it looks the id up
 * with selectNotificationInfoById, removes matches with delNotification and inserts the new row.
 * All three share the one writable connection the constructor opens, so a notification stored only
 * through that insert has at most one row per no_id.
 */
package com.syvetor.gaper.dbutils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.syvetor.gaper.model.NotificationInfo_1;

import java.util.Vector;

public class DbNotification {

	private SqlLitesHelper helper = null;
	private SQLiteDatabase db = null;
	private DbNotification instance = null;

	public DbNotification(Context context) {
		helper = new SqlLitesHelper(context);
		db = helper.getWritableDatabase();
	}

	/**
	 * Closes this connection and helper, then the one getInstance created, if any.
	 */
	public void closeDb() {
		db.close();
		helper.close();
		if (instance != null)
			instance.closeDb();
	}

	/**
	 * Caches on the instance, not statically, so each object called on creates a separate
	 * DbNotification, which closeDb closes too.
	 */
	public DbNotification getInstance(Context context) {
		if (instance == null) {
			instance = new DbNotification(context);
		}
		return instance;
	}

	private class SqlLitesHelper extends SQLiteOpenHelper {

		private static final int DB_VERSION = 1;
		private static final String DB_NAME = "com_syvetor_gaper_notification_db";

		public SqlLitesHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		public void onCreate(SQLiteDatabase db) {
			// selectNotificationInfoById reads columns by these positions, no_id at 1 to photo_url
			// at 4.
			String createTableSql = "CREATE TABLE IF NOT EXISTS notification_info_1 ( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "no_id INTEGER,"
			        +"push_type text,"
					+ "match_user_id INTEGER,"
					+ "photo_url text)";
			db.execSQL(createTableSql);
		}

		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Uses the database being opened; upgrading drops all stored notifications.
			dropTable(db);
			onCreate(db);
		}

		private void dropTable(SQLiteDatabase db) {
			String dropTableSql = "DROP TABLE IF EXISTS notification_info_1";
			db.execSQL(dropTableSql);
		}

	}

	/**
	 * Replaces any stored notification with the same no_id.
	 */
	public boolean insertNotificationInfoBySql(NotificationInfo_1 model) {
		Cursor cus = null;
		SQLiteStatement stat = null;
		try {

			// The delete runs inside the insert transaction, so a failed insert keeps the old row.
			db.beginTransaction();
			if (selectNotificationInfoById(model.no_id).size() > 0) {
				delNotification(model.no_id);
			}
			Vector<NotificationInfo_1> models = new Vector<NotificationInfo_1>();
			models.add(model);

			String sql = "insert into notification_info_1 (no_id,push_type,match_user_id,photo_url) values(?,?,?,?)";
			stat = db.compileStatement(sql);
			for (NotificationInfo_1 bean : models) {
				stat.bindLong(1, model.no_id);
				// bindString throws on null, so a null push_type or photo_url makes the whole
				// replacement return false.
				stat.bindString(2, bean.push_type);
				stat.bindLong(3, model.match_user_id);
				stat.bindString(4, model.photo_url);
				if (stat.executeInsert() < 0) {
					return false;
				}
			}
			db.setTransactionSuccessful();
			return true;
		} catch (Exception ex) {
			ex.getMessage();
			// Any exception, including a bind failure, is reported as failure.
			return false;
		} finally {
			try {
				if (db != null)
					db.endTransaction();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (cus != null)
				cus.close();
			if (stat != null)
				stat.close();
		}
	}

	/**
	 * Never returns null: an empty Vector means no row matched or the query failed before reading
	 * any row.
	 */
	public Vector<NotificationInfo_1> selectNotificationInfoById(int no_id) {
		Vector<NotificationInfo_1> models = new Vector<NotificationInfo_1>();
		Cursor cus = null;
		try {
			String sql = "select * from notification_info_1 where (no_id = ?)";
			String[] args = { String.valueOf(no_id) };
			cus = db.rawQuery(sql, args);
			while (cus.moveToNext()) {
				NotificationInfo_1 model = new NotificationInfo_1();
				model.no_id = cus.getInt(1);
				model.push_type = cus.getString(2);
				model.match_user_id = cus.getInt(3);
				model.photo_url = cus.getString(4);
				models.add(model);
			}
		} catch (Exception ex) {
			// return the rows read so far
		} finally {
			if (cus != null)
				cus.close();
		}

		return models;
	}

	/**
	 * 删除数据
	 */
	public void delNotification(int no_id) {
		// Removes every row with that no_id; outside a transaction it runs as a statement of its
		// own.
		String sql = "delete from notification_info_1 where (no_id = ?)";
		String[] args = new String[] { String.valueOf(no_id) };
		db.execSQL(sql, args);
	}
}
