/*
 * Stores and reads per-user message data in three SQLite tables inherited from SqliteHandler: one
 * row per category holding its latest message (the conversation list), the full message table, and
 * a collect table. Most operations come in pairs. The overload without a database opens the
 * current user's database, wraps writes in a transaction and closes the connection in finally. The
 * overload taking a SQLiteDatabase only runs the SQL and leaves opening, committing and closing to
 * the caller. Exceptions from the SQL calls are caught and logged, so callers see false, an empty
 * list or null instead.
 */
package com.zenvator.coberim.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zenvator.coberim.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.brileno.lib.bean.IMMessage;
import org.brileno.lib.bean.StateCategory;

/**
 * 会话
 * @ClassName ConversationDBHandler
 */
public class ConversationDBHandler extends MessageDBHandler{

	/**
	 * Lazily created on the first getInstance call; later calls return this same object and ignore
	 * their context argument.
	 */
	private static  ConversationDBHandler handler = null;
    private static final String TAG = ConversationDBHandler.class.getSimpleName();
	protected ConversationDBHandler(Context context) {
		super(context);
	}
	
	public static ConversationDBHandler getInstance(Context context) {
		if (handler == null) {
			handler = new ConversationDBHandler(context);
		}
		return handler;
	}
	
	/**
	 * Opens the current user's database and runs the two-argument overload inside one transaction,
	 * so its possible delete and re-insert commit together. The transaction is marked successful
	 * only when that overload returns true; otherwise endTransaction rolls it back.
	 */
	public synchronized boolean saveConversation(IMMessage chatMessage) {
		if (null == chatMessage) {
			return false;
		}
		SQLiteDatabase db = getCurrentUserDataBase();
		if (null != db) {
			db.beginTransaction();
			try {
				if (saveConversation(db, chatMessage)) {
					db.setTransactionSuccessful();
					return true;
				}
			} catch (Exception e) {
				Log.e(TAG, "saveMessage(chatMsg) Exception.", e);
			} finally {
				// The transaction has to be ended before the connection is closed.
				db.endTransaction();
				db.close();
			}
		}
		return false;
	}
	
	/**
	 * Keeps one conversation row per cateId holding its newest message, deciding through the
	 * timestamp comparison in IsContainConversationRecord.
	 */
	public synchronized boolean saveConversation(SQLiteDatabase db, IMMessage chatMessage) {
		if (null == db || null == chatMessage) {
			return false;
		}
		String cateId = chatMessage.getCateId();
		try {
			ContainRecordState recordState = IsContainConversationRecord(db, cateId, chatMessage.getTimestamp());
			switch (recordState) {
			case ContainAndNeedUpdate:
				// 删除旧条目后重新插入
				db.execSQL("DELETE FROM " + TABLE_MESSAGE_ITEM_NAME + " WHERE cateId = ?", new Object[] { cateId });
			// The ContainAndNeedUpdate case has no break, so it falls through from its delete into
			// this insert.
			case NotContain:
				// Arguments follow the column order of getConversationInsertSQL, with isReaded
				// stored as 1 or 0; changing either list means changing both.
				db.execSQL(getConversationInsertSQL(), new Object[] { chatMessage.getMsgId(),chatMessage.getTitle(),chatMessage.getContent(),chatMessage.getSendTime(),chatMessage.getTimestamp(),chatMessage.getCateId(),chatMessage.getCateName(), chatMessage.getParentCateId(), chatMessage.getParentCateName(), chatMessage.getType(), chatMessage.isReaded()?1:0 });
				break;
			// A stored row that is as new or newer is left untouched and still reported as
			// success.
			case Contain:
			default:
				return true;
			}
			return true;
		} catch (Exception e) {
			Log.e(TAG, "saveMessage(chatMsg) Exception.", e);
		}
		return false;
	}
	
	/** 查询会话条目是否存在 */
	public synchronized ContainRecordState IsContainConversationRecord(SQLiteDatabase db, String cateId, long timestamp) {
		// Compares the stored timestamp with the incoming one. For a stored 1000, an incoming 2000
		// gives ContainAndNeedUpdate, while an incoming 1000 or 500 gives Contain, so equal
		// timestamps are not rewritten. A null db or a failing query leaves NotContain.
		ContainRecordState state = ContainRecordState.NotContain;
		if (null != db) {
			Cursor cursor = null;
			try {
				String sql = "select cateId,timestamp from " + TABLE_MESSAGE_ITEM_NAME + " where cateId=? ";
				cursor = db.rawQuery(sql, new String[] { cateId });
				if (null != cursor && cursor.getCount() > 0) {
					state = ContainRecordState.Contain;
				}else{
					state = ContainRecordState.NotContain;
				}
				
				if(state == ContainRecordState.Contain){
					// Only the first row is read; cateId is the table's primary key, so there is
					// at most one.
					cursor.moveToFirst();
					long time = cursor.getLong(cursor.getColumnIndex("timestamp"));
					if(time < timestamp){
						state = ContainRecordState.ContainAndNeedUpdate;
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "IsContainMessageRecord Exception", e);
			} finally {
				if (null != cursor) {
					cursor.close();
				}
			}
		}
		Log.d(TAG, "IsContainMessageRecord:isContain->" + state.toString());
		return state;
	}

	/** 查询会话条目是否存在 */
	public synchronized boolean IsContainRecord(SQLiteDatabase db, String cateId) {
		// Plain existence test on the conversation table, used by deleteConversation before it
		// deletes; a null db or query error gives false.
		boolean isContain = false;
		if (null != db) {
			Cursor cursor = null;
			try {
				String sql = "select cateId from " + TABLE_MESSAGE_ITEM_NAME + " where cateId=?";
				cursor = db.rawQuery(sql, new String[] { cateId });
				if (null != cursor && cursor.getCount() > 0) {
					isContain = true;
				}
			} catch (Exception e) {
				Log.e(TAG, "IsContainMessageRecord Exception", e);
			} finally {
				if (null != cursor) {
					cursor.close();
				}
			}
		}
		return isContain;
	}

	/** 查询聊天条目是否存在 */
	public synchronized boolean IsChatContainRecord(SQLiteDatabase db, String type) {
		// True when the message table holds any row whose type differs from the given value;
		// deleteChatConversation calls it with "1".
		boolean isContain = false;
		if (null != db) {
			Cursor cursor = null;
			try {
				String sql = "select cateId from " + TABLE_MESSAGE_NAME + " where type!=?";
				cursor = db.rawQuery(sql, new String[] { type });
				if (null != cursor && cursor.getCount() > 0) {
					isContain = true;
				}
			} catch (Exception e) {
				Log.e(TAG, "IsContainMessageRecord Exception", e);
			} finally {
				if (null != cursor) {
					cursor.close();
				}
			}
		}
		return isContain;
	}
	
	/** 获取会话条目插入语句 */
	private String getConversationInsertSQL() {
		// Eleven placeholders, bound by saveConversation in exactly this column order.
		StringBuffer buffer = new StringBuffer();
		buffer.append("INSERT INTO ").append(TABLE_MESSAGE_ITEM_NAME);
		buffer.append("(msgId,title,content,sendTime,timestamp,cateId,cateName,parentCateId,parentCateName,type,isReaded) ");
		buffer.append("VALUES (?,?,?,?,?,?,?,?,?,?,?)");
		return buffer.toString();
	}
	/** 获取收藏条目插入语句 */
	private String getCollectInsertSQL() {
		// Twelve placeholders; here isReaded comes before type, unlike the conversation insert,
		// and saveCollectSQL binds them in this order.
		StringBuffer buffer = new StringBuffer();
		buffer.append("INSERT INTO ").append(TABLE_COLLECT_NAME);
		buffer.append("(msgId,title,content,sendTime,timestamp,cateId,cateName,parentCateId,parentCateName,isReaded,type,adlink) ");
		buffer.append("VALUES (?,?,?,?,?,?,?,?,?,?,?,?)");
		return buffer.toString();
	}
	/** 获取收藏条目删除语句 */
	private String getCollectDeleteSQL() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("DELETE FROM ").append(TABLE_COLLECT_NAME).append(" where msgId = ? ");
		return buffer.toString();
	}
	/** 获取会话条目插入或替换语句 */
	private String getConversationInsertOrReplaceSQL() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("INSERT OR REPLACE INTO ").append(TABLE_MESSAGE_ITEM_NAME);
		buffer.append("(msgId,title,content,sendTime,timestamp,cateId,cateName,parentCateId,parentCateName,isReaded) ");
		buffer.append("VALUES (?,?,?,?,?,?,?,?,?,?)");
		return buffer.toString();
	}
	
	/**
	 * cateId is bound last for the WHERE clause and is not itself changed; type is not among the
	 * columns set.
	 */
	private String getConversationUpdateSQL() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("UPDATE ").append(TABLE_MESSAGE_ITEM_NAME);
		buffer.append(" SET msgId=?,title=?,content=?,sendTime=?,timestamp=?,cateName=?,parentCateId=?,parentCateName=?,isReaded=? where cateId = ? ");
		return buffer.toString();
	}
	
	/**
	 * Builds the conversation list newest first. Rows come in descending timestamp order and the
	 * set keeps only the first row seen for each cateId. Each element is a one-entry map from a
	 * StateCategory, built from the row's category fields, to the row's message. A null db makes
	 * rawQuery throw; that is caught, so an empty list is returned.
	 */
	public synchronized List<HashMap<StateCategory, IMMessage>> getRecentConversation() {
		List<HashMap<StateCategory,IMMessage>> list = new ArrayList<HashMap<StateCategory,IMMessage>>();
		Set<String> set = new HashSet<String>();
		SQLiteDatabase db = getCurrentUserDataBase();
		Cursor cursor = null;
		try {
			String sql = "select * from " + TABLE_MESSAGE_ITEM_NAME+" order by timestamp desc";
			String[] selectionArgs = new String[] {};
			cursor = db.rawQuery(sql, selectionArgs);
			while (cursor.moveToNext()) {
				IMMessage message = mappingToChatMessage(cursor);
				// Rows that mappingToChatMessage cannot turn into a message are skipped.
				if(message == null){
					continue;
				}
				String cateId = message.getCateId();
				if(!set.contains(cateId)){
					set.add(cateId);
					HashMap<StateCategory,IMMessage> hashmap = new HashMap<StateCategory,IMMessage>();
					StateCategory category = new StateCategory();
					category.setCateId(message.getCateId());
					category.setName(message.getCateName());
					category.setParentCateId(message.getParentCateId());
					category.setParentCateName(message.getParentCateName());
					hashmap.put(category, message);
					list.add(hashmap);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getRecentConversation Exception.", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return list;
	}
	
	/**
	 * Returns rows of the full message table whose type is "1", newest first, and adds the
	 * isCollect flag that only this table and the collect table carry.
	 */
	public synchronized List<IMMessage> getAnalysisConversation() {
		List<IMMessage> list = new ArrayList<IMMessage>();
		SQLiteDatabase db = getCurrentUserDataBase();
		Cursor cursor = null;
		try {
			String sql = "select * from " + TABLE_MESSAGE_NAME + " where type=? order by timestamp desc";
			String[] selectionArgs = new String[] { "1" };
			cursor = db.rawQuery(sql, selectionArgs);
			while (cursor.moveToNext()) {
				IMMessage message = mappingToChatMessage(cursor);
				if(message != null){
					message.setCollect(cursor.getInt(cursor.getColumnIndex("isCollect")) == 1);
				}
				list.add(message);
			}
		} catch (Exception e) {
			Log.e(TAG, "getRecentConversation Exception.", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return list;
	}

	/**
	 * Returns every row of the collect table, newest first, as mapped messages.
	 */
	public synchronized List<IMMessage> getCollectConversation() {
		List<IMMessage> list = new ArrayList<IMMessage>();
		SQLiteDatabase db = getCurrentUserDataBase();
		Cursor cursor = null;
		try {
			String sql = "select * from " + TABLE_COLLECT_NAME + " order by timestamp desc";
			String[] selectionArgs = new String[] {};
			cursor = db.rawQuery(sql, selectionArgs);
			while (cursor.moveToNext()) {
				list.add(mappingToChatMessage(cursor));
			}
		} catch (Exception e) {
			Log.e(TAG, "getRecentConversation Exception.", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return list;
	}

	/**
	 * Opens and closes its own connection around the two-argument overload, without a transaction.
	 */
	public synchronized boolean deleteConversation(String cateId) {
		SQLiteDatabase db = getCurrentUserDataBase();
		if (db != null) {
			try {
				return deleteConversation(db, cateId);
			} catch (Exception e) {
				Log.e(TAG, "deleteConversation Exception.", e);
			} finally {
				db.close();
			}
		}
		return false;
	}

	/**
	 * Returns false for an empty cateId or when no conversation row exists, so true means a row
	 * was removed. After the delete it clears the new-message mark for the same cateId through the
	 * MessageDBHandler instance, on the same db.
	 */
	public synchronized boolean deleteConversation(SQLiteDatabase db, String cateId) {
		if (StringUtils.GetInstance(context).IsEmpty(cateId)) {
			return false;
		}
		if(IsContainRecord(db, cateId)){
			try {
				db.execSQL("DELETE FROM " + TABLE_MESSAGE_ITEM_NAME + " WHERE cateId = ?", new Object[] { cateId });
				MessageDBHandler.getInstance(context).clearNewMark(db, cateId);
				return true;
			} catch (Exception e) {
				Log.e(TAG, "deleteConversation Exception.", e);
			}
		}
		return false;
	}
	
	
	public synchronized boolean deleteChatConversation() {
		SQLiteDatabase db = getCurrentUserDataBase();
		if (db != null) {
			try {
				return deleteChatConversation(db);
			} catch (Exception e) {
				Log.e(TAG, "deleteConversation Exception.", e);
			} finally {
				db.close();
			}
		}
		return false;
	}

	/**
	 * Deletes every message-table row whose type is not "1", keeping the rows
	 * getAnalysisConversation reads; when no such row exists it skips the delete and returns
	 * false.
	 */
	public synchronized boolean deleteChatConversation(SQLiteDatabase db) {
		if(IsChatContainRecord(db, "1")){
			try {
				db.execSQL("DELETE FROM " + TABLE_MESSAGE_NAME + " WHERE type != ?", new Object[] { "1" });
				return true;
			} catch (Exception e) {
				Log.e(TAG, "deleteConversation Exception.", e);
			}
		}
		return false;
	}
	
	/**
	 * Empties the whole conversation table on the caller's connection and returns true once the
	 * statement runs.
	 */
	public boolean deleteAllChatConversation(SQLiteDatabase db){
		try {
			db.execSQL("DELETE FROM " + TABLE_MESSAGE_ITEM_NAME, new Object[] {});
			return true;
		} catch (Exception e) {
			Log.e(TAG, "deleteAllChatConversation Exception.", e);
			return false;
		}
	}
	
	/**
	 * Overwrites the conversation row for the message's cateId without comparing timestamps. When
	 * no row matches, nothing changes, yet it still returns true.
	 */
	public synchronized boolean updateConversation(SQLiteDatabase db,  IMMessage message) {
		if (null != db) {
			try {
				String cateId = message.getCateId();
				db.execSQL(getConversationUpdateSQL(), new Object[] { message.getMsgId(),message.getTitle(),message.getContent(),message.getSendTime(),message.getTimestamp(),message.getCateName(),message.getParentCateId(),message.getParentCateName(),message.isReaded()?1:0 ,cateId});
				return true;
			} catch (Exception e) {
				Log.e(TAG, "updateConversation Exception.", e);
			}
		}
		return false;
	}
	
	/**
	 * Same open, transaction and close pattern as saveConversation, around saveCollectSQL.
	 */
	public synchronized boolean saveCollect(IMMessage chatMessage) {
		if (null == chatMessage) {
			return false;
		}
		SQLiteDatabase db = getCurrentUserDataBase();
		if (null != db) {
			db.beginTransaction();
			try {
				if (saveCollectSQL(db, chatMessage)) {
					db.setTransactionSuccessful();
					return true;
				}
			} catch (Exception e) {
				Log.e(TAG, "saveMessage(chatMsg) Exception.", e);
			} finally {
				db.endTransaction();
				db.close();
			}
		}
		return false;
	}
	
	/**
	 * msgId is the collect table's primary key, so collecting the same message twice makes the
	 * insert fail, which is logged and returns false.
	 */
	public synchronized boolean saveCollectSQL(SQLiteDatabase db, IMMessage chatMessage) {
		if (null == db || null == chatMessage) {
			return false;
		}
		try {
			db.execSQL(getCollectInsertSQL(), new Object[] { chatMessage.getMsgId(),chatMessage.getTitle(),chatMessage.getContent(),chatMessage.getSendTime(),chatMessage.getTimestamp(),chatMessage.getCateId(),chatMessage.getCateName(),chatMessage.getParentCateId(),chatMessage.getParentCateName(), chatMessage.isReaded()?1:0, chatMessage.getType(),chatMessage.getAdlink() });
			return true;
		} catch (Exception e) {
			Log.e(TAG, "saveMessage(chatMsg) Exception.", e);
		}
		return false;
	}
	
	public synchronized boolean deleteCollect(IMMessage chatMessage) {
		if (null == chatMessage) {
			return false;
		}
		SQLiteDatabase db = getCurrentUserDataBase();
		if (null != db) {
			db.beginTransaction();
			try {
				if (deleteCollectSQL(db, chatMessage)) {
					db.setTransactionSuccessful();
					return true;
				}
			} catch (Exception e) {
				Log.e(TAG, "saveMessage(chatMsg) Exception.", e);
			} finally {
				db.endTransaction();
				db.close();
			}
		}
		return false;
	}
	
	/**
	 * Removes the collect row by msgId only, and returns true even when no row matched.
	 */
	public synchronized boolean deleteCollectSQL(SQLiteDatabase db, IMMessage chatMessage) {
		if (null == db || null == chatMessage) {
			return false;
		}
		try {
			db.execSQL(getCollectDeleteSQL(), new Object[] { chatMessage.getMsgId() });
			return true;
		} catch (Exception e) {
			Log.e(TAG, "saveMessage(chatMsg) Exception.", e);
		}
		return false;
	}
	
	/** @return List<sendTime> */
	public synchronized List<String> queryMessage() {
		// Returns the sendTime values of type "1" messages, newest first. The result is null when
		// no database opened or the query threw before the list was created, and an empty list
		// when no rows match.
		SQLiteDatabase db = getCurrentUserDataBase();
		List<String> list = null;
		if (db != null) {
			Cursor cursor = null;
			try {
				String sql = "select sendTime from " + TABLE_MESSAGE_NAME + " where type = ? order by timestamp DESC";
				String[] selectionArgs = new String[] {"1"};
				 cursor = db.rawQuery(sql, selectionArgs);
				 list = new ArrayList<String>();
				 while(cursor!=null&&cursor.moveToNext()){
					 list.add(cursor.getString(cursor.getColumnIndex("sendTime")));
				 }
			} catch (Exception e) {
				Log.e(TAG, "queryMessage Exception.", e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				db.close();
			}
		}
		return list;
	}
	/**
	 * States that IsContainConversationRecord returns to steer saveConversation's switch.
	 */
	public static enum ContainRecordState {
		NotContain, // 不存在
		Contain, // 存在
		ContainAndNeedUpdate, // 存在且更新
		ContainUpdateAndSetTop // 存在且更新并置顶
	}
}
