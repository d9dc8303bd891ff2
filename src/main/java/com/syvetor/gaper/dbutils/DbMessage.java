/*
 * Stores chat messages in a local SQLite table, message_info_1, and reads them back by user_id and
 * conv_id. The constructor opens one writable connection through the inner SQLiteOpenHelper, and
 * every method runs its SQL on that shared db field until closeDb closes it. Inserts compile one
 * parameterized statement and wrap their rows in a transaction, while reads map cursor columns
 * back onto MessageInfoSub by position. Stored rows are later changed by req_id, which sets msg_id
 * and state, or moved from state 0 to state 2 in bulk.
 */
package com.syvetor.gaper.dbutils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.syvetor.gaper.model.MessageInfoSub;

import java.util.ArrayList;
import java.util.List;

public class DbMessage {

	private SqlLitesHelper helper = null;
	private SQLiteDatabase db = null;
	private DbMessage instance = null;

	public DbMessage(Context context) {
		helper = new SqlLitesHelper(context);
		db = helper.getWritableDatabase();
	}

	/**
	 * Closes this object's connection and helper first, then recurses into the cached instance, so
	 * a connection made by getInstance is closed as well; db is unusable afterward.
	 */
	public void closeDb() {
		db.close();
		helper.close();
		if (instance != null)
			instance.closeDb();
	}

	/**
	 * The cached instance is a per-object field, so calling this on a fresh DbMessage builds a
	 * second helper and connection rather than reusing one; closeDb closes it too.
	 */
	public DbMessage getInstance(Context context) {
		if (instance == null) {
			instance = new DbMessage(context);
		}
		return instance;
	}

	private class SqlLitesHelper extends SQLiteOpenHelper {

		/**
		 * SQLiteOpenHelper compares this with the version stored in the file, and raising it makes
		 * the next open run onUpgrade.
		 */
		private static final int DB_VERSION = 1;
		private static final String DB_NAME = "com_syvetor_gaper_message_new_db";

		public SqlLitesHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		/**
		 * Column order here fixes the cursor positions the read methods use: msg_id at 1 through
		 * state at 9, with _id at 0 never read.
		 */
		public void onCreate(SQLiteDatabase db) {
			String createTableSql = "CREATE TABLE IF NOT EXISTS message_info_1 ( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "msg_id INTEGER,"
					+ "req_id INTEGER,"
					+ "user_id INTEGER,"
					+ "conv_id INTEGER,"
					+ "type INTEGER," 
					+ "message text,"
					+ "time INTEGER,"
					+ "addtime text,"
					+ "state INTEGER)";
			db.execSQL(createTableSql);
		}

		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Drops and recreates through the database being opened; stored messages are lost on
			// any version change.
			dropTable(db);
			onCreate(db);
		}

		private void dropTable(SQLiteDatabase db) {
			String dropTableSql = "DROP TABLE IF EXISTS message_info_1";
			db.execSQL(dropTableSql);
		}

	}

	public void emptyMessages() {
        String sql = "delete from message_info_1";
    	db.execSQL(sql);
	}
	
	/**
	 * All rows share one transaction, so an insert returning -1 or any exception skips
	 * setTransactionSuccessful and endTransaction rolls back the whole batch. An empty list
	 * commits nothing and returns true, and no duplicate check is made here.
	 */
	public boolean insertMessageListBySql( List<MessageInfoSub> models){
        boolean result = false;
		SQLiteStatement stat = null;
		try {
			String sql = "insert into message_info_1 (msg_id,req_id,user_id,conv_id,type,message,time,addtime,state) values(?,?,?,?,?,?,?,?,?)";
			stat = db.compileStatement(sql);
			db.beginTransaction();
			for (MessageInfoSub model : models) {
				stat.bindLong(1, model.id);
				stat.bindLong(2, model.reqId);
				stat.bindLong(3, model.user_id);
				stat.bindLong(4, model.conv_id);
				stat.bindLong(5, model.type);
				// bindString rejects null, so a null message or addtime throws and fails the batch
				// through the catch.
				stat.bindString(6, model.message);
				stat.bindLong(7, model.time);
				stat.bindString(8, model.addtime);
				stat.bindLong(9, model.state);
				if( stat.executeInsert()<0 ) {
					result = false;
					return result;
				}
			}
			db.setTransactionSuccessful();
			result = true;
		} catch (Exception e) {
			result =false;
		}finally{
        	try { if( db!=null )db.endTransaction();} catch(Exception ex){ex.printStackTrace();}
            if( stat!=null )stat.close();
        }
        
        return result;
	}
	
	/**
	 * Returns true without inserting when any row already has the model's msg_id, so a duplicate
	 * and a fresh insert look the same to the caller. Because only msg_id is checked, once a row
	 * with msg_id 0 exists, later models with id 0 are skipped too.
	 */
	public boolean insertMessageInfoBySql(MessageInfoSub model) {
        boolean result = false;
		Cursor cus = null;
		SQLiteStatement stat = null;
		
		try {
			boolean ishave = false;

			String sql = "select * from message_info_1 where (msg_id = ?)";
			String[] args = { String.valueOf( model.id )};
			cus = db.rawQuery(sql, args);
			while (cus.moveToFirst()){
				ishave = true;
				break;
			}
			// a message with this id is already stored
			if( ishave ) {
				result = true;
				return result;
			}
			
			List<MessageInfoSub> models = new ArrayList<MessageInfoSub>();
			models.add(model);
			
			sql = "insert into message_info_1 (msg_id,req_id,user_id,conv_id,type,message,time,addtime,state) values(?,?,?,?,?,?,?,?,?)";
			stat = db.compileStatement(sql);
			db.beginTransaction();
			for (MessageInfoSub bean : models) {
				stat.bindLong(1, bean.id);
				stat.bindLong(2, bean.reqId);
				stat.bindLong(3, bean.user_id);
				stat.bindLong(4, bean.conv_id);
				stat.bindLong(5, bean.type);
				stat.bindString(6, bean.message);
				stat.bindLong(7, bean.time);
				stat.bindString(8, bean.addtime);
				stat.bindLong(9, model.state);
				if( stat.executeInsert()<0 ) {
					result = false;
					return result;
				}
			}
			db.setTransactionSuccessful();
			result = true;
		} catch (Exception ex) {
			result = false;
		}finally{
        	try { if( db!=null )db.endTransaction();} catch(Exception ex){ex.printStackTrace();}
            if( cus!=null )cus.close();
            if( stat!=null )stat.close();
        }
		return result;
	}

	
	/**
	 * Returns one page of a conversation, newest first by time. The LIMIT uses SQLite's
	 * "offset,count" form: page 1 with per_page 20 gives "limit 0,20", and page 3 gives "limit
	 * 40,20". page and per_page are concatenated as ints, while the ids are bound.
	 */
	public List<MessageInfoSub> selectMessageInfoByUserId(int user_id, int conv_id,int page,int per_page){
		List<MessageInfoSub> models = new ArrayList<MessageInfoSub>();
		Cursor cus = null;
		
		try {
			String sql = "select * from message_info_1 where (user_id = ? and conv_id = ?) order by time DESC limit " + String.valueOf((page-1)*per_page) + ","+ String.valueOf(per_page);
			String[] args = { String.valueOf(user_id),String.valueOf(conv_id) };
			cus = db.rawQuery(sql, args);
			while (cus.moveToNext()) {
				MessageInfoSub model = new MessageInfoSub();
				model.id = cus.getInt(1);
				model.reqId = cus.getLong(2);
				model.user_id = cus.getInt(3);
				model.conv_id = cus.getInt(4);
				model.type = cus.getInt(5);
				model.message = cus.getString(6);
				model.time = cus.getLong(7);
				model.addtime = cus.getString(8);
				model.state = cus.getInt(9);
				models.add(model);
			}
		} catch (Exception ex) {
			// return the rows read so far
		}finally{
			if(cus!=null)cus.close();
		}
		return models;
	}
	
	/**
	 * execSQL returns no count, so the caller cannot tell whether any row was removed.
	 */
	public void delMessageInfo(int user_id, int conv_id){
		String sql = "delete from message_info_1 where (user_id = ? and conv_id = ?)";
		String[] args = new String[] { String.valueOf(user_id),String.valueOf(conv_id) };
		db.execSQL(sql,args);
	}
	
	/**
	 * Returns the msg_id of the newest row by time among the conversation's rows with a nonzero
	 * msg_id, or 0 when there is none or the query throws.
	 */
	public long selectMinIdByUserId(int user_id, int conv_id){
		Cursor cus = null;
		MessageInfoSub model = null;
		
		try {
			String sql = "select * from message_info_1 where (user_id = ? and conv_id = ? and msg_id != 0) order by time DESC limit 1";
			String[] args = { String.valueOf(user_id),String.valueOf(conv_id) };
			cus = db.rawQuery(sql, args);
			while (cus.moveToNext()) {
				model = new MessageInfoSub();
				model.id = cus.getInt(1);
				model.reqId = cus.getLong(2);
				model.user_id = cus.getInt(3);
				model.conv_id = cus.getInt(4);
				model.type = cus.getInt(5);
				model.message = cus.getString(6);
				model.time = cus.getLong(7);
				model.addtime = cus.getString(8);
				model.state = cus.getInt(9);
			}
		} catch (Exception ex) {
		}finally{
			if(cus!=null)cus.close();
		}
		return model != null ? model.id : 0;
	}
	
	/**
	 * Sets msg_id and state 1 on every row with that req_id, and returns true even when no row
	 * matched; false means only an exception.
	 */
	public boolean updateMessageInfo(int msg_id,long reqId) {
		
		Cursor cus = null;
		
		try {
			String sql = "update message_info_1 set msg_id = ?,state = 1 where req_id = ?";
			db.execSQL(sql, new String[] { String.valueOf(msg_id),String.valueOf(reqId) });
			return true;
		} catch (Exception ex) {
			return false;
		}finally{
			if(cus!=null)cus.close();
		}
	}
	public void updateMessageStateByReqId(long req_id,int state) {
		Cursor cus = null;
		
		try {
			String sql = "update message_info_1 set state = ? where req_id = ?";
			db.execSQL(sql, new String[] { String.valueOf(state),String.valueOf(req_id) });
		} catch (Exception ex) {
		}finally{
			if(cus!=null)cus.close();
		}
	}
	/**
	 * Applies to every row in the table, whatever its user or conversation.
	 */
	public void updateMessageState() {
		Cursor cus = null;
		
		try {
			String sql = "update message_info_1 set state = 2 where state = 0";
			db.execSQL(sql);
		} catch (Exception ex) {
		}finally{
			if(cus!=null)cus.close();
		}
	}
	public void updateMessageContent(String content,int msg_id) {
		Cursor cus = null;
		try {
			String sql = "update message_info_1 set message = ? where msg_id = ?";
			db.execSQL(sql, new String[] { content,String.valueOf(msg_id) });
			db.execSQL(sql);
		} catch (Exception ex) {
		}finally{
			if(cus!=null)cus.close();
		}
	}
}
