package com.zenvator.coberim.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zenvator.coberim.bean.User;
import com.zenvator.coberim.util.SettingUtils;

/**
 * 用户
 * @ClassName UserDBHandler
 */
public class UserDBHandler extends SqliteHandler {
	private static final String TAG = UserDBHandler.class.getSimpleName();
	private static UserDBHandler handler = null;

	protected UserDBHandler(Context context) {
		super(context);
	}

	/**
	 * Created on the first call only; a context passed later is ignored.
	 */
	public static UserDBHandler getInstance(Context context) {
		if (handler == null) {
			handler = new UserDBHandler(context);
		}
		return handler;
	}

	/**
	 * The telephone number must already be saved, because the per-user tables are created in the
	 * database named after it.
	 */
	public synchronized void loginAndSaveUser(User user) {
		initCommonTables();
		createCurrentUserTable();
		SQLiteDatabase db = context.openOrCreateDatabase(GLOBAL_DATABASE, Context.MODE_PRIVATE, null);
		try {
			db.execSQL("insert or replace into " + TABLE_USER_NAME + " (userId,userName) values (?,?)",
					new Object[] { user.getUserId(), user.getUserName() });
		} catch (Exception e) {
			Log.e(TAG, "loginAndSaveUser Exception.", e);
		} finally {
			db.close();
		}
	}

	/**
	 * Removes the current user, so it must run before the telephone number is cleared.
	 */
	public synchronized void loginOut() {
		String userId = SettingUtils.getInstance(context).getTelephoneNumber();
		if (userId == null) {
			return;
		}
		SQLiteDatabase db = context.openOrCreateDatabase(GLOBAL_DATABASE, Context.MODE_PRIVATE, null);
		try {
			db.delete(TABLE_USER_NAME, "userId=?", new String[] { userId });
		} catch (Exception e) {
			Log.e(TAG, "loginOut Exception.", e);
		} finally {
			db.close();
		}
	}
}
