/*
 * Supports the app-upgrade download: it derives a file name from a URL, places the file in a
 * folder on external storage, names a temporary file for use during download, checks whether the
 * file already exists and opens the system installer. It also reports whether external storage is
 * mounted and whether write permission is granted.
 */
package com.zenvator.coberim.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.File;

import org.brileno.lib.util.StringUtil;

/**
 * IO工具类
 *
 */
public class IOUtil {
    private static IOUtil _instance;

    private final static String DEFAULT_APP_DOWNLOAD_DIR = "/YuXinTong/app";

    public static IOUtil GetInstance() {
        if (_instance == null)
            _instance = new IOUtil();
        return _instance;
    }

    private IOUtil() {

    }

    /**
     * 根据URL获取资源名称
     *
     * @param url
     * @return
     */
    public String GetFileNameByUrl(String url) {
        // Keeps everything after the last slash: "a/b/app.apk" gives "app.apk", a string without a
        // slash is returned whole, and one ending in a slash gives "". Empty input gives null.
        String fileKey = null;
        if (!StringUtil.IsEmpty(url)) {
            int index = url.lastIndexOf("/");
            if (index == -1)
                index = 0;
            else
                index = index + 1;
            fileKey = url.substring(index, url.length());
        }
        return fileKey;
    }

    /**
     * 获取应用升级本地保存路径
     *
     * @return
     */
    public String GetAppDownloadDir() {
        String externalDir = Environment.getExternalStorageDirectory()
                .getAbsolutePath();
        String appDownloadDir = externalDir + DEFAULT_APP_DOWNLOAD_DIR;
        File file = new File(appDownloadDir);
        // The folder is created when missing, but the result of mkdirs is not checked, so the
        // returned path may not exist.
        if (!file.exists())
            file.mkdirs();

        return appDownloadDir;
    }

    /**
     * 获取临时文件名（扩展名替换为.tmp）
     *
     * @return
     */
    public String GetTempFileName(String fileName) {
        String tempFileName = null;
        if (!StringUtil.IsEmpty(fileName))
            tempFileName = (fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf(".")) : fileName) + ".tmp";

        return tempFileName;
    }

    /**
     * 安装APK应用程序
     *
     * @param apkPath
     */
    public void InstallApk(Context context, String apkPath) {
        try {
            File file = new File(apkPath);
            Intent intent = new Intent();
            // Needed because the context may not be an Activity, and starting an activity from
            // such a context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file),
                    "application/vnd.android.package-archive");
            context.startActivity(intent);
        } catch (Exception e) {
            // Failures are only logged, so the caller is not told that the installer did not open.
            Log.e("AppUpgradeService", "open app installer failed.", e);
        }
    }

    /**
     * 判断sd卡是否存在
     *
     * @return
     */
    public boolean IsExistsSDCard() {
        return Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED);
    }

    public boolean checkWhetherToHasDownloaded(String filePath) {
        String fileName = GetFileNameByUrl(filePath);
        // Accepts a URL or a path and keeps only its last segment. Only existence is tested, so a
        // partly written file with the final name counts as downloaded.
        String appPath = GetAppDownloadDir() + File.separator + fileName;
        File file = new File(appPath);
        if(file.exists()) {
            return true;
        }
        return false;
    }

    public boolean haveWritePermission(Context context) {
        int result = ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED)
            return true;

        return false;
    }
}
