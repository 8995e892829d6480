/*
 * Null-and-empty checks for strings, reached through a lazily created single instance.
 */
package com.zenvator.coberim.util;

import android.content.Context;

/**
 * 字符串工具类
 *
 */
public class StringUtils {
    private static StringUtils _instance;
    private Context ctx;
    private StringUtils(Context context) {
        ctx = context;
    }

    public static StringUtils GetInstance(Context context) {
        if( _instance == null)
            _instance = new StringUtils(context);

        return _instance;
    }

    /**
     * 判断字符串是否为空
     *
     * @param text
     * @return
     */
    public boolean IsEmpty(String text) {
        // Whitespace does not count as empty: "  " returns false, and comparing against "" matches
        // only the empty string.
        return text == null || "".equalsIgnoreCase(text);
    }

    /**
     * 推荐字符串是否合法，并返回处理后的字符串
     *
     * @param text
     * @return
     */
    public String CheckNullString(String text) {
        // Maps null and "" to "" and returns other strings unchanged.
        return IsEmpty(text) ? "" : text;
    }
}
