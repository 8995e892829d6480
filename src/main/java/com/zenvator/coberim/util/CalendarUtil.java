/*
 * Turns a Calendar into an eight-digit year-month-day string in the device's default time zone.
 * SettingUtils appends it to a key so that each day gets its own upgrade-prompt counter.
 */
package com.zenvator.coberim.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 日历工具类
 *
 */
public class CalendarUtil {

    private static CalendarUtil _instance;

    /**
     * Created on first use; later calls return the same object.
     */
    public static CalendarUtil GetInstance() {
        if (_instance == null)
            _instance = new CalendarUtil();

        return _instance;
    }

    private CalendarUtil() {

    }
    /**
     * 生成针对某一日期的显示次数配置key
     * @param requestTime
     * @return
     */
    public String GetDisplayCountConfigKey(Calendar requestTime) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        return format.format(requestTime.getTime());
    }
}
