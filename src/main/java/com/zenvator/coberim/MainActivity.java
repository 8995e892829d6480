/*
 * Hosts the app's four-tab home screen (messages, analysis, products, mine) and reacts to chat
 * client callbacks such as message, auth and connection events. onCreate builds the tabs, reads
 * the current user, starts a background fetch of the splash image, asks once for notification
 * permission and registers a receiver that finishes the activity on a close broadcast. Each
 * onResume runs two update checks: an XML one that may start AppUpgradeService and a JSON one that
 * shows a download dialog. Background work is held in disposables released in onDestroy. Tab
 * fragments are fetched by position in the support fragment manager, so the layout must keep them
 * in the order conversation, analysis, product, mine.
 */
package com.zenvator.coberim;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.impl.ConfirmPopupView;
import com.zenvator.coberim.bean.SplashImageBean;
import com.zenvator.coberim.bean.User;
import com.zenvator.coberim.bean.VersionBean;
import com.zenvator.coberim.db.UserDBHandler;
import com.zenvator.coberim.parse.UpgradeInfo;
import com.zenvator.coberim.parse.UpgradeInfoParser;
import com.zenvator.coberim.service.AppUpgradeService;
import com.zenvator.coberim.ui.AnalysisFragment;
import com.zenvator.coberim.ui.BaseFragmentActivity;
import com.zenvator.coberim.ui.ConversationFragment;
import com.zenvator.coberim.ui.MineFragment;
import com.zenvator.coberim.ui.PrivateDialog;
import com.zenvator.coberim.ui.ProductFragmentNew;
import com.zenvator.coberim.util.CacheUtil;
import com.zenvator.coberim.util.NetworkUtil;
import com.zenvator.coberim.util.SettingUtils;
import com.zenvator.coberim.util.StringUtils;
import com.zenvator.coberim.util.Util;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import javax.xml.parsers.ParserConfigurationException;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;

import org.brileno.lib.CChatConnectorManager;
import org.brileno.lib.BrileNoClient;
import org.brileno.lib.bean.CChatMessage;
import org.brileno.lib.constant.ConfigConstant;
import org.brileno.lib.exception.DeviceNotBindException;
import org.brileno.lib.http.model.AuthResult;
import org.brileno.lib.util.CalendarUtils;
import org.brileno.lib.util.SettingUtil;
import org.xml.sax.SAXException;

public class MainActivity extends BaseFragmentActivity implements TabHost.OnTabChangeListener {
    private static final String TAG = MainActivity.class.getSimpleName();

    @ViewInject(id=android.R.id.tabhost)
    TabHost mTabHost;

    @ViewInject(id=android.R.id.tabs)
    TabWidget mTabWidget;

    @ViewInject(id=android.R.id.tabcontent)
    FrameLayout tabContentLayout;

    /**
     * These fragment references are filled from the fragment manager by index in onTabChanged and
     * dispatchKeyEvent, so they stay null until one of those runs.
     */
    private ProductFragmentNew productFragment;
    private ConversationFragment conversationFragment;
    private MineFragment mineFragment;
    private AnalysisFragment analysisFragment;

    TextView conversation_loading_text;
    View conversation_neterror_icon;
    View conversation_loading_icon;

    /**
     * Built once by showVersionView and kept, so later update checks reshow the same popup instead
     * of stacking new ones.
     */
    ConfirmPopupView versionView;

    private NetworkUtil networkUtil;
    private User self;

    /**
     * Subscription of the latest checkUpdate call, kept apart from compositeDisposable so each new
     * check can dispose the one before it.
     */
    Disposable disposable;
    /**
     * Receiver for the close broadcast, registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver mReceiver;

    public enum PageTabType {
        Conversation,
        Analysis,
        Product,
        Mine,
    }

    public static final String  CALENDAR_TITLE = "calendar_title";
    private static String       CALENDAR_DESC = "";

    /**
     * Tab currently selected, updated in onTabChanged; it starts as Conversation because TabHost
     * shows the first added tab.
     */
    private PageTabType tabType = PageTabType.Conversation;
    /**
     * Collects the calendar and splash subscriptions so onDestroy can release them together.
     */
    CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_tab);
        // setup() must run before initTab calls addTab, because a TabHost found by id needs it to
        // locate its tab widget and content frame.
        mTabHost.setup();
        self = SettingUtils.getInstance(this).getCurrentUser();
        initTab();
        networkUtil = new NetworkUtil();
        getSplashImage();
        showNotificationPermissionDialog(MainActivity.this);

        registCloseBroadCast();
    }

    /**
     * Once both calendar permissions are granted, removes earlier and later events titled
     * CALENDAR_TITLE around the current time and adds one reminder for 09:00 the next day; a
     * denial or an error does nothing.
     */
    private void setCalendar() {
        Disposable disposable =
                new RxPermissions(this)
                        .request(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
                        .subscribe(
                                aBoolean -> {
                                    if (aBoolean) {
                                        CalendarUtils.deleteCalendarEventPreviousAndLater(this,
                                                MainActivity.CALENDAR_TITLE, System.currentTimeMillis());

                                        // For a call on day D at 14:37:25.310, clearing
                                        // milliseconds, adding a day, zeroing seconds and minutes
                                        // and setting the hour to 9 gives day D+1 at 09:00:00.000.
                                        Calendar c = Calendar.getInstance();

                                        c.set(Calendar.MILLISECOND, 0);
                                        c.add(Calendar.DAY_OF_YEAR, 1);
                                        c.set(Calendar.SECOND, 0);
                                        c.set(Calendar.MINUTE, 0);
                                        c.set(Calendar.HOUR_OF_DAY, 9);

                                        Long starttime = c.getTimeInMillis();

                                        // Start and end are the same instant; both listener
                                        // callbacks are empty, so a failed insert goes unnoticed.
                                        CalendarUtils.addCalendarEventRemind(this, MainActivity.CALENDAR_TITLE,
                                                CALENDAR_DESC, starttime, starttime, 1, new CalendarUtils.onCalendarRemindListener() {
                                                  @Override
                                                  public void onSuccess() {
                                                    }

                                                    @Override
                                                    public void onFailed(Status status) {

                                                    }
                                                });
                                    }
                                },
                                throwable -> {

                                }
                        );
        compositeDisposable.add(disposable);
    }

    private void getSplashImage() {
        // Replaces RxJava's process-wide error handler with one that ignores every error, so
        // errors that can no longer reach a disposed subscriber do not crash the app.
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {

            }
        });
        // Fetches the ad description synchronously on an io thread; the emitter emits at most one
        // relative image path and never completes, and a null response leaves the cached image
        // untouched.
        Disposable disposable = Observable.create((ObservableOnSubscribe<String>) emitter -> {
            FinalHttp finalHttp = new FinalHttp();
            String url = ConfigConstant.GetServerHostUrl() + "/cusad";
            Object response = finalHttp.getSync(url);
            Gson gson = new Gson();
            if (response != null) {
                SplashImageBean splashImageBean = gson.fromJson(response.toString(), SplashImageBean.class);
                if (splashImageBean == null) {
                    // A body that parses to nothing clears any cached splash image, and so does an
                    // empty url below.
                    CacheUtil.removeSplashImage(this);
                } else {
                    // A missing or non-positive display time falls back to 5; for example, time 0
                    // stores 5 and time 3 stores 3.
                    int time = splashImageBean.time > 0 ? splashImageBean.time : 5;
                    getSharedPreferences("splash", MODE_PRIVATE).edit().putInt("splash_time", time).apply();
                    if (TextUtils.isEmpty(splashImageBean.url)) {
                        CacheUtil.removeSplashImage(this);
                    } else {
                        emitter.onNext(splashImageBean.url);
                    }
                }
            }
        }).observeOn(Schedulers.io()).subscribeOn(Schedulers.io()).subscribe(s -> {
            // The emitted path is appended to the server host and downloaded into the file
            // CacheUtil gives as the splash image location.
            String url = ConfigConstant.GetServerHostUrl() + s;
            FinalHttp finalHttp = new FinalHttp();
            finalHttp.download(url, CacheUtil.getSplashImage(this),
                    new AjaxCallBack<File>() {

                        @Override
                        public boolean isProgress() {
                            return super.isProgress();
                        }
                    });
        }, throwable -> {
            Log.e("throwable", throwable.getMessage());
        });
        compositeDisposable.add(disposable);
    }

    /**
     * Shows the privacy dialog until the user accepts it: acceptance stores false under
     * private_show_key so later calls skip it, and the other listener finishes this activity.
     */
    public void showPrivateDialog(Context context) {
        if (getSharedPreferences("private_show", MODE_PRIVATE).getBoolean("private_show_key", true)) {
            PrivateDialog privateDialog = new PrivateDialog(context).setListener(() -> {
                getSharedPreferences("private_show", MODE_PRIVATE).edit().putBoolean("private_show_key", false).apply();
            }, this::finish);
            new XPopup.Builder(context).dismissOnTouchOutside(false).asCustom(privateDialog).show();
        }
    }

    /**
     * Asks at most once, because the asked flag is written before the popup is shown, so even
     * dismissing the popup without acting keeps it from returning.
     */
    public void showNotificationPermissionDialog(Context context) {
        boolean notificationEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        if (!notificationEnabled) {
            boolean asked = getSharedPreferences("notification_switch", MODE_PRIVATE).getBoolean("notification_switch", false);
            if (!asked) {
                getSharedPreferences("notification_switch", MODE_PRIVATE).edit().putBoolean("notification_switch", true).apply();
                new XPopup.Builder(context).dismissOnTouchOutside(false).asConfirm("", "开启通知权限，抓住每条重要通知!", () -> {
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    // The package URI for this app opens the system settings on its own details
                    // page, where notifications can be turned on.
                    intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                    context.startActivity(intent);
                }).bindLayout(R.layout.dialog_confirm).show();
            }
        }
    }

    /**
     * Disposing the earlier subscription first stops repeated onResume calls from running
     * overlapping checks.
     */
    private void checkUpdate() {
        if (disposable != null) {
            disposable.dispose();
        }
        disposable = Observable.create((ObservableOnSubscribe<VersionBean>) emitter -> {
            FinalHttp finalHttp = new FinalHttp();
            String url = ConfigConstant.GetServerHostUrl() + "/version";
            Object response = finalHttp.getSync(url);
            Gson gson = new Gson();
            if (response != null) {
                VersionBean versionBean = gson.fromJson(response.toString(), VersionBean.class);
                // Only a response with an android section is emitted, so the subscriber can read
                // versionBean.android without a null check.
                if (versionBean != null && versionBean.android != null) {
                    emitter.onNext(versionBean);
                }
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(versionBean -> {
            int version = Util.getVersionCode(this);
            // For example, installed code 12 with server version 13 shows the dialog; a server
            // version of 12 or lower does nothing.
            if (version < versionBean.android.version) {
                showVersionView(versionBean.android.content);
            }
        });
    }

    /**
     * Any broadcast carrying the close action finishes this activity.
     */
    private void registCloseBroadCast() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zenvator.coberim_close_action");
        registerReceiver(mReceiver, filter);
    }

    /**
     * The content text is set only when the popup is first built, so a later call with different
     * text still shows the first text. The download button opens the server's download URL through
     * ACTION_VIEW.
     */
    private void showVersionView(String content) {
        if (versionView == null) {
            versionView = new XPopup.Builder(this).dismissOnBackPressed(false)
                    .dismissOnTouchOutside(false).asConfirm("升级说明", content, "", "下载", () -> {
                        String url = ConfigConstant.GetServerHostUrl() + "/download";
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                        startActivity(intent);
                    }, null, true).bindLayout(R.layout.dialog_version_update);
        }
        if (!versionView.isShown()) versionView.show();
    }

    /**
     * Each tab indicator is a separate inflation of the same item layout, with its own selector
     * icon and label; the content ids point to fragments declared in the activity layout.
     */
    private void initTab() {
        View conversationActionBar = LayoutInflater.from(this)
                .inflate(R.layout.layout_home_tab_item, null);
        View analysisActionBar = LayoutInflater.from(this)
                .inflate(R.layout.layout_home_tab_item, null);
        View productActionBar = LayoutInflater.from(this)
                .inflate(R.layout.layout_home_tab_item, null);
        View mineActionBar = LayoutInflater.from(this)
                .inflate(R.layout.layout_home_tab_item, null);

        ImageView iv_icon1 = conversationActionBar
                .findViewById(R.id.tab_item_image);
        ImageView iv_icon2 = analysisActionBar
                .findViewById(R.id.tab_item_image);
        ImageView iv_icon3 = productActionBar
                .findViewById(R.id.tab_item_image);
        ImageView iv_icon4 = mineActionBar
                .findViewById(R.id.tab_item_image);

        iv_icon1.setBackgroundResource(R.drawable.tab_icon_conversation_selector);
        iv_icon2.setBackgroundResource(R.drawable.tab_icon_analysis_selector);
        iv_icon3.setBackgroundResource(R.drawable.tab_icon_product_selector);
        iv_icon4.setBackgroundResource(R.drawable.tab_icon_settings_selector);

        TextView textView1 = conversationActionBar.findViewById(R.id.tab_name);
        TextView textView2 = analysisActionBar.findViewById(R.id.tab_name);
        TextView textView3 = productActionBar.findViewById(R.id.tab_name);
        TextView textView4 = mineActionBar.findViewById(R.id.tab_name);
        textView1.setText("消息");
        textView2.setText("分析");
        textView3.setText("产品");
        textView4.setText("我的");

        mTabHost.addTab(mTabHost.newTabSpec("conversation").setIndicator(conversationActionBar).setContent(R.id.conversationFragment));
        mTabHost.addTab(mTabHost.newTabSpec("analysis").setIndicator(analysisActionBar).setContent(R.id.analysisFragment));
        mTabHost.addTab(mTabHost.newTabSpec("product").setIndicator(productActionBar).setContent(R.id.productFragment));
        mTabHost.addTab(mTabHost.newTabSpec("mine").setIndicator(mineActionBar).setContent(R.id.mineCenterFragment));
        mTabHost.setOnTabChangedListener(this);

        // Index 1 relies on the fragment manager listing the analysis fragment second, matching
        // its tab; the unread label is bound to that tab's indicator view.
        analysisFragment = (AnalysisFragment) getSupportFragmentManager().getFragments().get(1);
        analysisFragment.SetUnReadLabel(analysisActionBar);

        initConnection();
    }

    /**
     * The status views are looked up on the activity, which works because setContentView ran
     * earlier in onCreate.
     */
    private void initConnection() {
        conversation_loading_text = findViewById(R.id.conversation_loading_text);
        conversation_neterror_icon = findViewById(R.id.conversation_neterror_icon);
        conversation_loading_icon = findViewById(R.id.conversation_loading_icon);
    }

    @Override
    protected void onResume() {

        // The XML check runs only when SettingUtils reports one is due, and the check is recorded
        // only after a newer version is found.
        if (SettingUtils.getInstance(this).IsNeedCheckAppUpgradeInfo(this)) {
            networkUtil.apiGetUPgrade(this, new AjaxCallBack<String>() {
                @Override
                public void onFailure(Throwable t, String strMsg) {
                    super.onFailure(t, strMsg);
                }

                @Override
                public void onSuccess(String results) {
                    if (!StringUtils.GetInstance(MainActivity.this).IsEmpty(results)) {
                        UpgradeInfoParser parser = new UpgradeInfoParser();
                        UpgradeInfo info = null;
                        try {
                            info = parser.parser(results);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (ParserConfigurationException e) {
                            e.printStackTrace();
                        } catch (SAXException e) {
                            e.printStackTrace();
                        }
                        if (info != null) {
                            int localversion = getVersion(MainActivity.this);
                            // A version string that does not parse becomes -1, which is below any
                            // normal local version code, so no download starts.
                            int nRemoteversion = -1;
                            try {
                                nRemoteversion = Integer.parseInt(info.getVersion());
                            } catch (NumberFormatException ex) {
                                ex.printStackTrace();
                                nRemoteversion = -1;
                            }

                            if (nRemoteversion > localversion) {
                                SettingUtils.getInstance(MainActivity.this).SaveCheckAppUpgardeInfo(MainActivity.this);
                                String url = info.getUrl();
                                if (!StringUtils.GetInstance(MainActivity.this).IsEmpty(url)) {
                                    // The download URL is passed to AppUpgradeService under
                                    // key_app_download_url.
                                    Intent service = new Intent(MainActivity.this, AppUpgradeService.class);
                                    service.putExtra("key_app_download_url", url);
                                    MainActivity.this.startService(service);
                                }
                            }
                        }
                    }
                    super.onSuccess(results);
                }
            });
        }
        // The JSON check runs on every resume, independent of the XML check above.
        checkUpdate();
        super.onResume();
    }

    /**
     * Returns the installed versionCode, or 0 if the package lookup fails.
     */
    public static int getVersion(Context context) {
        try {
            PackageInfo pi=context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Connects the chat client using the stored phone number as the user id; a failed connect is
     * only logged.
     */
    private void readyToConnectToService() {
        String tel = SettingUtils.getInstance(this).getTelephoneNumber();
            try {
                BrileNoClient.connect(this, tel, "http://app.chat-service.example", "YOUR_APP_KEY");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    /**
     * Cancels the message notification, then clears the stored phone number and device uid so the
     * next start needs a fresh login. It then opens LoginActivity with a flag saying the login was
     * triggered by another device, and closes this screen.
     */
    @Override
    public boolean onUserLoggedInOnOtherDevice() {
        clearAllNotification();
        SettingUtils.getInstance(this).saveTelephoneNumber("");
        SettingUtil.GetInstance().SaveNewDeviceUid(this, "");
        Intent loginIntent = new Intent(MainActivity.this,LoginActivity.class);
        loginIntent.putExtra("key_is_login_from_other_device",true);
        startActivity(loginIntent);
        finish();
        return true;
    }

    /**
     * Cancels only the notification with id 1.
     */
    private void clearAllNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
    }

    /**
     * This and the following connection callbacks only delegate to the base class.
     */
    @Override
    public void onConnectionFailed(Exception ex) {
        super.onConnectionFailed(ex);
    }

    @Override
    public void onNetworkChanged(boolean connected) {
        super.onNetworkChanged(connected);
    }

    @Override
    public void onConnectionClosed() {
        super.onConnectionClosed();
    }

    @Override
    public void onConnectionSuccessful() {
        super.onConnectionSuccessful();
    }

    /**
     * Disposing the subscriptions and unregistering here stops pending network work and broadcasts
     * from calling into a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        compositeDisposable.dispose();
        unregisterReceiver(mReceiver);
    }

    /**
     * A first back-key ACTION_DOWN either closes the conversation search panel or moves the task
     * to the background, so the activity keeps running instead of finishing; all other key events
     * go to super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0)
        {
            if(event.getAction() == KeyEvent.ACTION_DOWN )
            {
                // Fetched at index 0 here in case no tab change has set it yet.
                if (null == conversationFragment)
                {
                    conversationFragment = (ConversationFragment) getSupportFragmentManager().getFragments().get(0);
                }
                if(null != conversationFragment && conversationFragment.isDisplaySearch())
                {
                    conversationFragment.closeSearchLayout();
                }
                else {
                    moveTaskToBack(true);
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public void hideBottomBar() {
        // GONE rather than INVISIBLE lets the tab content take the space the bar used.
        mTabWidget.setVisibility(View.GONE);
    }

    public void showBottomBar() {
        mTabWidget.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTabChanged(String tabId) {
        // All three references are refreshed by index on each change; any tab id other than the
        // first three names counts as Mine.
        conversationFragment = (ConversationFragment) getSupportFragmentManager().getFragments().get(0);
        productFragment = (ProductFragmentNew) getSupportFragmentManager().getFragments().get(2);
        mineFragment = (MineFragment) getSupportFragmentManager().getFragments().get(3);

        if ("conversation".equalsIgnoreCase(tabId)) {
            tabType = PageTabType.Conversation;
            // Switching to messages reapplies the font size, and switching to Mine refreshes the
            // message total.
            conversationFragment.delayToRefreshFontSize();
        } else if ("analysis".equalsIgnoreCase(tabId)) {
            tabType = PageTabType.Analysis;
        } else if ("product".equalsIgnoreCase(tabId)) {
            tabType = PageTabType.Product;
        } else {
            tabType = PageTabType.Mine;
            mineFragment.getMsgTotal();
        }
    }

    @Override
    public void onMessageReceived(CChatMessage chatMessage) {
        // Sound and vibration run before delegating to the base class, each gated by its own
        // setting.
        readyToAudioAndVibrateRem();
        super.onMessageReceived(chatMessage);
    }

    private void readyToAudioAndVibrateRem() {
        if (SettingUtils.getInstance(this).isMsgAudioRemEnable()) {
            Util.getInstance(this).playNotificationRem();
        }
        if(SettingUtils.getInstance(this).isMsgVibrateEnable()) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // The pattern waits 10 ms, vibrates 100 ms, pauses 20 ms and vibrates 200 ms; a repeat
            // index of -1 plays it once.
            long[] pattern = {10,100,20,200};
            vibrator.vibrate(pattern, -1);
        }
    }

    @Override
    public void onAuthFailed(Exception e) {
        // Only a DeviceNotBindException logs the user out: the chat connection is dropped, the
        // device uid is cleared and the same path as a login elsewhere is taken. super runs for
        // every failure.
        if(e != null && e instanceof DeviceNotBindException) {
            try {
                CChatConnectorManager.getManager(this).disconnect(true);
            } catch (Exception unbindEx) {
                unbindEx.printStackTrace();
            }
            SettingUtil.GetInstance().SaveNewDeviceUid(this, "");
            onUserLoggedInOnOtherDevice();
        }
        super.onAuthFailed(e);
    }

    public void startGetMsg() {

    }

    @Override
    public void onAuthSuccessful(AuthResult result) {
        // The user's telephone number serves as the uid, the user id and the user name.
        String uid = result.getUser().getTel();

        // The preference and database writes run on a plain background thread so the callback is
        // not blocked; super runs without waiting for them.
        new Thread() {
            public void run() {
                SettingUtils.getInstance(MainActivity.this).saveTelephoneNumber(uid);
                User appLocUser = new User();
                appLocUser.setUserId(uid);
                appLocUser.setUserName(uid);
                UserDBHandler.getInstance(MainActivity.this).loginAndSaveUser(appLocUser);
            }
        }.start();

        super.onAuthSuccessful(result);
    }
}
