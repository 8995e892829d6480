/*
 * Stores a list of strings as JSON under SharePreferenceUtil's ORDERED key and reads it back with
 * Gson.
 */
package com.zenvator.coberim.util;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class GsonUtil {
    private static final GsonUtil ourInstance = new GsonUtil();

    public static GsonUtil getInstance() {
        return ourInstance;
    }

    private GsonUtil() {
    }

    public List<String> getStrToList(Context context) {
        List<String> lists = new ArrayList<>();
        String itemStr = SharePreferenceUtil.getInstance(context).getString(SharePreferenceUtil.ORDERED);
        // A missing key reads as "", so a new empty list is returned.
        if (TextUtils.isEmpty(itemStr)) {
            return lists;
        }
        try {
            lists = new Gson().fromJson(itemStr, new TypeToken<List<String>>() {
            }.getType());
            return lists;
        } catch (Exception e) {
            return lists;
        }
    }

    public void saveListToStr(Context context, List<String> lists) {
        // A null list is ignored and the old value stays; an empty list is stored as "[]".
        if (lists != null) {
            String json = new Gson().toJson(lists);
            SharePreferenceUtil.getInstance(context).saveString(SharePreferenceUtil.ORDERED , json);
        }
    }
}
