/*
 * Stores and reads IMMessage rows in the T_COBERIM_MESSAGE table of the current user's database,
 * and keeps ConversationDBHandler's conversation records in step when messages are saved or
 * deleted. Public methods that take no database get one from getCurrentUserDataBase, run their SQL
 * and close it in a finally block. The overloads that take an SQLiteDatabase leave opening and
 * closing to the caller, so they can run inside another method's transaction. Messages whose type
 * is "1" are kept apart: they never update conversations and have their own count, search and
 * delete methods. Every instance method except the private SQL builders is synchronized on the
 * shared singleton, so calls run one at a time.
 */
package com.zenvator.coberim.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zenvator.coberim.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.brileno.lib.bean.IMMessage;
import org.brileno.lib.bean.StateCategory;

public class MessageDBHandler extends SqliteHandler {
	private final static String TAG = MessageDBHandler.class.getSimpleName();
	/**
	 * Shared instance, created lazily by getInstance and then reused for every caller.
	 */
	private static MessageDBHandler handler;

	/**
	 * Result of saveMessage: Ignore when the msgId is already stored, Suc after a committed
	 * insert, and Fail for null input, no database or an exception.
	 */
	public enum ProcessResultType {
		None, Ignore, Fail, Suc;
	};

	protected MessageDBHandler(Context con) {
		super(con);
	}

	/**
	 * Builds the handler with the first Context supplied; a Context passed on any later call has
	 * no effect.
	 */
	public static MessageDBHandler getInstance(Context con) {
		if (handler == null) {
			handler = new MessageDBHandler(con);
		}
		return handler;
	}

	/**
	 * 新增消息
	 * 
	 * @param im
	 * @return ProcessResultType
	 */
	public synchronized ProcessResultType saveMessage(IMMessage im) {
		// A null message fails at once, before any database is opened.
		if (im == null) {
			return ProcessResultType.Fail;
		} else {
			SQLiteDatabase db = getCurrentUserDataBase();
			if (db != null) {
				// The duplicate check, the insert and the conversation update share one
				// transaction, so a failure in any of them undoes the insert.
				db.beginTransaction();
				try {
					if (im != null) {
						boolean isContain = IsContainMessageRecord(db, im.getMsgId());
						if (isContain) {
							// Returning here leaves the transaction unmarked, so endTransaction in
							// the finally block rolls it back (nothing was written yet) and the
							// database is still closed.
							return ProcessResultType.Ignore;
						}

						// Values must follow the column order of getChatMsgInsertSQL; isReaded is
						// stored as 1 or 0, and isCollect always starts at 0.
						Object[] objs = new Object[] { im.getMsgId(), im.getTitle(), im.getContent(), im.getSendTime(),
								im.getTimestamp(), im.getCateId(), im.getCateName(), im.getParentCateId(), im.getParentCateName(), (im.isReaded() ? 1 : 0), 0, im.getType(), im.getAdlink() };

						db.execSQL(getChatMsgInsertSQL(), objs);

						// type 为 "1" 的消息不更新会话
						if (im.getType() == null || !im.getType().equals("1")) {
							// A null type also reaches this call. Its boolean result is not
							// checked, so only an exception here turns the save into Fail.
							ConversationDBHandler.getInstance(context).saveConversation(db, im);
						}
					}
					// Reached only when no exception occurred; an exception skips it,
					// endTransaction then rolls everything back and the method falls through to
					// Fail.
					db.setTransactionSuccessful();
					return ProcessResultType.Suc;
				} catch (Exception ex) {
					Log.e(TAG, "saveMessage Exception.", ex);
				} finally {
					db.endTransaction();
					db.close();
				}
			}
		}

		return ProcessResultType.Fail;
	}

	/**
	 * 判断是否已经收到该会话的信息
	 * 
	 * @param db
	 * @param msgId
	 * @return
	 */
	private synchronized boolean IsContainMessageRecord(SQLiteDatabase db,
			String msgId) {
		// True only when a row with this msgId exists; a null db or a query error gives false,
		// which lets saveMessage go on to insert. The caller keeps ownership of db.
		boolean isContainRecord = false;
		Cursor cursor = null;
		try {
			if (db != null) {
				String cmdStr = "select msgId from T_COBERIM_MESSAGE where msgId == ?";
				String[] strs = new String[] { msgId };
				cursor = db.rawQuery(cmdStr, strs);
				if (cursor != null && cursor.getCount() > 0) {
					isContainRecord = true;
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "IsContainMessageRecord Exception", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return isContainRecord;
	}

	private String getChatMsgInsertSQL() {

		// Thirteen placeholders, matching the thirteen-element array built in saveMessage.
		return new StringBuffer().append("INSERT INTO ")
				.append("T_COBERIM_MESSAGE")
				.append("(msgId, title, content, sendTime, timestamp, cateId, cateName, parentCateId, parentCateName, isReaded,isCollect, type, adlink) ")
				.append("VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)").toString();
	}

	private String getChatMsgUpdateSQL() {
		// The msgId that selects the row is bound last, after the ten new column values.
		return new StringBuffer()
				.append("UPDATE ")
				.append("T_COBERIM_MESSAGE")
				.append(" set title=?,content=?,sendTime=?,timestamp=?,cateId=?,cateName=?,parentCateId=?,parentCateName=?,type=?,adlink=? where msgId=?")
				.toString();
	}

	private String getChatMsgCollectUpdateSQL() {
		// Bound as (flag, msgId) by updateCollect.
		return new StringBuffer()
				.append("UPDATE ")
				.append("T_COBERIM_MESSAGE")
				.append(" set isCollect=?")
				.append(" where msgId=?")
				.toString();
	}

	/**
	 * 查询所有未读消息总数
	 * 
	 * @return int
	 */
	public synchronized int queryNewMarkSum() {
		int newMarkSum = 0;
		SQLiteDatabase db = getCurrentUserDataBase();
		if (db != null) {
			Cursor cursor = null;
			try {
				// isReaded=0 counts unread rows of every type, type "1" included.
				String cmdStr = "SELECT count(msgId) FROM T_COBERIM_MESSAGE where isReaded=?";
				String[] str = new String[] { "0" };
				cursor = db.rawQuery(cmdStr, str);
				if (cursor != null && cursor.moveToNext()) {
					newMarkSum = cursor.getInt(0);
				}
			} catch (Exception ex) {
				Log.e(TAG, "queryNewMarkSum Exception.", ex);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				db.close();
			}
		}

		return newMarkSum;
	}

	/**
	 * 查询所有消息总数
	 * 
	 * @return int
	 */
	public synchronized int queryTotalSum() {
		int totalSum = 0;
		SQLiteDatabase db = getCurrentUserDataBase();
		if (db != null) {
			Cursor cursor = null;
			try {
				// Counts every row, read or unread and of any type.
				String cmdStr = "SELECT count(msgId) FROM T_COBERIM_MESSAGE";
				cursor = db.rawQuery(cmdStr, new String[] {});
				if (cursor != null && cursor.moveToNext()) {
					totalSum = cursor.getInt(0);
				}
			} catch (Exception ex) {
				Log.e(TAG, "queryNewMarkSum Exception.", ex);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				db.close();
			}
		}

		return totalSum;
	}

	/**
	 * 查询通知和公告新消息总数
	 * 
	 * @return int
	 */
	public synchronized int queryChatNewMarkSum() {
		int newMarkSum = 0;
		SQLiteDatabase db = getCurrentUserDataBase();
		if (db != null) {
			Cursor cursor = null;
			try {
				// Counts unread rows whose type is not "1". In SQL a NULL type fails type!=?, so
				// rows saved with no type are not counted here.
				String cmdStr = "SELECT count(msgId) FROM T_COBERIM_MESSAGE where isReaded=? and type!=?";
				String[] str = new String[] { "0", "1" };
				cursor = db.rawQuery(cmdStr, str);
				if (cursor != null && cursor.moveToNext()) {
					newMarkSum = cursor.getInt(0);
				}
			} catch (Exception ex) {
				Log.e(TAG, "queryNewMarkSum Exception.", ex);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				db.close();
			}
		}

		return newMarkSum;
	}

	/**
	 * 查询宣传信息新消息总数
	 * 
	 * @return int
	 */
	public synchronized int queryAnalysisNewMarkSum() {
		int newMarkSum = 0;
		SQLiteDatabase db = getCurrentUserDataBase();
		if (db != null) {
			Cursor cursor = null;
			try {
				// Counts only unread rows of type "1", the complement of queryChatNewMarkSum
				// within the unread rows.
				String cmdStr = "SELECT count(msgId) FROM T_COBERIM_MESSAGE where isReaded=? and type=?";
				String[] str = new String[] { "0", "1" };
				cursor = db.rawQuery(cmdStr, str);
				if (cursor != null && cursor.moveToNext()) {
					newMarkSum = cursor.getInt(0);
				}
			} catch (Exception ex) {
				Log.e(TAG, "queryNewMarkSum Exception.", ex);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				db.close();
			}
		}

		return newMarkSum;
	}

	/**
	 * 查询发送者的未读信息总数
	 * 
	 * @param sender
	 * @return int
	 */
	public synchronized int queryNewMarkSum(String sender) {
		int newMarkSum = 0;

		SQLiteDatabase db = getCurrentUserDataBase();
		if (db != null) {
			Cursor cursor = null;
			try {
				// The sender is matched against cateId, and type "1" rows are left out, as in
				// clearNewMark.
				String cmdStr = "SELECT count(msgId) FROM T_COBERIM_MESSAGE where isReaded=? and cateId=? and type!=?";
				String[] str = new String[] { "0", sender, "1" };
				cursor = db.rawQuery(cmdStr, str);
				if (cursor != null && cursor.moveToNext()) {
					newMarkSum = cursor.getInt(0);
				}
			} catch (Exception ex) {
				Log.e(TAG, "queryNewMarkSum Exception.", ex);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				db.close();
			}
		}

		return newMarkSum;
	}

	/**
	 * 将指定消息标记为未读
	 * 
	 * @param msgId
	 */
	public synchronized void minusNewMark(String msgId) {
		// Sets isReaded back to 0, so the message counts again in the unread totals; a msgId that
		// StringUtils reports as empty does nothing and opens no database.
		Log.v(TAG, "minusNewMark...sender->" + msgId);
		if (StringUtils.GetInstance(context).IsEmpty(msgId) == false) {
			SQLiteDatabase db = getCurrentUserDataBase();
			if (db == null) {
				return;
			}
			try {
				String cmdStr = "update T_COBERIM_MESSAGE set isReaded=0 where msgId = ? ";
				db.execSQL(cmdStr, new String[] { msgId });
			} catch (SQLException ex) {
				Log.e(TAG, "minusNewMark SQLException", ex);
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
	}

	/**
	 * 清零删除发送者消息的未读数量
	 * 
	 * @param sender
	 * @return boolean
	 */
	public synchronized boolean clearNewMark(String sender) {
		// Wrapper that opens and closes the database; if none is available the inner overload
		// receives null and returns false.
		SQLiteDatabase db = getCurrentUserDataBase();
		try {
			return clearNewMark(db, sender);
		} catch (SQLException ex) {
			Log.e(TAG, "clearNewMark SQLException", ex);
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return false;
	}

	/**
	 * 清零删除发送者消息的未读数量
	 * 
	 * @param sender
	 * @return boolean
	 */
	public synchronized boolean clearNewMarkById(String sender, String msgId) {
		// Same wrapper pattern as clearNewMark(String), delegating to the overload that also
		// filters by msgId.
		SQLiteDatabase db = getCurrentUserDataBase();
		try {
			return clearNewMarkById(db, sender, msgId);
		} catch (SQLException ex) {
			Log.e(TAG, "clearNewMark SQLException", ex);
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return false;
	}

	/**
	 * 清零删除发送者消息的未读数量
	 * 
	 * @param db
	 * @param sender
	 *            发送者
	 * @return boolean
	 */
	public synchronized boolean clearNewMark(SQLiteDatabase db,
			String sender) {
		// Marks every message of this cateId except type "1" as read; returns true whenever the
		// statement ran, even if no row matched. The caller owns db and must close it.
		Log.v(TAG, "clearNewMark...sender->" + sender);
		boolean resultValue = false;
		if (db != null && StringUtils.GetInstance(context).IsEmpty(sender) == false) {
			try {
				String cmdStr = "update T_COBERIM_MESSAGE set isReaded=1 where cateId = ? and type != ?";
				db.execSQL(cmdStr, new String[] { sender, "1" });
				resultValue = true;
			} catch (SQLException ex) {
				Log.e(TAG, "clearNewMark SQLException", ex);
			}
		}
		return resultValue;
	}

	/**
	 * 根据消息id清零删除发送者消息的未读数量
	 * 
	 * @param db
	 * @param sender
	 *            发送者
	 * @return boolean
	 */
	public synchronized boolean clearNewMarkById(SQLiteDatabase db,
			String sender, String msgId) {
		// Unlike clearNewMark, this marks only the type "1" row with this msgId and cateId; only
		// sender is checked for emptiness, not msgId.
		Log.v(TAG, "clearNewMark...sender->" + msgId);
		boolean resultValue = false;
		if (db != null && StringUtils.GetInstance(context).IsEmpty(sender) == false) {
			try {
				String cmdStr = "update T_COBERIM_MESSAGE set isReaded=1 where cateId = ? and type = ? and msgId=?";
				db.execSQL(cmdStr, new String[] { sender, "1", msgId });
				resultValue = true;
			} catch (SQLException ex) {
				Log.e(TAG, "clearNewMark SQLException", ex);
			}
		}
		return resultValue;
	}

	/**
	 * 根据主键删除消息
	 * 
	 * @param msgId
	 * @param sender
	 *            发送者
	 * @return boolean
	 */
	public synchronized boolean deleteById(String msgId, String sender) {
		// Null arguments return false before any database is opened.
		if (msgId == null || sender == null) {
			return false;
		}

		boolean resultValue = false;
		SQLiteDatabase db = getCurrentUserDataBase();
		if (db != null) {
			try {
				// The delete, the conversation removal and its rebuild form one transaction.
				db.beginTransaction();

				String cmdStr = "DELETE FROM T_COBERIM_MESSAGE where msgId = ? and cateId = ?";
				db.execSQL(cmdStr, new Object[] { msgId, sender });
				resultValue = true;
				// The conversation for this cateId is dropped and then rebuilt from the newest
				// remaining non-type-"1" message, which queryLatestMessage reads through the same
				// open db.
				ConversationDBHandler.getInstance(context)
						.deleteConversation(db, sender);
				IMMessage lastMsg = queryLatestMessage(db, sender);
				// Example: deleting the only message leaves lastMsg null and resultValue true, so
				// the commit keeps the conversation removed; if saveConversation returns false,
				// nothing is committed and the delete is undone.
				if (lastMsg != null) {
					resultValue = ConversationDBHandler.getInstance(context)
							.saveConversation(db, lastMsg);
				}
				if (resultValue) {
					db.setTransactionSuccessful();
				}
			} catch (Exception ex) {
				Log.e(TAG, "deleteById Exception", ex);
				resultValue = false;
			} finally {
				db.endTransaction();
				db.close();
			}
		}
		return resultValue;
	}

	/**
	 * 查询某发送者最新的消息
	 * 
	 * @param db
	 * @return IMMessage
	 */
	public synchronized IMMessage queryLatestMessage(SQLiteDatabase db,
			String sender) {
		// Returns null when db is null, nothing matches or the query fails; the caller owns db.
		IMMessage message = null;
		Cursor cursor = null;
		try {
			if (db != null) {
				String cmdStr = "select * from T_COBERIM_MESSAGE where cateId=? and type!=? order by timestamp desc";
				String[] strs = new String[] { sender, "1" };

				cursor = db.rawQuery(cmdStr, strs);

				// Only the first row is read: with timestamp descending it is the newest message,
				// and break ends the loop.
				while (cursor != null && cursor.moveToNext()) {
					message = mappingToChatMessage(cursor);
					break;
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "queryLatestMessage Exception.", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return message;
	}

	/**
	 * 模糊查询消息
	 * 
	 * @param keyword
	 * @return
	 */
	public synchronized List<IMMessage> searchMessage(String keyword) {
		List<IMMessage> messageList = null;
		SQLiteDatabase db = getCurrentUserDataBase();
		if (db != null) {
			Cursor cursor = null;
			try {
				// Wraps the keyword for a substring match: "abc" becomes "%abc%", and a null
				// keyword becomes "%null%". Any % or _ inside the keyword also acts as a LIKE
				// wildcard.
				keyword = "%" + keyword + "%";

				String sql = "select * from T_COBERIM_MESSAGE"
						+ " where title like ? or content like ? or cateName like ? "
						+ "order by timestamp desc";
				cursor = db.rawQuery(sql, new String[] { keyword, keyword, keyword });

				// Covers every type; returns null rather than an empty list when nothing matches
				// or the query fails.
				if (cursor != null && cursor.getCount() > 0) {
					messageList = new ArrayList<IMMessage>();
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						messageList.add(mappingToChatMessage(cursor));
						cursor.moveToNext();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				db.close();
			}
		}

		return messageList;
	}

	/**
	 * 公告+通知消息搜索
	 * 
	 * @param filter
	 * @return
	 */
	public synchronized List<HashMap<StateCategory, IMMessage>> searchChatMessage(
			String filter) {
		SQLiteDatabase db = getCurrentUserDataBase();
		// Unlike searchMessage, the list is created first, so no match or no database yields an
		// empty list.
		List<HashMap<StateCategory, IMMessage>> dataList = new ArrayList<HashMap<StateCategory, IMMessage>>();
		if (db != null) {
			Cursor cursor = null;
			try {
				filter = "%" + filter + "%";
				String sql = "select * from T_COBERIM_MESSAGE where "
						+ "type!=? and (title like ? or content like ? or cateName like ?) "
						+ "order by timestamp desc";
				cursor = db.rawQuery(sql, new String[] { "1", filter, filter, filter });
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						IMMessage message = mappingToChatMessage(cursor);
						// Rows from this search get setMessageType(false); searchCateMessage sets
						// true for its rows.
						message.setMessageType(false);
						// Each result is its own single-entry map keyed by a StateCategory built
						// from the row's category columns, so the list keeps timestamp order and
						// one category can appear in many entries.
						HashMap<StateCategory, IMMessage> model = new HashMap<StateCategory, IMMessage>();
						StateCategory cate = new StateCategory();
						cate.setCateId(message.getCateId());
						cate.setName(message.getCateName());
						cate.setParentCateId(message.getParentCateId());
						cate.setParentCateName(message.getParentCateName());
						model.put(cate, message);
						dataList.add(model);
						cursor.moveToNext();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				db.close();
			}
		}

		return dataList;
	}

	/**
	 * 将Cursor 转换为HashMap 分组类型
	 * 
	 * @param filter
	 * @return
	 */
	public synchronized List<HashMap<StateCategory, IMMessage>> searchCateMessage(
			String filter) {
		SQLiteDatabase db = getCurrentUserDataBase();
		List<HashMap<StateCategory, IMMessage>> dataList = new ArrayList<HashMap<StateCategory, IMMessage>>();
		if (db != null) {
			Cursor cursor = null;
			try {
				filter = "%" + filter + "%";
				// Same mapping as searchChatMessage, but it reads T_COBERIM_MESSAGE_ITEM and flags
				// each message with setMessageType(true).
				String sql = "select * from T_COBERIM_MESSAGE_ITEM"
						+ " where type!=? and (title like ? or content like ? or cateName like ?) "
						+ "order by timestamp desc";
				cursor = db.rawQuery(sql, new String[] { "1", filter, filter, filter });
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						IMMessage message = mappingToChatMessage(cursor);
						message.setMessageType(true);
						HashMap<StateCategory, IMMessage> model = new HashMap<StateCategory, IMMessage>();
						StateCategory cate = new StateCategory();
						cate.setCateId(message.getCateId());
						cate.setName(message.getCateName());
						cate.setParentCateId(message.getParentCateId());
						cate.setParentCateName(message.getParentCateName());
						model.put(cate, message);
						dataList.add(model);
						cursor.moveToNext();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				db.close();
			}
		}

		return dataList;
	}

	/**
	 * 宣传信息搜索
	 * 
	 * @param filter
	 * @return
	 */
	public synchronized List<IMMessage> searchAnalysisMessage(String filter) {
		List<IMMessage> dataList = null;
		SQLiteDatabase db = getCurrentUserDataBase();
		if (db != null) {
			Cursor cursor = null;
			try {
				filter = "%" + filter + "%";
				// Only type "1" rows; returns null when nothing matches.
				String sql = "select * from T_COBERIM_MESSAGE where "
						+ "type=? and (title like ? or content like ? or cateName like ?) "
						+ "order by timestamp desc";
				cursor = db.rawQuery(sql, new String[] { "1", filter, filter, filter });
				if (cursor != null && cursor.getCount() > 0) {
					dataList = new ArrayList<IMMessage>();
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						IMMessage message = mappingToChatMessage(cursor);
						if (message != null) {
							// isCollect is read from the same row because mappingToChatMessage
							// does not set it; only the value 1 counts as collected.
							int isCollect = cursor.getInt(cursor
									.getColumnIndex("isCollect"));
							boolean collected = isCollect == 1 ? true : false;
							message.setCollect(collected);
						}
						dataList.add(message);
						cursor.moveToNext();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				db.close();
			}
		}

		return dataList;
	}

	/**
	 * 收藏搜索
	 * 
	 * @param filter
	 * @return
	 */
	public synchronized List<IMMessage> searchCollectMessage(String filter) {
		List<IMMessage> dataList = null;
		SQLiteDatabase db = getCurrentUserDataBase();
		if (db != null) {
			Cursor cursor = null;
			try {
				filter = "%" + filter + "%";
				// Reads T_COLLECT_MESSAGE and leaves each message's collect flag unset.
				String sql = "select * from T_COLLECT_MESSAGE"
						+ " where title like ? or content like ? or cateName like ? "
						+ "order by timestamp desc";
				cursor = db.rawQuery(sql, new String[] { filter, filter, filter });

				if (cursor != null && cursor.getCount() > 0) {
					dataList = new ArrayList<IMMessage>();
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						dataList.add(mappingToChatMessage(cursor));
						cursor.moveToNext();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				db.close();
			}
		}

		return dataList;
	}

	/**
	 * Reads the current cursor row by column name, so any table with these columns maps the same
	 * way. A null cursor yields null, and isCollect is left for callers to set.
	 */
	public synchronized IMMessage mappingToChatMessage(Cursor cursor) {
		IMMessage message = null;
		if (cursor == null) {

		} else {
			message = new IMMessage();
			message.setMsgId(cursor.getString(cursor
					.getColumnIndex("msgId")));
			message.setTitle(cursor.getString(cursor
					.getColumnIndex("title")));
			message.setContent(cursor.getString(cursor
					.getColumnIndex("content")));
			message.setSendTime(cursor.getString(cursor
					.getColumnIndex("sendTime")));
			message.setTimestamp(cursor.getLong(cursor
					.getColumnIndex("timestamp")));
			message.setCateId(cursor.getString(cursor
					.getColumnIndex("cateId")));
			message.setCateName(cursor.getString(cursor
					.getColumnIndex("cateName")));
			message.setParentCateId(cursor.getString(cursor
					.getColumnIndex("parentCateId")));
			message.setParentCateName(cursor.getString(cursor
					.getColumnIndex("parentCateName")));
			// Only 1 maps to true; 0 or any other value reads as unread.
			message.setReaded(cursor.getInt(cursor
					.getColumnIndex("isReaded")) == 1 ? true
					: false);
			message.setType(cursor.getString(cursor
					.getColumnIndex("type")));
			message.setAdlink(cursor.getString(cursor
					.getColumnIndex("adlink")));
		}

		return message;
	}

	/**
	 * 根据发送者批量读取未读消息
	 * 
	 * @param sender
	 *            发送者
	 */
	public synchronized void batchReadMessage(String sender) {
		// Same effect as clearNewMark(sender): opens, marks as read and closes the database.
		clearNewMark(sender);
	}

	/**
	 * 分页查询消息记录
	 * 
	 * @param id
	 * @param isParent
	 * @param page
	 * @return
	 */
	public synchronized List<IMMessage> queryMessage(String id, boolean isParent,
			int page) {
		List<IMMessage> resultList = null;
		SQLiteDatabase db = getCurrentUserDataBase();
		if (db != null) {
			Cursor cursor = null;
			try {
				// isParent chooses whether id is matched against parentCateId or cateId.
				if (isParent) {
					// Pages hold 20 rows: page 1 binds LIMIT 0,20 and page 3 binds LIMIT 40,20.
					cursor = db.rawQuery("select * from T_COBERIM_MESSAGE"
							+ " where parentCateId = ? and type != ? order by timestamp"
							+ " DESC LIMIT ?,?", new String[] { id,
							"1",
							String.valueOf((page - 1) * 20),
							String.valueOf(20) });
				} else {
					cursor = db.rawQuery("select * from T_COBERIM_MESSAGE"
							+ " where cateId = ? and type != ? order by timestamp"
							+ " DESC LIMIT ?,?", new String[] { id,
							"1",
							String.valueOf((page - 1) * 20),
							String.valueOf(20) });
				}

				IMMessage message = null;
				// The list exists before reading, so no rows gives an empty list, null means no
				// database, and an exception mid-loop returns the rows read so far.
				resultList = new ArrayList<IMMessage>();
				while (cursor != null && cursor.moveToNext()) {
					message = mappingToChatMessage(cursor);
					// The collect flag comes from the row itself, as in searchAnalysisMessage.
					int isCollect = cursor
							.getInt(cursor
									.getColumnIndex("isCollect"));
					boolean collected = isCollect == 1 ? true : false;
					message.setCollect(collected);
					if (message == null) {

					} else {
					        resultList.add(message);
					}

				}
			} catch (Exception ex) {
				Log.e(TAG, "queryMessage Exception.", ex);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				db.close();
			}
		}

		return resultList;

	}

	/**
	 * 分页查询消息记录
	 * 
	 * @param year
	 * @param page
	 * @return
	 */
	public synchronized List<IMMessage> queryMessage(String year, int page) {
		SQLiteDatabase db = getCurrentUserDataBase();
		List<IMMessage> resultList = null;
		if (db != null) {
			Cursor cursor = null;
			try {
				// year + "%" keeps rows whose sendTime text starts with year; paging works as in
				// the other queryMessage.
				cursor = db.rawQuery("select * from T_COBERIM_MESSAGE"
						+ " where sendTime like ? and type != ? order by timestamp"
						+ " DESC LIMIT ?,?", new String[] { year + "%",
						"1", String.valueOf((page - 1) * 20),
						String.valueOf(20) });
				IMMessage message = null;
				resultList = new ArrayList<IMMessage>();
				while (cursor != null && cursor.moveToNext()) {
					message = mappingToChatMessage(cursor);
					int isCollect = cursor
							.getInt(cursor
									.getColumnIndex("isCollect"));
					boolean collected = isCollect == 1 ? true : false;
					message.setCollect(collected);
					if (message == null) {

					} else {
					        resultList.add(message);
					}
				}
			} catch (Exception ex) {
				Log.e(TAG, "queryMessage Exception.", ex);
			} finally {
				if (cursor != null) {
					cursor.close();
				}

				db.close();
			}
		}

		return resultList;
	}

	/**
	 * 分页查询我的消息记录
	 * 
	 * @param year
	 * @param adminId
	 * @param page
	 * @return
	 */
	public synchronized List<IMMessage> queryMyMessage(String year, String adminId,
			int page) {
		List<IMMessage> resultList = null;
		SQLiteDatabase db = getCurrentUserDataBase();
		if (db != null) {
			Cursor cursor = null;
			try {
				// Same year prefix and paging as queryMessage(String, int), further limited to
				// rows whose cateId equals adminId.
				cursor = db.rawQuery("select * from T_COBERIM_MESSAGE"
						+ " where sendTime like ? and type != ? and cateId=? order by timestamp"
						+ " DESC LIMIT ?,?", new String[] { year + "%",
						"1", adminId,
						String.valueOf((page - 1) * 20), String.valueOf(20) });
				IMMessage message = null;
				resultList = new ArrayList<IMMessage>();
				while (cursor != null && cursor.moveToNext()) {
					message = mappingToChatMessage(cursor);
					int isCollect = cursor
							.getInt(cursor
									.getColumnIndex("isCollect"));
					boolean collected = isCollect == 1 ? true : false;
					message.setCollect(collected);
					if (message == null) {

					} else {
					        resultList.add(message);
					}

				}
			} catch (Exception ex) {
				Log.e(TAG, "queryMessage Exception.", ex);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				db.close();
			}
		}

		return resultList;
	}

	/**
	 * 删除发送者所有消息、最新会话
	 * 
	 * @param sender
	 * @return boolean
	 */
	public synchronized boolean deleteAllMessageForCateId(String sender) {
		boolean resultValue = false;

		// A null sender returns false before any database is opened.
		if (sender == null) {
			return resultValue;
		}

		SQLiteDatabase db = getCurrentUserDataBase();
		if (db != null) {
			try {
				db.beginTransaction();

				// Removes every message of this cateId, type "1" included, and its conversation
				// without rebuilding it.
				String cmdStr = "DELETE FROM T_COBERIM_MESSAGE where cateId = ?";
				db.execSQL(cmdStr, new Object[] { sender });
				ConversationDBHandler.getInstance(context)
						.deleteConversation(db, sender);

				db.setTransactionSuccessful();
				resultValue = true;
			} catch (Exception ex) {
				Log.e(TAG, "deleteAllMessageForCateId Exception", ex);
			} finally {
				db.endTransaction();
				db.close();
			}
		}
		return resultValue;
	}

	/**
	 * 删除公告通知消息
	 * 
	 * @return
	 */
	public synchronized boolean deleteAllMessage() {
		boolean resultValue = false;
		SQLiteDatabase db = getCurrentUserDataBase();
		if (db != null) {
			try {
				db.beginTransaction();

				// Deletes from T_COBERIM_MESSAGE_ITEM and calls deleteChatConversation in the same
				// transaction, so both are removed together or neither.
				String cmdStr = "DELETE FROM T_COBERIM_MESSAGE_ITEM";
				db.execSQL(cmdStr);
				ConversationDBHandler.getInstance(context).deleteChatConversation(
						db);

				db.setTransactionSuccessful();
				resultValue = true;
			} catch (Exception ex) {
				Log.e(TAG, "deleteAllMessageForCateId Exception", ex);
			} finally {
				db.endTransaction();
				db.close();
			}
		}
		return resultValue;
	}

	/**
	 * 删除宣传信息
	 * 
	 * @return
	 */
	public synchronized boolean deleteAllAnalysisMessage() {
		boolean resultValue = false;
		SQLiteDatabase db = getCurrentUserDataBase();
		if (db != null) {
			try {
				db.beginTransaction();

				String cmdStr = "DELETE FROM T_COBERIM_MESSAGE WHERE type = ?";
				// Only type "1" rows go; conversations are untouched because saveMessage never
				// creates one for this type.
				db.execSQL(cmdStr, new Object[] { "1" });

				db.setTransactionSuccessful();
				resultValue = true;
			} catch (Exception ex) {
				Log.e(TAG, "deleteAllMessageForCateId Exception", ex);
			} finally {
				db.endTransaction();
				db.close();
			}
		}
		return resultValue;
	}

	/**
	 * 更新收藏状态
	 * 
	 * @param db
	 * @param message
	 * @param flag
	 * @return
	 */
	public synchronized boolean updateCollect(SQLiteDatabase db,
			IMMessage message, String flag) {
		// The caller owns db. flag is written as-is into isCollect, and readers treat only 1 as
		// collected; a null message throws inside the try and yields false.
		boolean resultValue = false;
		try {
			if (db != null) {
				String id = message.getMsgId();
				db.execSQL(getChatMsgCollectUpdateSQL(), new Object[] { flag, id });
				resultValue = true;
			}

		} catch (Exception ex) {
			Log.e(TAG, "updateConversation Exception.", ex);
		}
		return resultValue;
	}
}
