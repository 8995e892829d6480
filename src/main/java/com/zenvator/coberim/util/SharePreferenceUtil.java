/*
 * Single wrapper around the private "com_cobermessage" preferences file, giving typed save, read,
 * remove and clear calls. Each write uses commit, so it is written synchronously and returns
 * whether it succeeded. GsonUtil keeps its list under ORDERED here.
 */
package com.zenvator.coberim.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreferenceUtil {

    private static SharePreferenceUtil mInstance;
    private final int MODE = Context.MODE_PRIVATE;
    private static final String FILE_NAME = "com_cobermessage";
    private final SharedPreferences sharedpreferences;
    public static final String ORDERED = "ordered";

    /***
     * 将FILE_NAME文件属性设置成MODE_PRIVATE私有属性的操作类
     * @param context 上下文
     */
    private SharePreferenceUtil(Context context, String filename)
    {
        //文件名为FILE_NAME
        sharedpreferences = context.getSharedPreferences(filename, MODE);
    }

    /***
     * 单实例
     */
    public static SharePreferenceUtil getInstance(Context context)
    {
        // The first context opens the file; later calls reuse that instance and ignore their
        // context.
        if (null == mInstance){
            mInstance = new SharePreferenceUtil(context,FILE_NAME);
        }

        return mInstance;
    }

    public boolean saveString(String key,String value){
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(key, value);
        return editor.commit();
    }

    public String getString(String key){
        // Missing keys read as "", so a missing value and an empty one look the same.
        return sharedpreferences.getString(key,"");
    }

    public boolean saveInterger(String key,int value){
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt(key, value);
        return editor.commit();
    }

    public int getInterger(String key) {
        // Missing keys read as 0; use the two-argument form when 0 is a meaningful value.
        return sharedpreferences.getInt(key, 0);
    }

    public int getInterger(String key,int def) {
        return sharedpreferences.getInt(key, def);
    }

    public boolean saveBoolean(String key,boolean value){
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    public boolean getBoolean(String key){
        return sharedpreferences.getBoolean(key, false);
    }

    /**
     * Deletes the key, unlike clearString and clearBoolean, which store "" or false in its place.
     */
    public boolean removeKey(String key){
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.remove(key);
        return editor.commit();
    }

    public boolean removeAllKey(){
        SharedPreferences.Editor editor = sharedpreferences.edit();
        // Clears the whole file, including the ORDERED list.
        editor.clear();
        return editor.commit();
    }

    public boolean clearString(String key){
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(key, "");
        return editor.commit();
    }

    public boolean clearBoolean(String key){
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean(key, false);
        return editor.commit();
    }
}
