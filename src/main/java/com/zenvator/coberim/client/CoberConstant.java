/*
 * Collects the string keys and action names shared across the client. These are preference keys
 * for the Node.js connection and for notification settings, broadcast actions for notifications,
 * and extra keys for notification intents.
 */
package com.zenvator.coberim.client;

public class CoberConstant {
    /**
     * this the name of shared preferences file, that is used to storing settings of this client
     */
    public static final String SHARED_PREFERENCE_NAME = "client_preferences";

    /**
     * This is standard device id for emulator
     */
    public static final String EMULATOR_DEVICE_ID = "EMULATOR_DEVICE_ID";


    /**
     * Preference keys for the connection's host, port, credentials and user id; each constant is
     * the key text, not the setting itself.
     */
    public static final String NODEJS_HOST = "nodejs_host";
    public static final String NODEJS_PORT = "nodejs_port";
    public static final String NODEJS_USERNAME = "nodejs_username";
    public static final String NODEJS_PASSWORD = "nodejs_password";
    public static final String NODEJS_USERID = "nodejs_uid";

    /**
     * Keys for on/off notification preferences; each key's text equals its constant name.
     */
    public static final String SETTINGS_NOTIFICATION_ENABLED = "SETTINGS_NOTIFICATION_ENABLED";
    public static final String SETTINGS_TOAST_ENABLED = "SETTINGS_TOAST_ENABLED";
    public static final String SETTINGS_SOUND_ENABLED = "SETTINGS_SOUND_ENABLED";
    public static final String SETTINGS_VIBRATE_ENABLED = "SETTINGS_VIBRATE_ENABLED";

    /**
     * Broadcast action names, each prefixed with the app package.
     */
    public static final String ACTION_SHOW_NOTIFICATION = "com.zenvator.coberim.SHOW_NOTIFICATION";
    public static final String ACTION_NOTIFICATION_CLICKED = "com.zenvator.coberim.NOTIFICATION_CLICKED";
    public static final String ACTION_NOTIFICATION_CLEARED = "com.zenvator.coberim.NOTIFICATION_CLEARED";

    /**
     * Intent extra keys for a notification's title, message, icon, key, URI and id, plus the
     * package and class of a callback activity.
     */
    public static final String NOTIFICATION_TITLE = "NOTIFICATION_TITLE";
    public static final String NOTIFICATION_MESSAGE = "NOTIFICATION_MESSAGE";
    public static final String NOTIFICATION_ICON = "NOTIFICATION_ICON";
    public static final String NOTIFICATION_API_KEY = "NOTIFICATION_API_KEY";
    public static final String NOTIFICATION_URI = "NOTIFICATION_URI";
    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
    public static final String DEVICE_ID = "DEVICE_ID";
    public static final String CALLBACK_ACTIVITY_PACKAGE_NAME = "CALLBACK_ACTIVITY_PACKAGE_NAME";
    public static final String CALLBACK_ACTIVITY_CLASS_NAME = "CALLBACK_ACTIVITY_CLASS_NAME";


}
