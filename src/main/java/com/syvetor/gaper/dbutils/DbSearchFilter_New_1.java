/*
 * Stores one saved search filter per user in a local SQLite table and reads or rewrites it by
 * user_id. The constructor opens one writable connection that all methods share.
 * insertSearchFilter adds a row only when the user has none, so changing an existing filter goes
 * through updateInfoByUserId. selectInfoByUserId maps the thirteen stored columns back into a
 * SearchFilterInfo by position.
 */
package com.syvetor.gaper.dbutils;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.syvetor.gaper.model.SearchFilterInfo;

import java.util.ArrayList;
import java.util.List;

public class DbSearchFilter_New_1 {

	private SqlLitesHelper helper = null;
	private SQLiteDatabase db = null;
	private DbSearchFilter_New_1 instance = null;

	public DbSearchFilter_New_1(Context context) {
		helper = new SqlLitesHelper(context);
		db = helper.getWritableDatabase();
	}

	/**
	 * Caches on this object's field, so a newly constructed DbSearchFilter_New_1 opens its own
	 * connection rather than sharing one.
	 */
	public DbSearchFilter_New_1 getInstance(Context context) {
		if (instance == null) {
			instance = new DbSearchFilter_New_1(context);
		}
		return instance;
	}

	private class SqlLitesHelper extends SQLiteOpenHelper {

		private static final int DB_VERSION = 1;
		private static final String DB_NAME = "com_syvetor_gaper_searchfilter_new_1_db";

		public SqlLitesHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		public void onCreate(SQLiteDatabase db) {
			// Column positions 1 to 13 here are the indexes selectInfoByUserId reads, and _id at 0
			// is skipped.
			String createTableSql = "CREATE TABLE IF NOT EXISTS searchfilter_new_1_info ( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "user_id INTEGER,"
					+ "gender INTEGER," 
					+ "verified INTEGER,"
					+ "orientation text" 
					+ ",country_id text," + "country_name text"
					+ ",country_iso text,"
					+ "state_id text," 
					+ "state_name text,"
					+ "city_id text," 
					+ "city_name text,"
					+ "min_age INTEGER,"
					+ "max_age INTEGER)";
			db.execSQL(createTableSql);
		}

		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Recreates through the database being opened; a version change drops every saved filter.
			dropTable(db);
			onCreate(db);
		}

		private void dropTable(SQLiteDatabase db) {
			String dropTableSql = "DROP TABLE IF EXISTS searchfilter_new_1_info";
			db.execSQL(dropTableSql);
		}

	}

	/**
	 * Inserts the filter unless one is already stored for the user.
	 */
	public boolean insertSearchFilter(SearchFilterInfo model) {
		// Returns true both after inserting and when a row for user_id already exists, in which
		// case the stored filter is left as it was. For example, calling it with new ages for a
		// user who already has a row keeps the old ages.
		Cursor cus = null;
		SQLiteStatement stat = null;
		boolean result = false;
		try {
			String sql = "select * from searchfilter_new_1_info where (user_id = ?)";
			String[] args = { String.valueOf(model.user_id) };
			cus = db.rawQuery(sql, args);
			// The lookup runs before beginTransaction, so finding a row returns before any insert
			// is attempted.
			if (cus.moveToFirst())
				return true;
			
			List<SearchFilterInfo> models = new ArrayList<SearchFilterInfo>();
			models.add(model);
			
			sql  = "insert into searchfilter_new_1_info (user_id,gender,verified,orientation,country_id,country_name,country_iso,state_id,state_name,city_id,city_name,min_age,max_age) values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
			stat = db.compileStatement(sql);
			db.beginTransaction();
			for (SearchFilterInfo bean : models) {
				stat.bindLong(1, bean.user_id);
				stat.bindLong(2, bean.gender);
				stat.bindLong(3, bean.verified);
				// A null text field is stored as NULL, as updateInfoByUserId stores it.
				DatabaseUtils.bindObjectToProgram(stat, 4, bean.orientation);
				DatabaseUtils.bindObjectToProgram(stat, 5, bean.country_id);
				DatabaseUtils.bindObjectToProgram(stat, 6, bean.country_name);
				DatabaseUtils.bindObjectToProgram(stat, 7, bean.country_iso);
				DatabaseUtils.bindObjectToProgram(stat, 8, bean.state_id);
				DatabaseUtils.bindObjectToProgram(stat, 9, bean.state_name);
				DatabaseUtils.bindObjectToProgram(stat, 10, bean.city_id);
				DatabaseUtils.bindObjectToProgram(stat, 11, bean.city_name);
				// The ages are stored exactly as given, and nothing here checks that min_age is at
				// most max_age.
				stat.bindLong(12, bean.min_age);
				stat.bindLong(13, bean.max_age);
				if( stat.executeInsert()<0 )
					return false;
			}

			db.setTransactionSuccessful();
			result = true;

		} catch (Exception ex) {
			result = false;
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
		return result;

	}

	/**
	 * Returns null when the user has no row or the read fails; if several rows exist, the last one read wins.
	 */
	public SearchFilterInfo selectInfoByUserId(int user_id) {
		Cursor cus = null;
		SearchFilterInfo model = null;
		try {
			String sql = "select * from searchfilter_new_1_info where (user_id = ?)";
			String[] args = { String.valueOf(user_id) };
			cus = db.rawQuery(sql, args);
			while (cus.moveToNext()) {
				model = new SearchFilterInfo();
				// Positions follow the CREATE TABLE order, so a schema change must update each
				// index here.
				model.user_id = cus.getInt(1);
				model.gender = cus.getInt(2);
				model.verified = cus.getInt(3);
				model.orientation = cus.getString(4);
				model.country_id = cus.getString(5);
				model.country_name = cus.getString(6);
				model.country_iso = cus.getString(7);
				model.state_id = cus.getString(8);
				model.state_name = cus.getString(9);
				model.city_id = cus.getString(10);
				model.city_name = cus.getString(11);
				model.min_age = cus.getInt(12);
				model.max_age = cus.getInt(13);
			}
		} catch (Exception ex) {
			model = null;
		} finally {
			if (cus != null)
				cus.close();
		}
		return model;
	}

	/**
	 * 修改数据
	 * @param model
	 */
	public boolean updateInfoByUserId(SearchFilterInfo model) {

		Cursor cus = null;

		// Rewrites all twelve filter columns of every row with that user_id and returns true even
		// if none matched, so it cannot create a missing filter. The numbers go in as strings, and
		// the INTEGER affinity of their columns turns them back into integers when stored.
		try {
			String sql = "update searchfilter_new_1_info set gender = ?,verified = ?,orientation = ?,country_id = ?,country_name = ?,country_iso = ?,state_id = ?,state_name = ?,city_id = ?,city_name = ?,min_age = ?,max_age = ? where user_id = ?";
			// The text fields are passed as they are, so a null one is stored as NULL.
			db.execSQL(sql, new String[] { String.valueOf(model.gender),
					String.valueOf(model.verified), model.orientation,model.country_id,model.country_name,
					model.country_iso,model.state_id,model.state_name,model.city_id, model.city_name,String.valueOf(model.min_age),
					String.valueOf(model.max_age),
					String.valueOf(model.user_id) });
			return true;
		} catch (Exception ex) {
			return false;
		} finally {
			if (cus != null)
				cus.close();
		}
	}
}
