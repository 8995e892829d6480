/*
 * Checks phone numbers through a lazily made single instance: a valid number is 11 digits,
 * starting with 1 and then 3 to 9.
 */
package com.zenvator.coberim.util;

/**
 * 设备工具类
 *
 */
public class DeviceUtil {
    private static DeviceUtil _instance;

    public static DeviceUtil GetInstance() {
        if( _instance == null)
            _instance = new DeviceUtil();

        return _instance;
    }

    /**
     * 手机号格式是否正确：1[3-9]开头的11位数字
     *
     * @param phone
     * @return
     */
    public boolean isValidPhone(String phone) {
        // Null gives false, and matches needs the whole string, so "13912345678" passes but
        // "12912345678" fails.
        return phone != null && phone.matches("1[3-9]\\d{9}");
    }
}
