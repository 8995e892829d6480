package com.zenvator.coberim;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

public class CoberIMApplication extends Application {

    /**
     * Every BaseFragmentActivity from onCreate until it finishes or is destroyed.
     */
    public static List<Activity> aliveActivities = new ArrayList<Activity>();

    /**
     * The push service kind sent when authenticating.
     */
    public static String getPushType() {
        return "umeng";
    }

    /**
     * The push token sent when authenticating. No push service registers one, so it is empty.
     */
    public static String getDevice() {
        return "";
    }
}
