/*
 * Opens the app's SQLite databases and creates their tables. A global database holds the user
 * table, and one database per user holds the message, collect, conversation, category and new-mark
 * tables. Each per-user database is named after the telephone number from SettingUtils. Subclasses
 * inherit the table names and getCurrentUserDataBase, and each call opens a fresh connection that
 * the caller closes.
 */
package com.zenvator.coberim.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zenvator.coberim.util.SettingUtils;

/**
 * SqliteHandler
 * @ClassName SqliteHandler
 */
public class SqliteHandler {
	/**
	 * Shared by this class and every subclass; each constructor call replaces it, so the context
	 * passed to the most recently built handler is used for all database opens.
	 */
	static Context context;
	private static SqliteHandler handler = null;
	protected static final String GLOBAL_DATABASE = "coberim.db";
	protected static final String TABLE_USER_NAME = "T_COBERIM_USER";
	protected static final String TABLE_MESSAGE_ITEM_NAME = "T_COBERIM_MESSAGE_ITEM";
	protected static final String TABLE_MESSAGE_NAME = "T_COBERIM_MESSAGE";
	protected static final String TABLE_COLLECT_NAME = "T_COLLECT_MESSAGE";
	protected static final String TABLE_STATE_CATEGORY_NAME = "T_COBERIM_CATEGORY";
	protected static final String TABLE_MESSAGE_MARK_NAME = "T_COBERIM_NEW_MARK";

	protected SqliteHandler(Context context) {
		SqliteHandler.context = context;
	}
	
	/**
	 * Lazy singleton for this class only; ConversationDBHandler keeps its own separate instance.
	 */
	public static SqliteHandler getInstance(Context context) {
		if (handler == null) {
			handler = new SqliteHandler(context);
		}
		return handler;
	}
	
	/**
	 * Every statement uses create table if not exists, so calling this again leaves existing
	 * tables and data alone. The conversation table is keyed by cateId, giving one row per
	 * category, while the message and collect tables are keyed by msgId and the mark table by
	 * sender.
	 */
	public void createCurrentUserTable() {
		SQLiteDatabase sqLiteDatabase = getCurrentUserDataBase();
		try {
			//持久存储消息记录
			sqLiteDatabase.execSQL("create table if not exists " + TABLE_MESSAGE_NAME + " (msgId varchar(60) PRIMARY KEY,title varchar(100) ,content TEXT,sendTime varchar(32) ,parentCateId varchar(50),parentCateName varchar(100),cateId varchar(50) ,cateName varchar(100),telephone varchar(100),type varchar(100),adlink varchar(300),timestamp INTEGER,isCollect INTEGER,isReaded INTEGER);");
			//收藏消息记录
			sqLiteDatabase.execSQL("create table if not exists " + TABLE_COLLECT_NAME + " (msgId varchar(60) PRIMARY KEY,title varchar(100) ,content TEXT,sendTime varchar(32) ,parentCateId varchar(50),parentCateName varchar(100),cateId varchar(50) ,cateName varchar(100),telephone varchar(100),type varchar(100),adlink varchar(300),timestamp INTEGER,isCollect INTEGER,isReaded INTEGER);");
			//持久存储消息体中的条目
			sqLiteDatabase.execSQL("create table if not exists " + TABLE_MESSAGE_ITEM_NAME + " (cateId varchar(50) PRIMARY KEY,msgId varchar(60),title varchar(100) ,content TEXT,sendTime varchar(32) ,parentCateId varchar(50),parentCateName varchar(100),cateName varchar(100),telephone varchar(100),type varchar(100),adlink varchar(300),timestamp INTEGER,isReaded INTEGER);");
			sqLiteDatabase.execSQL("create table if not exists " + TABLE_STATE_CATEGORY_NAME + " (cateId varchar(50) PRIMARY KEY,cateName varchar(100),parentCateId varchar(50),parentCateName varchar(100),applyStatus INTEGER);");
			sqLiteDatabase.execSQL("create table if not exists " + TABLE_MESSAGE_MARK_NAME + " (sender varchar(32) PRIMARY KEY,mark INTEGER);");
			
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (sqLiteDatabase != null) {
				sqLiteDatabase.close();
			}
		}
	}

	/**
	 * Creates the user table in the shared coberim.db file, which is separate from the per-user
	 * databases.
	 */
	public void initCommonTables() {
		SQLiteDatabase globalSQLiteDatabase = context.openOrCreateDatabase(GLOBAL_DATABASE, Context.MODE_PRIVATE, null);
		globalSQLiteDatabase.execSQL("create table if not exists " + TABLE_USER_NAME + "(userId varchar(100) PRIMARY KEY,userName varchar(100));");
		globalSQLiteDatabase.close();
	}

	/**
	 * Returns a new connection to the telephone-number database on every call, or null if opening
	 * fails; the caller owns that connection and closes it.
	 */
	public synchronized SQLiteDatabase getCurrentUserDataBase() {
		SQLiteDatabase sqLiteDatabase = null;
		try {
			String telephoneNumber = SettingUtils.getInstance(context).getTelephoneNumber();
			sqLiteDatabase = context.openOrCreateDatabase(telephoneNumber + ".db", Context.MODE_PRIVATE, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sqLiteDatabase;
	}
}
