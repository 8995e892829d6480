/*
 * Nests the Android version code, update text and force-update flag under the android field.
 */
package com.zenvator.coberim.bean;

/**
 * 版本信息的bean
 */

public class VersionBean {
    public class AndroidBean{
        public int version;//版本代码
        public String content;//更新内容
        public boolean forceupdate;//强制更新
    }
    public AndroidBean android;
}
