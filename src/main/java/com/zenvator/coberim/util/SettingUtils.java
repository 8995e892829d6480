/*
 * Holds app settings in two preference files. The "cache_for_immessage" file, reached through the
 * context given to the first getInstance call, stores the login phone number, the
 * database-initialised flag and toggles for large font, push, message sound and vibration, each a
 * thin wrapper over the boolean or string saveValue/getValue pair. The SETTING_PREF file, reached
 * through the context passed to each call, drives the upgrade flow. IsNeedCheckAppUpgradeInfo with
 * SaveCheckAppUpgardeInfo limits checks to one per calendar day, and IsShowAppUpgradeRem with
 * SaveShowAppUpgradeRemInfo limits the upgrade prompt to one per day.
 */
package com.zenvator.coberim.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvator.coberim.bean.User;

import java.util.Calendar;

import org.brileno.lib.util.SettingUtil;

/**
 * 软件自身设置工具类
 *
 */
public class SettingUtils {
    private static final String TAG = SettingUtils.class.getSimpleName();

    private static final String CACHE_FOR_IMMESSAGE = "cache_for_immessage";
    private static final String KEY_DB_IS_INITED = "key_db_is_inited";
    private static final String KEY_TELEPHONE_NUMBER = "key_telephone_number";
    private static final String KEY_FONT_LARGE_SIZE_ENABLE = "key_font_large_size_enable";
    private static final String KEY_PUSH_ENABLE = "key_push_enable";
    private static final String KEY_MSG_AUDIO_REM_ENABLE = "key_msg_audio_rem_enable";
    private static final String KEY_MSG_VIBRATE_REM_ENABLE = "key_msg_vibrate_rem_enable";

    /**
     * Only a prefix: the day string from CalendarUtil is appended, giving one key per day made of
     * this prefix followed by eight digits.
     */
    public static final String KEY_APP_UPGRADE_DISPLAY_COUNT = "key_app_upgrade_display_count_";
    public static final String KEY_APP_UPGRADE_TIME_DIVIDER = "key_app_upgrade_time_divider";

    /**
     * 软件内部设置的属性pref
     */
    private final static String SETTING_PREF = "yuxintong_pref";

    private Context ctx;

    private static SettingUtils _instance;

    private SettingUtils(Context context) {
        ctx = context;
    }

    public static SettingUtils getInstance(Context context) {
        // The first context is kept for good, and later calls return the same instance whatever
        // context they pass.
        if (_instance == null)
            _instance = new SettingUtils(context);

        return _instance;
    }

    /**
     * 保存小消息相关的数据到持久化区域
     *
     * @param key
     * @param value
     * @return
     */
    public boolean saveValue(String key, boolean value) {
        // commit writes synchronously and returns whether the write succeeded.
        return ctx.getSharedPreferences(CACHE_FOR_IMMESSAGE,
                Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }

    /**
     * 从持久化存储区域获取相关数据
     *
     * @param key
     * @return
     */
    public boolean getValue(String key, boolean defaultVal) {
        return ctx.getSharedPreferences(CACHE_FOR_IMMESSAGE,
                Context.MODE_PRIVATE).getBoolean(key, defaultVal);
    }

    /**
     * 保存String缓存
     *
     * @param key
     * @param value
     * @return
     */
    public boolean saveValue(String key, String value) {
        return ctx.getSharedPreferences(CACHE_FOR_IMMESSAGE,
                Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /**
     * 获取String缓存
     *
     * @param key
     * @return
     */
    public String getValue(String key, String defaultVal) {
        return ctx.getSharedPreferences(CACHE_FOR_IMMESSAGE,
                Context.MODE_PRIVATE).getString(key, defaultVal);
    }

    /**
     * 判断数据库是否已经初始化
     *
     * @return
     */
    public boolean isDBInitied() {
        return getValue(KEY_DB_IS_INITED, false);
    }

    /**
     * 设置数据库是否已经初始化
     *
     * @return
     */
    public boolean setDBInitied(boolean inited) {
        return saveValue(KEY_DB_IS_INITED, inited);
    }

    /**
     * 保存电话号码
     *
     * @param telephoneNumber
     */
    public boolean saveTelephoneNumber(String telephoneNumber) {
        // An empty or null number also passes "" to SettingUtil's SaveUserInfo, and the empty
        // value is still saved below.
        if(StringUtils.GetInstance(ctx).IsEmpty(telephoneNumber))
            SettingUtil.GetInstance().SaveUserInfo(ctx, "");
        return saveValue(KEY_TELEPHONE_NUMBER, telephoneNumber);
    }

    /**
     * 获取电话号码
     *
     * @return
     */
    public String getTelephoneNumber() {
        // Returns null when nothing has been saved.
        return getValue(KEY_TELEPHONE_NUMBER, null);
    }

    /**
     * 获取当前用户信息，如果未登录则返回null
     *
     * @return
     */
    public User getCurrentUser() {
        String telephoneNumber = getTelephoneNumber();
        // The phone number serves as both user id and user name; a null or "" number means no user
        // and gives null.
        if (!StringUtils.GetInstance(ctx).IsEmpty(telephoneNumber)) {
            User user = new User();
            user.setUserId(telephoneNumber);
            user.setUserName(telephoneNumber);
            return user;
        }
        return null;
    }

    public boolean setFontLargeSizeEnable(boolean enable) {
        return saveValue(KEY_FONT_LARGE_SIZE_ENABLE, enable);
    }

    public boolean isFontLargeSizeEnable() {
        return getValue(KEY_FONT_LARGE_SIZE_ENABLE, false);
    }

    public boolean setPushEnable(boolean enable) {
        return saveValue(KEY_PUSH_ENABLE, enable);
    }

    public boolean isPushEnable() {
        // Push, sound and vibration default to on, and large font to off, until a value is saved.
        return getValue(KEY_PUSH_ENABLE, true);
    }

    public boolean setMsgAudioRemEnable(boolean enable) {
        return saveValue(KEY_MSG_AUDIO_REM_ENABLE, enable);
    }

    public boolean isMsgAudioRemEnable() {
        return getValue(KEY_MSG_AUDIO_REM_ENABLE, true);
    }

    public boolean setMsgVibrateEnable(boolean enable) {
        return saveValue(KEY_MSG_VIBRATE_REM_ENABLE, enable);
    }

    public boolean isMsgVibrateEnable() {
        return getValue(KEY_MSG_VIBRATE_REM_ENABLE, true);
    }

    /**
     * 判断是否要显示应用升级界面
     *
     * @param context
     * @return
     */
    public boolean IsShowAppUpgradeRem(Context context) {
        SharedPreferences configSps = context.getSharedPreferences(SETTING_PREF, Context.MODE_PRIVATE);
        String countSuffix = CalendarUtil.GetInstance().GetDisplayCountConfigKey(Calendar.getInstance());
        // Reads today's counter. A value of 1 or more means the prompt was already shown today,
        // while a new day has a new key that starts at 0, so the prompt comes back each day.
        int displayCount = configSps.getInt(KEY_APP_UPGRADE_DISPLAY_COUNT + countSuffix, 0);
        if (displayCount < 1)
            return true;

        return false;
    }

    /**
     * 保存应用升级显示记录
     */
    public void SaveShowAppUpgradeRemInfo(Context context) {
        SharedPreferences configSps = context.getSharedPreferences(SETTING_PREF, Context.MODE_PRIVATE);
        String countSuffix = CalendarUtil.GetInstance().GetDisplayCountConfigKey(Calendar.getInstance());
        // Writes 1 rather than incrementing, which is all IsShowAppUpgradeRem needs because it
        // only tests for less than 1.
        configSps.edit().putInt(KEY_APP_UPGRADE_DISPLAY_COUNT + countSuffix, 1).commit();
    }

    /**
     * 判断是否需要检查应用升级（未检查过或上次检查不是今天）
     *
     * @return
     */
    public boolean IsNeedCheckAppUpgradeInfo(Context context) {
        boolean isNeedCheck = false;
        SharedPreferences configSps = context.getSharedPreferences(SETTING_PREF, Context.MODE_PRIVATE);
        long checkTimestamp = configSps.getLong(KEY_APP_UPGRADE_TIME_DIVIDER, 0);
        // A value of 0 means no check was ever saved, so a check is needed.
        if (checkTimestamp > 0) {
            Calendar lastCheckTime = Calendar.getInstance();
            lastCheckTime.setTimeInMillis(checkTimestamp);
            Calendar nowCheckTime = Calendar.getInstance();
            // Compares calendar fields in the default time zone, not elapsed time. A check at
            // 23:59 followed by a call at 00:01 needs a new check, while a check 20 hours earlier
            // on the same day does not.
            if (lastCheckTime.get(Calendar.DAY_OF_MONTH) != nowCheckTime.get(Calendar.DAY_OF_MONTH)
                    || lastCheckTime.get(Calendar.MONTH) != nowCheckTime.get(Calendar.MONTH)
                    || lastCheckTime.get(Calendar.YEAR) != nowCheckTime.get(Calendar.YEAR))
                isNeedCheck = true;
        } else
            isNeedCheck = true;

        return isNeedCheck;
    }

    /**
     * 记录检查应用升级信息
     */
    public void SaveCheckAppUpgardeInfo(Context context) {
        SharedPreferences configSps = context.getSharedPreferences(SETTING_PREF, Context.MODE_PRIVATE);
        // Stores the current time in milliseconds, which IsNeedCheckAppUpgradeInfo reads back.
        configSps.edit().putLong(KEY_APP_UPGRADE_TIME_DIVIDER, Calendar.getInstance().getTimeInMillis()).commit();
    }

}
