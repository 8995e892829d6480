/*
 * Holds the version text and download URL read by UpgradeInfoParser. Either one is null when its
 * element is absent.
 */
package com.zenvator.coberim.parse;

/**
 * 升级信息：版本号与下载地址
 */
public class UpgradeInfo {
    private String version;
    private String url;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
